package com.pelvaro.client.hdxcast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Simplified marshalling methods plus read methods for InputStreams.
 */
public final class Marshall {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private Marshall() {
    }

    /**
     * Writes and returns the next index.
     */
    public static final int writeInt2(byte[] buffer, int pos, int val16) {
        // Little-endian: low byte first. Only the low 16 bits of val16 are written; higher bits
        // are dropped.
        buffer[pos++] = (byte) val16;
        buffer[pos++] = (byte) (val16 >> 8);
        return pos;
    }

    /**
     * Writes and returns the next index.
     */
    public static final int writeInt4(byte[] buffer, int pos, int val24) {
        // Little-endian, low byte first. For example 0x12345678 is stored as 78 56 34 12.
        buffer[pos++] = (byte) val24;
        buffer[pos++] = (byte) (val24 >> 8);
        buffer[pos++] = (byte) (val24 >> 16);
        buffer[pos++] = (byte) (val24 >> 24);
        return pos;
    }

    /**
     * Writes and returns the next index.
     */
    public static final int writeUInt4(byte[] buffer, int pos, long val24) {
        // Writes the low 32 bits of val24 in little-endian order. The top byte is masked with
        // ~0xFFFFFF and shifted, then cast to byte, so only bits 24..31 survive.
        buffer[pos++] = (byte) (val24 & 0xFF);
        buffer[pos++] = (byte) ((val24 & 0xFF00) >> 8);
        buffer[pos++] = (byte) ((val24 & 0xFF0000) >> 16);
        buffer[pos++] = (byte) ((val24 & ~0xFFFFFFL) >> 24);
        return pos;
    }

    /**
     * Writes and returns the next index.
     */
    public static final int writeInt8(byte[] buffer, int pos, long val32) {
        // The high 32 bits are split off first so the upper four bytes can be written with int
        // arithmetic. The unsigned shift keeps sign bits out of tmpVal.
        int tmpVal = (int) (val32 >>> 32);
        buffer[pos++] = (byte) (val32 & 0xFF);
        buffer[pos++] = (byte) ((val32 & 0xFF00) >> 8);
        buffer[pos++] = (byte) ((val32 & 0xFF0000) >> 16);
        buffer[pos++] = (byte) ((val32 & ~0xFFFFFFL) >> 24);
        buffer[pos++] = (byte) (tmpVal & 0xFF);
        buffer[pos++] = (byte) ((tmpVal & 0xFF00) >> 8);
        buffer[pos++] = (byte) ((tmpVal & 0xFF0000) >> 16);
        // The mask and arithmetic shift may carry sign bits, but the byte cast keeps only bits
        // 24..31.
        buffer[pos++] = (byte) ((tmpVal & ~0xFFFFFF) >> 24);
        return pos;
    }

