/*
 * Holds a seamless-mode feature mask taken from a byte block or from a caller. It writes the mask
 * as an 8-byte block, with the mask in four bytes, low byte first. Negotiation adopts the peer's
 * mask as it stands.
 */
package com.pelvaro.hdx.client.capability;

/**
 *
 * Capability class used for SeamlesMode
 */
public class SeamlessCap extends Capability
{
    private static final int SEAMLESS_CAP_SLOGON          = 0x00000001;

    private static final int SEAMLESS_CAP_DEFERRED_UPDATE = 0x00000002;

    private static final int SEAMLESS_CAP_BALANCE_NC      = 0x00000004;

    private static final int SEAMLESS_CAP_NC_PREDICTION   = 0x00000008;

    private static final int SEAMLESS_CAP_ZERO_LATENCY1   = 0x00000010;

    private int seamlessMask;
    
   /**
    * Private constructor
    */
    private SeamlessCap()
    {
        gID = 3; // seamless capability id
        // Sets bits 0x01 and 0x10, giving mask 0x11.
        seamlessMask  = SEAMLESS_CAP_SLOGON | SEAMLESS_CAP_ZERO_LATENCY1;
    }
    
    /**
     * Constructor
     * @param data
     * @param offset
     */
    public SeamlessCap(byte[] data, int offset)
    {
        gID = 3;
        seamlessMask  = Capability.readUInt2(data,offset+4);
    }

    /**
     * Method SeamlessCap
     * @param mask
     */
    public SeamlessCap(int mask)
    {
        gID = 3;
        seamlessMask = mask;
    }

    /**
     * Method equals.
     * @param cap
     * @return boolean
     */
    public boolean equals(Capability cap)
    {
        // Equality depends on the mask alone.
        return (
                    (cap instanceof SeamlessCap) &&
                    ((SeamlessCap)cap).seamlessMask == seamlessMask
               );
    }

    /**
     * Method getBytes.
     * @return byte[]
     */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[8];

        int id = gID;
        bytes[0] = 8;
        bytes[1] = 0;
        bytes[2] = (byte)id;
        bytes[3] = 0;

        // Bytes 4–7 carry the full 32-bit mask, e.g. 0x11 gives 0x11, 0, 0, 0.
        int mask = seamlessMask;
        bytes[4] = (byte)(mask & 0x000000FF);
        bytes[5] = (byte)((mask >>> 8) & 0x000000FF);
        bytes[6] = (byte)((mask >>> 16) & 0x000000FF);
        bytes[7] = (byte)((mask >>> 24)  & 0x000000FF);

        return bytes;
    }

    /**
     * Method getID.
     * @return int
     */
    public int getID()
    {
        return gID;
    }

    /**
     * Method negotiate.
     * @param cap
     * @return Capability
     */
    public Capability negotiate(Capability cap)
    {
        if(cap instanceof SeamlessCap)
        {
            SeamlessCap other = (SeamlessCap) cap;
            // The local mask plays no part; local 0x11 and peer 0x03 give 0x03.
            return new SeamlessCap(other.seamlessMask);
        }
        else
            return null;
    }
    
    /**
     * Method size.
     * @return int
     */
    public int size()
    {
        return 8;
    }
}
