/*
 * Static helpers that write integers into a byte array in little-endian order, lowest byte first.
 * Each returns the offset just past the last byte written, so calls can be chained. There are no
 * bounds checks, so a buffer that is too short throws ArrayIndexOutOfBoundsException.
 */
package com.pelvaro.client.module.vd;

public class ArrayWriter {
    public static int writeByte(byte[] buf, int offset, int value) {
        buf[offset] = (byte) value;
        offset++;
        return offset;
    }

    public static int writeByte(byte[] buf, int offset, byte value) {
        buf[offset] = value;
        offset++;
        return offset;
    }

    /**
     * Only the low 16 bits are kept: 0x12345 is written as 0x45 then 0x23, and the top digit is
     * dropped.
     */
    public static int writeInt2(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value);
        offset++;
        buf[offset] = (byte) (value >> 8);
        offset++;
        return offset;
    }

    public static int writeInt4(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value);
        offset++;
        buf[offset] = (byte) (value >> 8);
        offset++;
        buf[offset] = (byte) (value >> 16);
        offset++;
        buf[offset] = (byte) (value >> 24);
        offset++;
        return offset;
    }

    public static int writeLong8(byte[] buf, int offset, long value) {
        buf[offset] = (byte) (value);
        offset++;
        buf[offset] = (byte) (value >> 8);
        offset++;
        buf[offset] = (byte) (value >> 16);
        offset++;
        buf[offset] = (byte) (value >> 24);
        offset++;
        buf[offset] = (byte) (value >> 32);
        offset++;
        buf[offset] = (byte) (value >> 40);
        offset++;
        buf[offset] = (byte) (value >> 48);
        offset++;
        buf[offset] = (byte) (value >> 56);
        offset++;
        return offset;
    }
}
