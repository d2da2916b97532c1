package com.pelvaro.client.module.wd;

/**
 * A queued run of bytes to send. Sending part of it moves its offset on; the reducer records in
 * v3Action whether the bytes go compressed or copied (-1 until decided).
 */
public class WriteItem extends VirtualQueueItem
{
    private final byte[] buffer;
    private int offset;
    private int length;
    private int v3Action = -1;

    public WriteItem(byte[] buffer, int offset, int length)
    {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    public int getOffset()
    {
        return offset;
    }

    public int getLength()
    {
        return length;
    }

    /**
     * Marks count bytes as sent: the rest of the item starts count bytes further on.
     */
    public void decrementLength(int count)
    {
        offset += count;
        length -= count;
    }

    public int getV3Action()
    {
        return v3Action;
    }

    public void setV3Action(int v3Action)
    {
        this.v3Action = v3Action;
    }
}
