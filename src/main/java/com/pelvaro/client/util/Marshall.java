package com.pelvaro.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides a method for reading/writing native data types to/from 
 * streams.  Java doesn't offer primitives for performing this conversion, so 
 * a "marshalling" object is needed to perform this task. 
 *
 * The methods provided here are all static to enable access without 
 * requiring an external object.  The constructor is private to ensure the 
 * class can't be instantiated elsewhere. 
 *
 * Note: This class does not provide methods for every necessary data type.
 * If you require methods to write/read more complex types, feel free to 
 * add them here!  
 */
public final class Marshall
{
    private Marshall(){}

    /**
     * Note: destructively alters the given buffer, appending the given value
     * into the buffer.
     *
     * @return the location in the buffer from which to write data.
     */
    public static final int writeInt2(byte[] buffer, int offset, int i)
    {
        // Bytes go out low byte first (little-endian), so 0x1234 is stored as 0x34 then 0x12. Bits
        // above the low 16 are dropped, and the buffer needs room for offset and offset+1.
        buffer[offset++] = (byte)i;
        buffer[offset++] = (byte)(i >> 8);

        return offset;
    }

    /**
     * Write four bytes into the given buffer. 
     * Note: destructively alters the given buffer, appending the given value
     * into the buffer.  This is handled carefully to avoid byte order
     * reversal.  We don't want 0x12345678 to be written as 0x78563412
     *
     * @return the location in the buffer from which to write new data
     */
    public static final int writeInt4(byte[] buffer, int offset, int i)
    {
        // Little-endian: 0x12345678 is stored as 78 56 34 12. The cast to byte keeps only the low
        // 8 bits of each shift, so the sign of i has no effect.
        buffer[offset++] = (byte)i;
        buffer[offset++] = (byte)(i >> 8);
        buffer[offset++] = (byte)(i >> 16);
        buffer[offset++] = (byte)(i >> 24);

        return offset;
    }
    

    /**
     * Write four bytes into the given buffer from a UInt4 format.
     *
     * Note: destructively alters the given buffer, appending the given value
     * into the buffer.  This is handled carefully to avoid byte order
     * reversal.  We don't want 0x12345678 to be written as 0x78563412
     *
     * @return the location in the buffer from which to write new data
     */
    public static final int writeUInt4(byte[] buffer, int offset, long l)
    {
        // Only the low 32 bits of l are written, low byte first. Example: 0x1FFFFFFFFL is written
        // as FF FF FF FF, and bit 32 is lost.
        buffer[offset++] = (byte)(0xFF & l);
        buffer[offset++] = (byte)((0xFF<< 8L & l) >> 8);
        buffer[offset++] = (byte)((0xFF<<16L & l) >> 16);
        // 0xFF<<24 is an int and so is negative (0xFF000000). Widened to long it sign-extends to
        // 0xFFFFFFFFFF000000, which lets bits above 31 through the mask, but the byte cast after
        // the shift drops them.
        buffer[offset++] = (byte)((0xFF<<24L & l) >> 24);

        return offset;
    }


    /**
     * Note: destructively alters the given buffer, appending the given value
     * into the buffer.  Byte order is preserved.  Do not add qualification
     * that alters the endianness of the written number here.
     *
     * @return the new location in the buffer from which to write data.
     */
    public static final int writeInt8(byte[] buffer, int offset, long l)
    {
        // The high 32 bits are split off into an int so the last four bytes can use int masks, the
        // same way writeInt4 does.
        int i = (int)(l >>> 32);

        // The low word is written first, then the high word, so all eight bytes are little-endian.
        // For example, 1L is written as 01 00 00 00 00 00 00 00.
        buffer[offset++] = (byte)(0xFF & l);
        buffer[offset++] = (byte)((0xFF<<8L & l) >> 8);
        buffer[offset++] = (byte)((0xFF<<16L & l) >> 16);
        buffer[offset++] = (byte)((0xFF<<24L & l) >> 24);

        buffer[offset++] = (byte)(i & 0x000000FF);
        buffer[offset++] = (byte)((i & 0x0000FF00) >> 8);
        buffer[offset++] = (byte)((i & 0x00FF0000) >> 16);
        // The mask is a negative int, but the byte cast after the signed shift still gives the top
        // 8 bits of i.
        buffer[offset++] = (byte)((i & 0xFF000000) >> 24);

        return offset;
    }


