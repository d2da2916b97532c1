package com.pelvaro.hdx.client.capability;

/**
 * A class which advertises the overhead incurred due to SSL/TLS encryption.
 */
public class SSLOverheadCap extends Capability
{
    /**
     * Six bytes: a 4-byte header plus a 16-bit overhead, so overhead values above 65535 are
     * truncated.
     */
    private static final int SIZE   = 6;
    
    private int sslOverhead;
    
    /**
     * Constructor
     * @param data
     * @param offset
     */
    public SSLOverheadCap(byte[] data, int offset)
    {
        gID          = 17; // TLS overhead capability id
        // The overhead is read from offset+4, after length and id.
        sslOverhead  = Capability.readUInt2(data,offset+4);
    }
    
    /**
     * Method SSLOverheadCap
     * @param overhead
     */
    public SSLOverheadCap(int overhead)
    {
        gID          = 17;
        sslOverhead  = overhead;
    }
    
    /**
     * Method equals.
     * @param cap
     * @return boolean
     */
    public boolean equals(Capability cap)
    {
        // Equal only when both the overhead and the id match.
        return (
                (cap instanceof SSLOverheadCap) &&
                ((SSLOverheadCap)cap).sslOverhead == sslOverhead && 
                ((SSLOverheadCap)cap).gID == gID 
            );
    }

    /**
     * Method getBytes.
     * @return byte[]
     */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[SIZE];

        int id = gID;
        bytes[0] = SIZE;
        bytes[1] = 0;
        bytes[2] = (byte)id;
        bytes[3] = 0;

        int mask = sslOverhead;
        bytes[4] = (byte)(mask&0x000000FF);
        bytes[5] = (byte)((mask >>> 8) & 0x000000FF);
        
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
        if(cap instanceof SSLOverheadCap)
        {
            SSLOverheadCap other = (SSLOverheadCap)cap;
            // The larger overhead wins, so both sides reserve enough room. For example, 25 and 37
            // give 37.
            int overhead = other.sslOverhead > sslOverhead ? other.sslOverhead : sslOverhead;
            
            return new SSLOverheadCap(overhead);
        }
        else
        {
            // A non-matching type yields null.
            return null;
        }
    }

    /**
     * Method size.
     * @return int
     */
    public int size()
    {
        return SIZE;
    }

}
