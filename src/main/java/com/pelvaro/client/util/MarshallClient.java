package com.pelvaro.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class for various marshalling tasks.
 */
public final class MarshallClient
{
    /**
     * Private constructor: this class only holds static helpers and is never instantiated.
     */
    private MarshallClient()
    {
    }

    /**
     * <b>USE WHEN APPROPRIATE!</b><br><br>
     * Writes an <code>int</code> value, which is known to be in the range of <code>Short.MIN_VALUE</code> and
     * <code>Short.MAX_VALUE</code>, to a byte array in little endian format.
     * @param buffer
     * @param index
     * @param integerValue value to be written to the byte array; <b>must be within the range of <code>Short.MIN_VALUE</code> and
     * <code>Short.MAX_VALUE</code> !</b>
     * @return
     *        The index to the next byte after the written value.
     */
    public static final int writeInt2(byte[] buffer, int index, int integerValue)
    {
        // One byte.
        buffer[index++] = (byte)integerValue;
        // ..and another.
        buffer[index++] = (byte)(integerValue >> 8);
        // Only the low 16 bits are kept, so -2 (0xFFFE) is written as FE FF. Bits above 16 are
        // dropped without any error. The return value is index + 2.
        return index;
    }

    /**
     * Writes a value in the range of <code>-2^31</code> and <code>2^31-1</code> in little endian order to the buffer starting at the given index.
     * @param buffer
     * @param index
     * @param integerValue
     * @return
     *        The index to the next byte after the written <code>int</code>.
     */
    public static final int writeInt4(byte[] buffer, int index, int integerValue)
    {
        // One byte.
        buffer[index++] = (byte)integerValue;
        // ..and another.
        buffer[index++] = (byte)(integerValue >> 8);
        // Another.
        buffer[index++] = (byte)(integerValue >> 16);
        // Final.
        buffer[index++] = (byte)(integerValue >> 24);
        // Least significant byte first: 0x12345678 is written as 78 56 34 12, and index + 4 is
        // returned. If fewer than 4 bytes remain, an ArrayIndexOutOfBoundsException is thrown
        // after the bytes that fit have already been written.
        return index;
    }

    /**
     * Writes a value in the range of <code>0</code> and <code>2^32-1</code> in little endian order to the buffer starting at the given index.
     * @param buffer
     * @param index
     * @param longValue
     * @return
     *        The index to the next byte after the written <code>int</code>.
     */
    public static final int writeUInt4(byte[] buffer, int index, long longValue)
    {
        // One byte.
        buffer[index++] = (byte)(longValue & (long)0xFF);
        // ..and another.
        buffer[index++] = (byte)((longValue & (long)0xFF00) >> 8);
        // Another.
        buffer[index++] = (byte)((longValue & (long)0xFF0000) >> 16);
        // Final.
        buffer[index++] = (byte)((longValue & (long)0xFF000000) >> 24);
        // Only bits 0..31 of the long are written, so 4294967295 becomes FF FF FF FF and bits
        // above 31 are dropped.
        return index;
    }

    /**
     * Writes a value in the range of <code>-2^63</code> and <code>2^63-1</code> in little endian order to the buffer starting at the given index.
     * @param buffer
     * @param index
     * @param longValue
     * @return
     *        The index to the next byte after the written <code>long</code>.
     */
    public static final int writeInt8(byte[] buffer, int index, long longValue)
    {
        // The unsigned shift moves the high 32 bits down so they can be written as the last four
        // bytes. For example, 0x0102030405060708 is written as 08 07 06 05 04 03 02 01.
        int heightIntValue = (int)(longValue >>> 32);
        // First byte.
        buffer[index++] = (byte)(longValue & (long)0xFF);
        // ..and another.
        buffer[index++] = (byte)((longValue & (long)0xFF00) >> 8);
        // Another.
        buffer[index++] = (byte)((longValue & (long)0xFF0000) >> 16);
        // Another.
        buffer[index++] = (byte)((longValue & (long)0xFF000000) >> 24);
        // Another..
        buffer[index++] = (byte)(heightIntValue & 0xff);
        // Another.
        buffer[index++] = (byte)((heightIntValue & 0xff00) >> 8);
        // Another.
        buffer[index++] = (byte)((heightIntValue & 0xff0000) >> 16);
        // Final byte.
        buffer[index++] = (byte)((heightIntValue & 0xff000000) >> 24);
        return index;
    }

    /**
     * <b>USE WHEN APPROPRIATE!</b><br><br>
     * Writes a <code>short</code> value in little endian format into a byte array buffer.<br>
     * This is used when the value to be written needs to be in the range of 0 to 0xFFFF.
     * @param bufferStream
     * @param shortValue value to be written; <b>must be in the range 0 to 0xFFFF !</b>
     */
    public static final void writeUInt2(ByteArrayOutputStream bufferStream, int shortValue)
    {
        // Least significant byte (LSB).
        bufferStream.write((byte)(0xFF & shortValue));
        // Most significant byte (MSB).
        bufferStream.write((byte)((0xFF00 & shortValue) >> 8));
    }

