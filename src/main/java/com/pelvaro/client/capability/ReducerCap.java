/*
 * Represents reducer support under ID 2 as a 16-bit mask, in which bits 0x02, 0x04 and 0x08 mark
 * three versions. getReducersSpecific turns the mask into per-version flags at construction, and
 * getHighReducer picks the highest one present. negotiate intersects the two sides' masks, so the
 * result names only versions both support.
 */
package com.pelvaro.client.capability;

public class ReducerCap extends Capability
{
    public static final int MARK2_MASK = 0x02;
    public static final int V3_MASK = 0x04;
    public static final int V4_MASK = 0x08;
    
    private int reducersMask;
    private boolean mark2 = false;
    private boolean v3 = false;
    private boolean v4 = false;
    private boolean enabled = false;

    /**
     * Bits outside the three masks, such as 0x01, are ignored. enabled is true when at least one
     * version bit is set.
     */
    private void getReducersSpecific()
    {
        if((reducersMask & MARK2_MASK) != 0)
        {
            mark2 = true;
        }
        if((reducersMask & V3_MASK) != 0)
        {
            v3 = true;
        }
        if((reducersMask & V4_MASK) != 0)
        {
            v4 = true;
        }
        enabled = (mark2||v3||v4);
    }
    
    @Override
    public boolean equals(Capability other)
    {
        boolean ret = false;
        if (other instanceof ReducerCap)
        {
            ReducerCap cap = (ReducerCap)other;
            // Compares the derived flags, so masks that differ only in ignored bits are equal.
            ret = (cap.enabled==enabled && cap.mark2==mark2 && cap.v3==v3 && cap.v4==v4 && (cap.gID==gID));
        }
        return ret;

    }

    @Override
    public byte[] getBytes()
    {
        byte[] bytes = new byte[6];

        int offset = 0;
        bytes[offset++] = (byte)bytes.length;
        bytes[offset++] = 0;
        bytes[offset++] = (byte)gID;
        bytes[offset++] = 0;
        
        int bmap = reducersMask;
        
        // The low 16 bits of the mask go out little-endian.
        bytes[offset++] = (byte)bmap;
        bytes[offset++] = (byte)(bmap  >>> 8);            

        return bytes;
    }
    /**
     * Returns 4, 3 or 2 for the highest version set, or 0 for none. Mask 0x0A sets v4 and mark2
     * and yields 4.
     */
    public int getHighReducer()
    {
        int result = 0;
        if(enabled)
        {
            if(v4)
                result = 4;
            else if(v3)
                result = 3;
            else if(mark2)
                result = 2;
        }
        return result;
    }
    @Override
    public int getID()
    {
        return gID;
    }

    @Override
    public Capability negotiate(Capability other)
    {
        if (! (other instanceof ReducerCap))
            return null;

        ReducerCap newCap = (ReducerCap)other;
        // For example, 0x0E against a peer's 0x06 gives 0x06, so getHighReducer returns 3.
        return new ReducerCap(newCap.reducersMask & reducersMask);
    }

    /**
     * Builds a disabled instance with mask 0; it can only be called inside this class.
     */
    private ReducerCap()
    {
        super();
        gID = 2;
        reducersMask = 0;
        getReducersSpecific();
    }
    
    public ReducerCap(byte[] bytes, int offset)
    {
        super();
        gID = 2;
        reducersMask = readUInt2(bytes, offset+4);
        getReducersSpecific();
    }

    public ReducerCap(int reducersMask)
    {
        super();
        gID = 2;
        this.reducersMask = reducersMask;
        getReducersSpecific();
    }

    @Override
    public int size()
    {
        return 6;
    }

}