    /**
     * Writes 2 bytes to the byte array output stream.
     */
    public static final void writeInt2(ByteArrayOutputStream out, int val16) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so a negative byte value is
        // stored correctly.
        out.write((byte) val16);
        out.write((byte) (val16 >> 8));
    }

    /**
     * Writes 4 bytes to the byte array output stream.
     */
    public static final void writeInt4(ByteArrayOutputStream out, int val24) {
        out.write((byte) val24);
        out.write((byte) (val24 >> 8));
        out.write((byte) (val24 >> 16));
        out.write((byte) (val24 >> 24));
    }

    /**
     * Writes 8 bytes to the byte array output stream.
     */
    public static final void writeInt8(ByteArrayOutputStream out, long val32) {
        // Same little-endian layout as the array form of writeInt8: the low word first, then the
        // high word.
        int tmpVal = (int) (val32 >>> 32);
        out.write((byte) (val32 & 0xFF));
        out.write((byte) ((val32 & 0xFF00) >> 8));
        out.write((byte) ((val32 & 0xFF0000) >> 16));
        out.write((byte) ((val32 & ~0xFFFFFFL) >> 24));
        out.write((byte) (tmpVal & 0xFF));
        out.write((byte) ((tmpVal & 0xFF00) >> 8));
        out.write((byte) ((tmpVal & 0xFF0000) >> 16));
        out.write((byte) ((tmpVal & ~0xFFFFFF) >> 24));
    }

    /**
     * Reads unsigned 1 byte.
     */
    public static final int readUInt1(byte[] buffer, int pos) {
        // Masking with 0xFF undoes sign extension, so the result is 0..255.
        return (buffer[pos] & 0xFF);
    }

    /**
     * Reads signed 2 bytes.
     */
    public static final short readInt2(byte[] buf, int pos) {
        // The short cast restores the sign. For example bytes FF FF give -1, while readUInt2 gives
        // 65535.
        return (short) (((buf[pos] & 0xFF)) | ((buf[pos + 1] & 0xFF) << 8));
    }

    /**
     * Reads unsigned 2 bytes.
     */
    public static final int readUInt2(byte[] buffer, int pos) {
        return (buffer[pos] & 0xFF) | ((buffer[pos + 1] & 0xFF) << 8);
    }

    /**
     * Reads signed 4 bytes.
     */
    public static final int readInt4(byte[] buf, int pos) {
        // Needs pos..pos+3 in range; otherwise an ArrayIndexOutOfBoundsException is thrown. The
        // top byte's shift sets the int sign.
        return (buf[pos] & 0xFF) | ((buf[pos + 1] & 0xFF) << 8) | ((buf[pos + 2] & 0xFF) << 16)
                | ((buf[pos + 3] & 0xFF) << 24);
    }

    /**
     * Reads unsigned 1 byte from the specified input stream.
     * 
     * @return Never negative.
     */
    public static final int readUInt1(InputStream is) throws IOException {
        // At end of stream read() returns -1, and masking turns that into 255, so EOF cannot be
        // detected here.
        return is.read() & 0xFF;
    }

    /**
     * Read signed 2 bytes from the specified input stream.
     */
    public static final int readInt2(InputStream is) throws IOException {
        // The result is not sign-extended to int, so it lies in 0..65535 like readUInt2, despite
        // the name. At EOF each missing byte reads as 0xFF.
        return (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
    }

    /**
     * Read unsigned 2 bytes from the specified input stream.
     * 
     * @return Never negative.
     */
    public static final int readUInt2(InputStream is) throws IOException {
        return (is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
    }

    /**
     * Read signed 4 bytes from the specified input stream.
     */
    public static final int readInt4(InputStream is) throws IOException {
        // Java evaluates operands left to right, so the first byte read is the least significant
        // byte.
        return (is.read() & 0xFF) | ((is.read() & 0xFF) << 8) | ((is.read() & 0xFF) << 16)
                | ((is.read() & 0xFF) << 24);
    }

    /**
     * Read unsigned 4 bytes from the specified input stream.
     * 
     * @return Never negative.
     */
    public static final long readUInt4(InputStream is) throws IOException {
        // Each byte is widened to long before shifting, so bit 31 does not make the result
        // negative.
        return ((long) is.read() & 0xFF) | (((long) is.read() & 0xFF) << 8) | (((long) is.read() & 0xFF) << 16)
                | (((long) is.read() & 0xFF) << 24);
    }

    /**
     * Read signed 8 bytes from the specified input stream.
     */
    public static final long readInt8(InputStream is) throws IOException {
        // All shifts are done on long, so the eight bytes fill 0..63 without int overflow. At EOF
        // each missing byte reads as 0xFF.
        return (((long) is.read() & 0xFF) | (((long) is.read() & 0xFF) << 8) | (((long) is.read() & 0xFF) << 16)
                | (((long) is.read() & 0xFF) << 24) | (((long) is.read() & 0xFF) << 32) | (((long) is.read() & 0xFF) << 40)
                | (((long) is.read() & 0xFF) << 48) | (((long) is.read() & 0xFF) << 56));
    }
}
