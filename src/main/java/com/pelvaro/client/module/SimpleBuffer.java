/*
 * A byte buffer that grows as bytes are appended, where only the first length bytes of data hold
 * content. clear resets length and keeps the array, so the next appends overwrite the old bytes.
 */
package com.pelvaro.client.module;

/**
 * A growable byte buffer: data holds length valid bytes.
 */
class SimpleBuffer
{
    byte[] data = new byte[4096];
    int length;

    void clear()
    {
        length = 0;
    }

    void appendByte(byte b)
    {
        ensure(1);
        data[length++] = b;
    }

    void appendBytes(byte[] source, int offset, int count)
    {
        ensure(count);
        System.arraycopy(source, offset, data, length, count);
        length += count;
    }

    /**
     * Grows to at least double the size, or to the exact need if that is larger. With 4000 of 4096
     * bytes used, 200 more gives 8192, and 10000 more gives 14000.
     */
    private void ensure(int count)
    {
        if (length + count > data.length)
        {
            byte[] larger = new byte[Math.max(data.length * 2, length + count)];
            System.arraycopy(data, 0, larger, 0, length);
            data = larger;
        }
    }
}
