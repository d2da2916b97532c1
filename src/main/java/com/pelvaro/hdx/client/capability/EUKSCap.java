/*
 * Holds one EUKS capability as a version and a mode, built from an incoming byte block or from
 * explicit values, and writes it back in the same 8-byte layout. negotiate combines the local and
 * peer instances into a new one, and canDoEUKS reads the mode of whichever instance it is called
 * on.
 */
package com.pelvaro.hdx.client.capability;

public class EUKSCap extends Capability
{
    public static final int ENABLE_EUKS             = 1;
    public static final int DISABLE_EUKS            = 0;

    private static final int CAPABILITY_LENGTH      = 8;
    
    private int version                             = 1;
    private int mode                                = ENABLE_EUKS;
    
    /**
     * Method EUKSCap.
     */
    private EUKSCap()
    {
    }

    /**
     * Method EUKSCap.
     * @param data
     * @param offset
     */
    public EUKSCap(byte[] data, int offset)
    {
        // Reads the same offsets getBytes fills, 4 and 6; the length and id bytes are not read,
        // and the id is fixed at 20 below.
        version         = Capability.readUInt2(data, offset+4);
        mode            = Capability.readUInt2(data, offset+6);
        
        gID             = 20; // EUKS capability id
    }
    
    /**
     * Method EUKSCap.
     * @param version
     * @param mode
     */
    public EUKSCap(int version, int mode)
    {
        this.version     = version;
        this.mode     = mode;
        
        gID = 20;
    }

    /**
     * Method canDoEUKS.
     * @return boolean
     */
    public boolean canDoEUKS()
    {
        // Only mode 1 enables; 0 or any other value gives false.
        return (mode == ENABLE_EUKS);
    }
    /**
     * Method equals.
     * @param cap
     * @return boolean
     */
    public boolean equals(Capability cap)
    {
        // Compares the version and mode only, not the id.
        return (    (cap instanceof EUKSCap) &&
                        ((EUKSCap)cap).version == version &&
                        ((EUKSCap)cap).mode == mode);
    }

    
    /**
     * Method getBytes.
     * @return byte[]
     */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[CAPABILITY_LENGTH];
        
        int id = gID;
        // Byte 0 holds the length 8, byte 1 is zero and bytes 2–3 hold the id low byte first;
        // version and mode follow the same way, e.g. version 0x0102 gives bytes[4]=0x02,
        // bytes[5]=0x01.
        bytes[0] = (byte)CAPABILITY_LENGTH;
        bytes[1] = 0;
        bytes[2] = (byte)(id & 0x000000FF);
        bytes[3] = (byte)((id >>> 8) & 0x000000FF);
        
        int v = version;
        bytes[4] = (byte)(v & 0x000000FF);
        bytes[5] = (byte)((v >>> 8) & 0x000000FF);
        
        int m = mode;
        bytes[6] = (byte)(m & 0x000000FF);
        bytes[7] = (byte)((m >>> 8) & 0x000000FF);
        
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
        if(cap instanceof EUKSCap)
        {
            EUKSCap acap = (EUKSCap) cap;
            // The lower version wins, e.g. local 3 and peer 1 give 1; the mode is set to
            // ENABLE_EUKS whatever mode either side held.
            return new EUKSCap(Math.min(acap.version, version), ENABLE_EUKS);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Method size.
     * @return int
     */
    public int size()
    {
        return CAPABILITY_LENGTH;
    }
}
