package com.pelvaro.client.module.vd.thinwire.two.mediacodec;

/**
 * An H.264 unit handed to the MediaCodec decoder thread: the bytes (a) and how many of them are
 * the unit (b).
 */
public class H264Nalu
{
    public final byte[] a;
    public final int b;

    public H264Nalu(byte[] data, int length)
    {
        a = data;
        b = length;
    }
}
