/*
 * Reads unsigned little-endian integers from a byte array through a forward-only cursor, and also
 * keeps a read counter that callers can reset to measure how many bytes they have consumed.
 */
package com.pelvaro.client.module.vd.usb.command;

public final class UsbDataStream
{
    private final byte[] mByte;
    private int mPointer;
    private int mReadCount;

    public UsbDataStream(byte[] b)
    {
        this.mByte = b;
    }

    public int available()
    {
        return this.mByte.length - this.mPointer;
    }

    public byte getByte()
    {
        if (available() <= 0) {
            // If the stream is empty, a multi-byte read still consumes the bytes that are left and
            // then throws.
            throw new IndexOutOfBoundsException();
        }
        this.mReadCount += 1;
        return this.mByte[(this.mPointer++)];
    }

    public int getReadCount()
    {
        return this.mReadCount;
    }

    public int getUInt()
    {
        return getByte() & 0xFF;
    }

    public int getUInt16()
    {
        // Java evaluates the operands left to right, so the first byte is the low one: bytes 0x34
        // then 0x12 give 0x1234.
        return getUInt() | getUInt() << 8;
    }

    public int getUInt24()
    {
        return getUInt() | getUInt() << 8 | getUInt() << 16;
    }

    public int getUInt32()
    {
        // The result is a Java int, so a top byte of 0x80 or more makes it negative.
        return getUInt() | getUInt() << 8 | getUInt() << 16 | getUInt() << 24;
    }


    public void resetReadCount()
    {
        this.mReadCount = 0;
    }
}
