/*
 * Reads and writes fixed-width integers in little-endian order, lowest byte first. They work on an
 * InputStream, a ByteArrayOutputStream, or an offset in a byte array. The array readers leave
 * bounds to the array access, except readUInt32At, which checks the length first. The array
 * writers return the offset just past the bytes they wrote, so calls can be chained. Unsigned
 * reads widen to int or long so the top bit never becomes a sign. readCharAt is the one reader
 * that takes the high byte first.
 */
package com.pelvaro.hdx.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class LittleEndianUtils {
    // high byte first
    public static final char readCharAt(byte[] buffer, int offset) {
        // Bytes 0x12, 0x34 give char 0x1234 here, while readUInt16At on the same two bytes gives
        // 0x3412.
        return (char)(((buffer[offset] & 255) << 8) | buffer[offset + 1] & 255);
    }

    public static final int readUInt8(InputStream input) throws IOException {
        return input.read() & 255;
    }

    public static final int readUInt8At(byte[] buffer, int offset) {
        // The mask undoes Java's signed byte, so a stored 0xFF reads as 255 rather than -1.
        return buffer[offset] & 255;
    }

    public static final int readUInt16(InputStream input) throws IOException {
        // Java evaluates the left operand first, so the first byte read is the low byte: 0x34 then
        // 0x12 gives 0x1234.
        return input.read() & 255 | ((input.read() & 255) << 8);
    }

    public static final int readUInt16At(byte[] buffer, int offset) {
        return buffer[offset] & 255 | ((buffer[offset + 1] & 255) << 8);
    }

    public static final short readInt16At(byte[] buffer, int offset) {
        // Casting to short brings back the sign, so bytes 0xFF, 0xFF give -1 here but 65535 from
        // readUInt16At.
        return (short)(buffer[offset] & 255 | ((buffer[offset + 1] & 255) << 8));
    }

    public static final int readInt32(InputStream input) throws IOException {
        // The fourth byte lands in bit 31, so values from 0x80000000 up come back negative;
        // readUInt32 returns the same bits as a non-negative long.
        return input.read() & 255 | ((input.read() & 255) << 8) | ((input.read() & 255) << 16) | ((input.read() & 255) << 24);
    }

    public static final int readInt32At(byte[] buffer, int offset) {
        return buffer[offset] & 255 | ((buffer[offset + 1] & 255) << 8) | ((buffer[offset + 2] & 255) << 16) | ((buffer[offset + 3] & 255) << 24);
    }

    public static final long readUInt32At(byte[] buffer, int offset) {
        // This catches a buffer too short for four bytes from offset and fails with a message
        // instead of an index exception; a negative offset still reaches the array access.
        if (buffer.length < offset + 4) {
            throw new IllegalArgumentException("Not enough bytes to read UInt32");
        } else {
            // Each byte is widened to long before shifting; in int arithmetic the 24-bit shift
            // would sign-extend, and four 0xFF bytes would give -1 instead of 4294967295.
            return (long)(buffer[offset] & 255) | ((long)(buffer[offset + 1] & 255) << 8) | ((long)(buffer[offset + 2] & 255) << 16) | ((long)(buffer[offset + 3] & 255) << 24);
        }
    }

    public static final long readUInt32(InputStream input) throws IOException {
        return (long)(input.read() & 255) | ((long)(input.read() & 255) << 8) | ((long)(input.read() & 255) << 16) | ((long)(input.read() & 255) << 24);
    }

    public static final long readInt64(InputStream input) throws IOException {
        return (long)(input.read() & 255) | ((long)(input.read() & 255) << 8) | ((long)(input.read() & 255) << 16) | ((long)(input.read() & 255) << 24) | ((long)(input.read() & 255) << 32) | ((long)(input.read() & 255) << 40) | ((long)(input.read() & 255) << 48) | ((long)(input.read() & 255) << 56);
    }

    /**
     * Only the low 16 bits of n are stored, and the result is offset + 2.
     */
    public static final int writeInt16At(byte[] buffer, int offset, int n) {
        buffer[offset++] = (byte)n;
        buffer[offset++] = (byte)(n >> 8);
        return offset;
    }

    public static final void writeInt16(ByteArrayOutputStream out, int n) {
        out.write((byte)n);
        out.write((byte)(n >> 8));
    }

    public static final int writeInt32At(byte[] buffer, int offset, int n) {
        buffer[offset++] = (byte)n;
        buffer[offset++] = (byte)(n >> 8);
        buffer[offset++] = (byte)(n >> 16);
        buffer[offset++] = (byte)(n >> 24);
        return offset;
    }

    public static final void writeInt32(ByteArrayOutputStream out, int n) {
        out.write((byte)n);
        out.write((byte)(n >> 8));
        out.write((byte)(n >> 16));
        out.write((byte)(n >> 24));
    }

    public static final void writeUInt16(ByteArrayOutputStream out, int n) {
        out.write((byte)(n & 255));
        // This writes the same two bytes as writeInt16; the masks only make the dropped bits
        // explicit.
        out.write((byte)((n & '\uff00') >> 8));
    }

    public static final int writeUInt32At(byte[] buffer, int offset, long n) {
        buffer[offset++] = (byte)((int)(255L & n));
        buffer[offset++] = (byte)((int)((65280L & n) >> 8));
        buffer[offset++] = (byte)((int)((16711680L & n) >> 16));
        // Bits above 31 of n are discarded, so 0x100000001L writes 01 00 00 00.
        buffer[offset++] = (byte)((int)((n & -16777216L) >> 24));
        return offset;
    }

    public static final void writeUInt32(ByteArrayOutputStream out, int n) {
        out.write((byte)(n & 255));
        out.write((byte)((n & '\uff00') >> 8));
        out.write((byte)((n & 16711680) >> 16));
        out.write((byte)((n & -16777216) >> 24));
    }

    public static final int writeInt64At(byte[] buffer, int offset, long n) {
        // The high 32 bits are split off once so that the last four bytes are taken from an int.
        int upper = (int)(n >>> 32);
        // pos and offset leapfrog so the bytes land at offset through offset + 7 in ascending
        // order, and the value returned is the original offset + 8.
        int pos = offset + 1;
        buffer[offset] = (byte)((int)(255L & n));
        offset = pos + 1;
        buffer[pos] = (byte)((int)((65280L & n) >> 8));
        pos = offset + 1;
        buffer[offset] = (byte)((int)((16711680L & n) >> 16));
        buffer[pos++] = (byte)((int)((n & -16777216L) >> 24));
        buffer[pos++] = (byte)(upper & 255);
        buffer[pos++] = (byte)((upper & '\uff00') >> 8);
        buffer[pos++] = (byte)((upper & 16711680) >> 16);
        buffer[pos++] = (byte)((upper & -16777216) >> 24);
        return pos;
    }

    public static final void writeInt64(ByteArrayOutputStream out, long n) {
        int upper = (int)(n >>> 32);
        out.write((byte)((int)(255L & n)));
        out.write((byte)((int)((65280L & n) >> 8)));
        out.write((byte)((int)((16711680L & n) >> 16)));
        out.write((byte)((int)((n & -16777216L) >> 24)));
        out.write((byte)(upper & 255));
        out.write((byte)((upper & '\uff00') >> 8));
        out.write((byte)((upper & 16711680) >> 16));
        out.write((byte)((upper & -16777216) >> 24));
    }
}
