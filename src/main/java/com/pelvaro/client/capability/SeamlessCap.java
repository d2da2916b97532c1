/*
 * Holds a seamless-mode feature mask under ID 3 and writes it as an 8-byte record, with four mask
 * bytes after the header. Instances come from a mask, from a received record, or from the private
 * default. negotiate adopts the peer's mask rather than combining the two.
 */
package com.pelvaro.client.capability;

public class SeamlessCap extends Capability
{
    private static final int SEAMLESS_CAP_SLOGON           = 0x01;
    private static final int SEAMLESS_CAP_DEFERRED_UPDATE  = 0x02;
    private static final int SEAMLESS_CAP_BALANCE_NC       = 0x04;
    private static final int SEAMLESS_CAP_NC_PREDICTION    = 0x08;
    private static final int SEAMLESS_CAP_ZERO_LATENCY1    = 0x10;

    private int seamlessMask;
    
    @Override
    public boolean equals(Capability other)
    {
        if (other instanceof SeamlessCap)
        {
            SeamlessCap seamless = (SeamlessCap)other;
            // Only the mask is compared.
            return seamless.seamlessMask == seamlessMask;
        }

        return false;
    }
    
    @Override
    public byte[] getBytes()
    {
        byte[] bytes = new byte[8];
        int offset = 0;
        bytes[offset++] = (byte)bytes.length;
        bytes[offset++] = 0;
        bytes[offset++] = (byte)gID;
        bytes[offset++] = 0;
        
        int bmap = seamlessMask;
        
        bytes[offset++] = (byte)(0xFF & bmap);
        bytes[offset++] = (byte)((0xFF00 & bmap) >>> 8);          
        bytes[offset++] = (byte)((0xFF0000 & bmap) >>> 16);
        // The mask fills bytes 4-7 little-endian, which is why size returns 8.
        bytes[offset++] = (byte)((0xFF000000 & bmap) >>> 24);
    
        return bytes;
    }

    @Override
    public int getID()
    {
        return gID;
    }

    @Override
    public Capability negotiate(Capability other)
    {
        if (! (other instanceof SeamlessCap))
            return null;

        SeamlessCap newCap = (SeamlessCap)other;
        // The peer's mask is taken whole, with no intersection, so a local 0x11 against a peer's
        // 0x03 gives 0x03.
        return new SeamlessCap(newCap.seamlessMask);
    }

    private SeamlessCap()
    {
        super();
        gID = 3;
        // The default mask is 0x01 | 0x10 = 0x11; this constructor is only usable inside the
        // class.
        seamlessMask = SEAMLESS_CAP_SLOGON | SEAMLESS_CAP_ZERO_LATENCY1;
    }

    public SeamlessCap(byte[] bytes, int offset)
    {
        super();
        gID = 3;
        // Reads a two-byte value at offset + 4, just past the length and ID header.
        seamlessMask = readUInt2(bytes, offset+4);
    }
    
    public SeamlessCap(int seamlessMask)
    {
        super();
        gID = 3;
        this.seamlessMask = seamlessMask;
    }

    @Override
    public int size()
    {
        return 8;
    }

}
