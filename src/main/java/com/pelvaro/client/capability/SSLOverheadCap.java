/*
 * Carries a single 16-bit SSL overhead value under ID 17 in a 6-byte record. Instances come from a
 * value or from parsing a received record, and negotiation settles on the larger of the two sides'
 * overheads.
 */
package com.pelvaro.client.capability;

public class SSLOverheadCap extends Capability
{

    private int sslOverhead;
    
    private static final int SIZE = 6; // CapabilityLength(2) > CapabilityID(2) > Data/SslOverhead(2)
    
    @Override
    public boolean equals(Capability other)
    {
        boolean ret = false;
        if (other instanceof SSLOverheadCap)
        {
            SSLOverheadCap cap = (SSLOverheadCap)other;
            // Instances are equal only when both the overhead and the ID match.
            ret = (cap.sslOverhead==sslOverhead && (cap.gID==gID));           
        }
        return ret;
    }

    @Override
    public byte[] getBytes()
    {
        byte[] bytes = new byte[SIZE];

        int offset = 0;
        bytes[offset++] = (byte)bytes.length;
        bytes[offset++] = 0;
        bytes[offset++] = (byte)gID;
        bytes[offset++] = 0;
        
        int bmap = sslOverhead;
        
        bytes[offset++] = (byte)(0xFF & bmap);
        // Values above 0xFFFF lose their high bits; 300 is written as 0x2C 0x01.
        bytes[offset++] = (byte)((0xFF00 & bmap) >>> 8);          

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
        if (! (other instanceof SSLOverheadCap))
        {
            return null;
        }

        SSLOverheadCap newCap = (SSLOverheadCap)other;
        // Takes the maximum: a local 20 against a peer's 37 gives 37, and equal values give that
        // same value.
        int maxOverhead = sslOverhead;
        if(newCap.sslOverhead > sslOverhead)
        {
            maxOverhead = newCap.sslOverhead;
        }
        return new SSLOverheadCap(maxOverhead);
    }
    
    public SSLOverheadCap(byte[] bytes, int offset)
    {
        super();
        gID = 17;
        // The value sits right after the 4-byte length and ID header.
        sslOverhead = readUInt2(bytes, offset+4);
    }

    public SSLOverheadCap(int sslOverHead)
    {
        super();
        gID = 17;
        this.sslOverhead = sslOverHead;
    }

    @Override
    public int size()
    {
        return SIZE;
    }
}
