package com.pelvaro.client.module.wd;

/**
 * A virtual write queued for a channel. Once part of it has been sent the rest is partial: it
 * continues the packet whose header has already gone out.
 */
public class VirtualWriteItem extends WriteItem
{
    private final int channel;
    private boolean partial;

    public VirtualWriteItem(int channel, byte[] buffer, int offset, int length)
    {
        super(buffer, offset, length);
        this.channel = channel;
    }

    public int getChannel()
    {
        return channel;
    }

    public boolean getPartial()
    {
        return partial;
    }

    @Override
    public void decrementLength(int count)
    {
        super.decrementLength(count);
        partial = true;
    }
}
