package com.pelvaro.client.module;

/**
 * Store for the V3 packet headers, which are written from the end of the buffer backwards: the
 * offset is the next free index and the headers are bytes offset + 1 to the end. Growing keeps
 * the stored headers at the end of a larger buffer.
 */
class V3HeaderStore
{
    private byte[] bytes;
    private int offset;

    V3HeaderStore(byte[] bytes, int offset)
    {
        this.bytes = bytes;
        this.offset = offset;
    }

    byte[] getBytes()
    {
        return bytes;
    }

    int getOffset()
    {
        return offset;
    }

    void setOffset(int offset)
    {
        this.offset = offset;
    }

    /**
     * Makes room for count more bytes below the offset.
     */
    void grow(int count)
    {
        int free = offset + 1;
        if (free >= count)
        {
            return;
        }
        int added = Math.max(count - free, bytes.length);
        byte[] larger = new byte[bytes.length + added];
        System.arraycopy(bytes, 0, larger, added, bytes.length);
        bytes = larger;
        offset += added;
    }

    byte[] getBuffer()
    {
        return getBytes();
    }

    int getPosition()
    {
        return getOffset();
    }

    void setPosition(int position)
    {
        setOffset(position);
    }

    void reserve(int count)
    {
        grow(count);
    }
}