    /**
     * Writes a <code>int</code> value in the range of 0 to 0xFFFFFFFF in little endian format into a byte array buffer.<br>
     * This is used when the value to be written needs to be in an unsigned range.<br>
     * @param bufferStream
     * @param intValue value in the above range to be written
     */
    public static final void writeUInt4(ByteArrayOutputStream bufferStream, int intValue)
    {
        // Least significant byte (LSB).
        bufferStream.write((byte)(0xFF & intValue));
        // ..and another.
        bufferStream.write((byte)((0xFF00 & intValue) >> 8));
        // Another.
        bufferStream.write((byte)((0xFF0000 & intValue) >> 16));
        // Most significant byte (MSB).
        bufferStream.write((byte)((0xFF000000 & intValue) >> 24));
    }

    /**
     * <b>USE WHEN APPROPRIATE!</b><br><br>
     * Writes an <code>int</code> value, which is known to be in the range of <code>Short.MIN_VALUE</code> and
     * <code>Short.MAX_VALUE</code>, to a byte array in little endian format.
     * @param bufferStream byte array buffer to be written to.
     * @param integerValue value to be written to the byte array; <b>must be within the range of <code>Short.MIN_VALUE</code> and
     * <code>Short.MAX_VALUE</code> !</b>
     */
    public static final void writeInt2(ByteArrayOutputStream bufferStream, int integerValue)
    {
        // One byte.
        bufferStream.write((byte)integerValue);
        // ..and another.
        bufferStream.write((byte)(integerValue >> 8));
    }

    /**
     * Writes a <code>int</code> value in little endian format into a byte array buffer. This is used when the value to be written is in a signed value
     * range.
     * @param bufferStream byte array to write into.
     * @param intValue value to be written
     */
    public static final void writeInt4(ByteArrayOutputStream bufferStream, int intValue)
    {
        // One byte.
        bufferStream.write((byte)intValue);
        // ..and another.
        bufferStream.write((byte)(intValue >> 8));
        // Another.
        bufferStream.write((byte)(intValue >> 16));
        // Final.
        bufferStream.write((byte)(intValue >> 24));
    }

    /**
     * Writes a <code>long</code> value in the range of <code>Long.MIN_VALUE</code> and <code>Long.MAX_VALUE</code> to a byte array in little endian format.
     * @param bufferStream
     * @param longValue
     */
    public static final void writeInt8(ByteArrayOutputStream bufferStream, long longValue)
    {
        // Same byte order as the array overload: the low 32 bits come first, then these high 32
        // bits.
        int heightIntValue = (int)(longValue >>> 32);
        // First byte.
        bufferStream.write((byte)(longValue & (long)0xFF));
        // ..and another.
        bufferStream.write((byte)((longValue & (long)0xFF00) >> 8));
        // Another.
        bufferStream.write((byte)((longValue & (long)0xFF0000) >> 16));
        // Another.
        bufferStream.write((byte)((longValue & (long)0xFF000000) >> 24));
        // Another..
        bufferStream.write((byte)(heightIntValue & 0xff));
        // Another.
        bufferStream.write((byte)((heightIntValue & 0xff00) >> 8));
        // Another.
        bufferStream.write((byte)((heightIntValue & 0xff0000) >> 16));
        // Final byte.
        bufferStream.write((byte)((heightIntValue & 0xff000000) >> 24));
    }

    /**
     * Reads an unsigned <code>int</code> value in the range of 0 to 255.
     * @param bytes
     * @param currentOffset
     * @return
     *      The <code>int</code> value caring a marshalled byte.
     */
    public static final int readUInt1(byte[] bytes, int currentOffset)
    {
        // The mask turns the signed byte into 0..255, so 0xFF reads as 255 rather than -1.
        return (int)bytes[currentOffset] & 0xFF;
    }

    /**
     * Reads an <code>short</code> value stored in the range of +/- 2^15.
     * @param bytes
     * @param currentOffset
     * @return
     *      The <code>short</code> value caring a marshalled short.
     */
    public static final short readInt2(byte[] bytes, int currentOffset)
    {
        // The bytes are assembled unsigned and the cast to short restores the sign, so FE FF reads
        // as -2.
        return (short)((((int)bytes[currentOffset] & 0xFF) << 0) + (((int)bytes[currentOffset + 1] & 0xFF) << 8));
    }

    /**
     * Reads an <code>int</code> value stored in the range of 0 to 2^16.
     * @param bytes
     * @param currentOffset
     * @return
     *      The <code>int</code> value caring a marshalled short.
     */
    public static final int readUInt2(byte[] bytes, int currentOffset)
    {
        // The same bytes FE FF read here as 65534, because there is no cast back to short.
        return ((int)bytes[currentOffset] & 0xFF) + (((int)bytes[currentOffset + 1] & 0xFF) << 8);
    }

