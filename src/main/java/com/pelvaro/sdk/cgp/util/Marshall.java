/*
 * Static helpers that write lengths, 16- and 32-bit integers and length-prefixed data into byte
 * arrays. Each write returns the offset just past what it wrote, so calls chain, and the get
 * methods give the sizes needed to allocate the array first.
 */
package com.pelvaro.sdk.cgp.util;

public final class Marshall
{

    public static int getVarLenLength(int length)
    {
        // Any value outside 0..127, including a negative one, needs the two-byte form.
        return (length & 0x7f) != length ? 2 : 1;
    }

    public static int getVarDataLength(int length)
    {
        return getVarLenLength(length) + length;
    }

    public static int getVarDataLength(byte data[])
    {
        return getVarLenLength(data.length) + data.length;
    }

    // Lengths below 128 take one byte; larger ones set the high bit of the first byte and continue in a second byte
    public static int writeVarLength(byte buffer[], int offset, int length)
    {
        // For 200, low is 72, so the bytes written are 0xC8 then 0x01.
        int low = length & 0x7f;
        if(low != length)
        {
            buffer[offset++] = (byte)(low | 0x80);
            buffer[offset++] = (byte)(length >> 7 & 0x7f);
        } else
        {
            buffer[offset++] = (byte)length;
        }
        return offset;
    }

    public static int writeUint16(byte buffer[], int offset, int value)
    {
        // Little-endian: 0x1234 is written as 0x34 then 0x12.
        buffer[offset++] = (byte)(value & 0xff);
        buffer[offset++] = (byte)(value >> 8 & 0xff);
        return offset;
    }

    public static int writeUint32(byte buffer[], int offset, int value)
    {
        buffer[offset++] = (byte)(value & 0xff);
        buffer[offset++] = (byte)(value >> 8 & 0xff);
        buffer[offset++] = (byte)(value >> 16 & 0xff);
        buffer[offset++] = (byte)(value >> 24 & 0xff);
        return offset;
    }

    public static int writeVarData(byte buffer[], int offset, byte data[])
    {
        return writeVarData(buffer, offset, data, 0, data.length);
    }

    public static int writeVarData(byte buffer[], int offset, byte data[], int dataOffset, int length)
    {
        offset = writeVarLength(buffer, offset, length);
        // The caller must size buffer for the prefix plus length bytes, which getVarDataLength
        // computes.
        System.arraycopy(data, dataOffset, buffer, offset, length);
        return offset + length;
    }

    private Marshall()
    {
    }

    public static final int MAX_VAR_LEN = 32767;
}
