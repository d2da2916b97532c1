/*
 * Instances never change after construction; negotiate and the byte constructor each build a new
 * one.
 */
package com.pelvaro.hdx.client.capability;

import com.pelvaro.hdx.client.ValueMappings;

/**
 * Capability 40: the levels at which each side resizes the output buffer and the SSL overhead,
 * two 16-bit values after the header. Negotiation keeps the lower level of each.
 */
public class BufferResizeCap extends Capability
{
    private static final int SIZE = 8;

    private final int outBufLengthResize;
    private final int sslOverheadResize;

    public BufferResizeCap()
    {
        this(ValueMappings.defaultLevel, ValueMappings.defaultLevel);
    }

    public BufferResizeCap(byte[] data, int offset)
    {
        // Skips the 4-byte header at offset and reads the two values from offset + 4 and offset +
        // 6.
        this(Capability.readUInt2(data, offset + 4), Capability.readUInt2(data, offset + 6));
    }

    private BufferResizeCap(int outBufLengthResize, int sslOverheadResize)
    {
        gID = 40;
        this.outBufLengthResize = outBufLengthResize;
        this.sslOverheadResize = sslOverheadResize;
    }

    public int getOutBufLengthResize()
    {
        return outBufLengthResize;
    }

    public int getSSLOverheadResize()
    {
        return sslOverheadResize;
    }

    public boolean equals(Capability cap)
    {
        return cap instanceof BufferResizeCap
                && ((BufferResizeCap) cap).outBufLengthResize == outBufLengthResize
                && ((BufferResizeCap) cap).sslOverheadResize == sslOverheadResize;
    }

    public byte[] getBytes()
    {
        byte[] bytes = new byte[SIZE];
        // Byte 0 holds the block length and byte 2 the ID; bytes 1 and 3 stay zero.
        bytes[0] = SIZE;
        bytes[2] = (byte) gID;
        // Each value is written low byte first, so 0x0102 gives 0x02 then 0x01; bits above 16 are
        // dropped.
        bytes[4] = (byte) outBufLengthResize;
        bytes[5] = (byte) (outBufLengthResize >>> 8);
        bytes[6] = (byte) sslOverheadResize;
        bytes[7] = (byte) (sslOverheadResize >>> 8);
        return bytes;
    }

    public int getID()
    {
        return gID;
    }

    public Capability negotiate(Capability cap)
    {
        // Any other capability type, or null, gives null instead of a result.
        if (!(cap instanceof BufferResizeCap))
            return null;
        BufferResizeCap other = (BufferResizeCap) cap;
        // For example, levels (3, 5) against (4, 2) negotiate to (3, 2).
        return new BufferResizeCap(Math.min(outBufLengthResize, other.outBufLengthResize),
                Math.min(sslOverheadResize, other.sslOverheadResize));
    }

    public int size()
    {
        return SIZE;
    }
}