    /**
     * Reads an <code>int</code> value stored in the range of +/- 2^31.
     * @param bytes
     * @param currentOffset
     * @return
     *      The <code>int</code> value caring a marshalled signed int.
     */
    public static final int readInt4(byte[] bytes, int currentOffset)
    {
        // The fourth byte is shifted into bits 24..31, which carries the sign: FF FF FF FF reads
        // as -1. The caller must ensure that currentOffset + 3 is within the array.
        return (((int)bytes[currentOffset] & 0xFF) << 0) + (((int)bytes[currentOffset + 1] & 0xFF) << 8) + (((int)bytes[currentOffset + 2] & 0xFF) << 16) + (((int)bytes[currentOffset + 3] & 0xFF) << 24);
    }

    /**
     * Read an <code>int</code> value encoded in the stream.
     * @return
     *      The int value read.
     * @param in
     *      Buffered stream to read from.
     * @throws IOException
     */
    public static final int readUInt1(InputStream in) throws IOException
    {
        // AND with 0xFF needed, since byte is signed.
        return in.read() & 0xFF;
    }

    /**
     * Read a two byte value encoded in the stream.
     * @return
     *      The value read, as an <code>int</code>.
     * @param in
     *      Buffered stream to read from.
     * @throws IOException
     */
    public static final int readInt2(InputStream in) throws IOException
    {
        // AND with 0xFF needed, since byte is signed.
        int bv0 = in.read() & 0xFF;
        // At end of stream read() returns -1, which the mask turns into 0xFF, so end of input is
        // not reported here.
        int bv1 = (in.read() & 0xFF);
        // The result is in 0..65535 and no sign extension is applied, so FE FF yields 65534.
        return bv0 | (bv1 << 8);
    }

    /**
     * Read an <code>int</code> value encoded in the stream.
     * @return
     *      The int value read.
     * @param in
     *      Buffered stream to read from.
     * @throws IOException
     */
    public static final int readUInt2(InputStream in) throws IOException
    {
        // AND with 0xFF needed, since byte is signed.
        int bv0 = in.read() & 0xFF;
        // At end of stream the -1 from read() is masked to 0xFF, the same as a real 0xFF byte.
        int bv1 = in.read() & 0xFF;
        return (bv0 | (bv1 << 8));
    }

    /**
     * Read an <code>int</code> value encoded in the stream.
     * @return
     *      The int value read.
     * @param in
     *      Buffered stream to read from.
     * @throws IOException
     */
    public static final int readInt4(InputStream in) throws IOException
    {
        // AND with 0xFF needed, since byte is signed.
        int bv0 = in.read() & 0xFF;
        // Convert the 2nd byte into the int and OR with the 1st byte.
        bv0 |= (in.read() & 0xFF) << 8;
        // Convert the 3rd byte into the int and OR with the others.
        bv0 |= (in.read() & 0xFF) << 16;
        // The 4th byte.
        bv0 |= (in.read() & 0xFF) << 24;
        // The sign comes only from the top bit of the fourth byte read.
        return bv0;
    }

    /**
     * Read an <code>long</code> unsigned integer value encoded in the stream.
     * @return
     *      The long value read.
     * @param in
     *      Buffered stream to read from.
     * @throws IOException
     */
    public static final long readUInt4(InputStream in) throws IOException
    {
        // A long accumulator keeps the result in 0..2^32-1. Each byte is cast to long before
        // shifting, so the byte shifted by 24 cannot turn the value negative.
        long bvl = 0;
        bvl |= (long)(in.read() & 0xff);
        bvl |= (long)(in.read() & 0xff) << 8;
        bvl |= (long)(in.read() & 0xff) << 16;
        bvl |= (long)(in.read() & 0xff) << 24;
        return bvl;
    }

    /**
     * Read an <code>long</code> value encoded in the stream.
     * @return
     *      The long value read.
     * @param in
     *      Buffered stream to read from.
     * @throws IOException
     */
    public static final long readInt8(InputStream in) throws IOException
    {
        // The cast to long must come before each shift. Shifting an int by 32 or more wraps the
        // shift distance, so the high four bytes would land in the wrong bits.
        long bvl = 0;
        bvl |= (long)(in.read() & 0xff);
        bvl |= (long)(in.read() & 0xff) << 8;
        bvl |= (long)(in.read() & 0xff) << 16;
        bvl |= (long)(in.read() & 0xff) << 24;
        bvl |= (long)(in.read() & 0xff) << 32;
        bvl |= (long)(in.read() & 0xff) << 40;
        bvl |= (long)(in.read() & 0xff) << 48;
        bvl |= (long)(in.read() & 0xff) << 56;
        return bvl;
    }
}