    /**
     * Write two bytes into the given buffer. 
     * Note: destructively alters the given buffer, appending the given value
     * into the buffer.  This is handled carefully to avoid byte order
     * reversal.  We don't want 0x1234 to be written as 0x3412
     */
    public static final void writeInt2(ByteArrayOutputStream boas, int i)
    {
        //if we are writing the bytes in the wrong order we will get byteswapped values

        boas.write((byte)i);
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the stream gets the same
        // little-endian pair as the array form.
        boas.write((byte)(i >> 8));
    }

    /**
     * Write four bytes into the given buffer. 
     * Note: destructively alters the given buffer, appending the given value
     * into the buffer.  This is handled carefully to avoid byte order
     * reversal.  We don't want 0x12345678 to be written as 0x78563412
     */
    public static final void writeInt4(ByteArrayOutputStream boas, int i)
    {
        //if we are writing the bytes in the wrong order we will get byteswapped values

        boas.write((byte)i);
        // The byte order matches writeInt4(byte[],int,int), so data written to a stream and to an
        // array is the same.
        boas.write((byte)(i >> 8));
        boas.write((byte)(i >> 16));
        boas.write((byte)(i >> 24));
    }

    /**
     * Note: destructively alters the given buffer, appending the given value
     * into the buffer.  Byte order is preserved.  Do not add qualification
     * that alters the endianness of the written number here.
     */
    public static final void writeInt8(ByteArrayOutputStream boas, long l)
    {
        int i = (int)(l >>> 32);

        //if we are writing the bytes in the wrong order we will get byteswapped values

        boas.write((byte)(0xFF & l));
        // This writes the same 8 bytes, in the same order, as writeInt8(byte[],int,long).
        boas.write((byte)((0xFF<<8L & l) >> 8));
        boas.write((byte)((0xFF<<16L & l) >> 16));
        boas.write((byte)((0xFF<<24L & l) >> 24));

        boas.write((byte)(i & 0x000000FF));
        boas.write((byte)((i & 0x0000FF00) >> 8));
        boas.write((byte)((i & 0x00FF0000) >> 16));
        boas.write((byte)((i & 0xFF000000) >> 24));
    }
    
    /*
     * Methods for performing reading 
     */

    /**
     * @return the unsigned value of the given byte
     */
    public static final int readUInt1(byte[] buffer, int indexInBuffer)
    {
        // The mask turns a negative byte into 128..255. For example, (byte)0xFF reads as 255, not
        // -1.
        return (int)(0xFF & buffer[indexInBuffer]);
    }

    /**
     * @return the signed value of the given bytes in the order they are in little-endian format. 
     */
    public static final short readInt2(byte[] buffer, int indexInBuffer)
    {
        // Masking each byte stops sign extension from spilling into the other byte. The final
        // narrowing to short sets the sign from bit 15, so bytes FF FF give -1.
        short l = 0;
        l |= (buffer[indexInBuffer] & 0xff);
        l |= (buffer[indexInBuffer+1] & 0xff) << 8;
        return l;
    }

    /**
     * @return the unsigned value of the given bytes in the order they are in little-endian format
     */
    public static final int readUInt2(byte[] buffer, int indexInBuffer)
    {
        // The result is always in 0..65535. For example, bytes FF FF give 65535.
        return 0 |
               (buffer[indexInBuffer] & 0xff) |
              ((buffer[indexInBuffer+1] & 0xff) << 8);
    }


    /**
     * @return the signed value of the given bytes in the order they are in
     * in little-endian format
     */
    public static final int readInt4(byte[] buffer, int indexInBuffer)
    {
        // Bit 31 comes from the fourth byte, so bytes 00 00 00 80 give Integer.MIN_VALUE.
        int l = 0;
        l |= (buffer[indexInBuffer] & 0xff);
        l |= (buffer[indexInBuffer+1] & 0xff) << 8;
        l |= (buffer[indexInBuffer+2] & 0xff) << 16;
        l |= (buffer[indexInBuffer+3] & 0xff) << 24;
        return l;
    }

    /**
     * Read one unsigned byte.
     * 
     * NOTE: The cast to (int) matches most constistently with C++'s functions 
     * for handling byte-width values. 
     */
    public static final int readUInt1(InputStream hin) throws IOException
    {
        // At end of stream read() returns -1, and the mask turns that into 255, so end of stream
        // cannot be told apart from a 0xFF byte.
        return (int)(0xFF & hin.read());
    }
    
