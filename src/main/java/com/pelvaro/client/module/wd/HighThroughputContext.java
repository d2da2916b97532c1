/*
 * Holds link estimates and send flags that threads share without a lock. Each field is volatile,
 * so a write is seen by later reads on other threads, but no two fields change together. Each flag
 * marks one value for sending and is set and read through its own pair of accessors.
 */
package com.pelvaro.client.module.wd;

/**
 * The link estimates of the high throughput extractor (speeds in bytes a second, round trip in
 * milliseconds) and which of them the next packet header must carry to the host.
 */
public class HighThroughputContext
{
    /**
     * The speeds start at 1 rather than 0, so a read made before any estimate is set never returns
     * zero.
     */
    private volatile long inputSpeedInBytesPerSec = 1;
    private volatile long outputSpeedInBytesPerSec = 1;
    /**
     * The round trip starts at 0 until it is set.
     */
    private volatile long roundTripTime;
    /**
     * All send flags start false, so nothing extra goes out until a setter asks for it.
     */
    private volatile boolean sendRoundTripTime;
    private volatile boolean sendInputSpeed;
    private volatile boolean sendTimeNextPacket;
    private volatile boolean sendRoundTripToken;
    private volatile boolean sendRoundTripLatencyToken;

    public long getInputSpeedInBytesPerSec()
    {
        return inputSpeedInBytesPerSec;
    }

    public void setInputSpeedInBytesPerSec(long inputSpeedInBytesPerSec)
    {
        this.inputSpeedInBytesPerSec = inputSpeedInBytesPerSec;
    }

    public long getOutputSpeedInBytesPerSec()
    {
        return outputSpeedInBytesPerSec;
    }

    public void setOutputSpeedInBytesPerSec(long outputSpeedInBytesPerSec)
    {
        this.outputSpeedInBytesPerSec = outputSpeedInBytesPerSec;
    }

    public long getRoundTripTime()
    {
        return roundTripTime;
    }

    public void setRoundTripTime(long roundTripTime)
    {
        this.roundTripTime = roundTripTime;
    }

    public boolean sendRoundTripTime()
    {
        return sendRoundTripTime;
    }

    public void setSendRoundTripTime(boolean sendRoundTripTime)
    {
        this.sendRoundTripTime = sendRoundTripTime;
    }

    public boolean sendInputSpeed()
    {
        return sendInputSpeed;
    }

    public void setSendInputSpeed(boolean sendInputSpeed)
    {
        this.sendInputSpeed = sendInputSpeed;
    }

    public boolean sendTimeNextPacket()
    {
        return sendTimeNextPacket;
    }

    public void setSendTimeNextPacket(boolean sendTimeNextPacket)
    {
        this.sendTimeNextPacket = sendTimeNextPacket;
    }

    public boolean sendRoundTripToken()
    {
        return sendRoundTripToken;
    }

    public void setSendRoundTripToken(boolean sendRoundTripToken)
    {
        this.sendRoundTripToken = sendRoundTripToken;
    }

    public boolean sendRoundTripLatencyToken()
    {
        return sendRoundTripLatencyToken;
    }

    public void setSendRoundTripLatencyToken(boolean sendRoundTripLatencyToken)
    {
        this.sendRoundTripLatencyToken = sendRoundTripLatencyToken;
    }
}
