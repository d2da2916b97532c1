package com.pelvaro.client.module.wd;

/**
 * The winstation driver's sending state that the reducers and the high throughput header read: how
 * the last virtual write ended and what the next packet must carry.
 */
public class WDContext
{
    private final WinstationDriver wd;
    private volatile boolean highThroughputSupported;
    private volatile boolean lastVirtualWriteWasPartial;
    private volatile boolean needToResumeVirtualWrite;
    private volatile boolean needToSendInterrupt;

    public WDContext(WinstationDriver wd)
    {
        this.wd = wd;
    }

    /** @return the largest virtual write the host accepts in one packet. */
    public int getMaxVirtualWriteLength()
    {
        return wd.getMaxPacketSize();
    }

    public boolean highThroughputSupported()
    {
        return highThroughputSupported;
    }

    public void setHighThroughputSupported(boolean highThroughputSupported)
    {
        this.highThroughputSupported = highThroughputSupported;
    }

    public boolean lastVirtualWriteWasPartial()
    {
        return lastVirtualWriteWasPartial;
    }

    public void setLastVirtualWriteWasPartial(boolean lastVirtualWriteWasPartial)
    {
        this.lastVirtualWriteWasPartial = lastVirtualWriteWasPartial;
    }

    public boolean needToResumeVirtualWrite()
    {
        return needToResumeVirtualWrite;
    }

    public void setNeedToResumeVirtualWrite(boolean needToResumeVirtualWrite)
    {
        this.needToResumeVirtualWrite = needToResumeVirtualWrite;
    }

    public boolean needToSendInterrupt()
    {
        return needToSendInterrupt;
    }

    public void setNeedToSendInterrupt(boolean needToSendInterrupt)
    {
        this.needToSendInterrupt = needToSendInterrupt;
    }
}