    /**
     * Read a signed 16-bit value from the given input stream
     * 
     * NOTE: This byte order is guaranteed to be little-endian:
     * the first byte read will be the lowest byte, the second byte to
     * be read will be the highest byte of the 16-bit value.
     * 
     * NOTE: The cast to (int) matches most constistently with C++'s functions 
     * for handling byte-width values. 
     */
    public static final int readInt2(InputStream hin) throws IOException
    {
        // Nothing sign-extends here, so in spite of the name the result is in 0..65535, the same
        // as readUInt2. A short end of stream gives 0xFF in place of each missing byte.
        int r = 0;
        r |= 0xFF & hin.read();
        r |= (0xFF & hin.read()) << 8; 
        return r;
    }

    /**
     * Read an unsigned 16-bit value from the given input stream
     * 
     * NOTE: This byte order is guaranteed to be little-endian:
     * the first byte read will be the lowest byte, the second byte to
     * be read will be the highest byte of the 16-bit value.
     * 
     * NOTE: The cast to (int) matches most constistently with C++'s functions 
     * for handling byte-width values. 
     */
    public static final int readUInt2(InputStream hin) throws IOException
    {
        int r = 0;
        r |= 0xFF & hin.read();
        r |= (0xFF & hin.read()) << 8; 
        return r;
    }

    /** 
     * Read a signed 32-bit value from the given input stream
     * 
     * NOTE: This byte order is guaranteed to be little-endian:
     * the first byte read will be the lowest byte, the last byte to
     * be read will be the highest byte of the 32-bit integer.
     * 
     * NOTE: The cast to (int) matches most constistently with C++'s functions 
     * for handling byte-width values. 
     */
    public static final int readInt4(InputStream hin) throws IOException
    {
        // Shifting the fourth byte by 24 sets the sign bit of the int, so the value is signed.
        // Missing bytes at end of stream read as 0xFF.
        int r = 0;
        r |= 0xFF & hin.read();
        r |= (0xFF & hin.read()) << 8; 
        r |= (0xFF & hin.read()) << 16; 
        r |= (0xFF & hin.read()) << 24; 
        return r;
    }

    /**
     * Read an unsigned 32-bit value from the given input stream
     * 
     * NOTE: This byte order is guaranteed to be little-endian:
     * the first byte read will be the lowest byte, the last byte to
     * be read will be the highest byte of the 32-bit integer.
     * 
     * NOTE: The cast to (long) matches most constistently with C++'s functions 
     * for handling byte-width values. 
     */
    public static final long readUInt4(InputStream hin) throws IOException
    {
        // The last byte is widened to long before the shift so that bit 31 stays positive. The
        // earlier terms are below bit 31 and cannot go negative. The result is in 0..4294967295.
        long r = 0;
        r |= 0xFF & hin.read();
        r |= (0xFF & hin.read()) << 8; 
        r |= (0xFF & hin.read()) << 16; 
        r |= (long)(0xFF & hin.read()) << 24; 
        return r;
    }

    /** 
     * Read a signed 64-bit value from the given input stream
     * 
     * NOTE: This byte order is guaranteed to be little-endian:
     * the first byte read will be the lowest byte, the last byte to
     * be read will be the highest byte of the 64-bit long integer.
     * 
     * NOTE: The cast to (long) matches most constistently with C++'s functions 
     * for handling byte-width values. 
     */
    public static final long readInt8(InputStream hin) throws IOException
    {
        long r = 0;

        // Every byte is widened to long before its shift. An int shift by 32 or more would wrap
        // around, because Java masks int shift counts to 5 bits.
        r |= (long)(0xFF & hin.read());
        r |= (long)((0xFF & hin.read())) << 8L; 
        r |= (long)((0xFF & hin.read())) << 16L; 
        r |= (long)((0xFF & hin.read())) << 24L; 

        r |= (long)((0xFF & hin.read())) << 32L; 
        r |= (long)((0xFF & hin.read())) << 40L; 
        r |= (long)((0xFF & hin.read())) << 48L; 
        r |= (long)((0xFF & hin.read())) << 56L; 
        
        return r;
    }


}
