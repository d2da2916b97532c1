/*
 * Wraps a bit mask of supported reducers and decodes bits 2, 4 and 8 into flags in each
 * constructor through getReducersSpecific. negotiate ANDs the two masks into a new instance, whose
 * getHighReducer reports the best common reducer level. getBytes writes the raw mask back in a
 * 6-byte block.
 */
package com.pelvaro.hdx.client.capability;

/**
 * Reducer capability
 */
public class ReducerCap extends Capability
{
    public static final int MARK2_MASK = 2; //Mark2 reducer
    public static final int V3_MASK = 4;
    public static final int V4_MASK = 8;
    
    private boolean mark2 = false;
    private boolean    v3 = false;
    private boolean    v4 = false;
    private boolean   enabled = false;
    

    /**
     * Raw value from the block or the caller; bits other than 2, 4 and 8 are kept and written back
     * by getBytes but set no flag.
     */
    private int reducersMask;

    /**
     * Private constructor
     */
    private ReducerCap()
    {
        gID = 2; // reducer capability id
        reducersMask = 0;
        
        getReducersSpecific();
    }
    
    /**
     * Constructor
     * @param data
     * @param offset
     */
    public ReducerCap(byte[] data, int offset)
    {
        gID = 2;
        
        reducersMask = Capability.readUInt2(data,offset+4);
        
        getReducersSpecific();
    }
    
    /**
     * Method ReducerCap
     * @param mask
     */
    public ReducerCap(int mask)
    {
        gID = 2;
        reducersMask = mask;
        
        getReducersSpecific();
    }

    /**
     * Method getReducersSpecific
     */
    private void getReducersSpecific()
    {
        // Flags are only ever set to true here, so this relies on running once on fresh fields, as
        // each constructor does.
        if((reducersMask & MARK2_MASK) != 0) mark2 = true;
        if((reducersMask & V3_MASK) != 0) v3 = true;
        if((reducersMask & V4_MASK) != 0) v4 = true;
        
        // True when at least one known reducer bit is set; mask 0x01 leaves it false.
        enabled = (mark2 || v3 || v4);
    }
    
    /**
     * Method equals.
     * @param cap
     * @return boolean
     */
    public boolean equals(Capability cap)
    {
        // Compares decoded flags rather than the raw mask, so masks that differ only in unknown
        // bits, such as 0x02 and 0x03, are equal.
        return (
                (cap instanceof ReducerCap) &&
                ((ReducerCap)cap).enabled == enabled &&
                ((ReducerCap)cap).mark2 == mark2 &&
                ((ReducerCap)cap).v3 == v3 &&
                ((ReducerCap)cap).v4 == v4 && 
                ((ReducerCap)cap).gID == gID
               );
    }
    
    
    /**
     * Method getBytes.
     * @return byte[]
     */
    public byte[] getBytes()
    {
        byte[] bytes = new byte[6];

        int id = gID;
        
        bytes[0] = 6;
        bytes[1] = 0;
        bytes[2] = (byte)id;
        bytes[3] = 0;

        int mask = reducersMask;
        
        bytes[4] = (byte)(mask&0x000000FF);
        bytes[5] = (byte)((mask >>> 8) & 0x000000FF);

        return bytes;
    }
    
    /**
     * Method getHighReducer.
     * @return int
     */
    public int getHighReducer()
    {
        int reducer = 0;
        
        if( enabled )
        {
            // v3 and v4 both map to level 3; mark2 alone gives 2, and no known bit leaves 0.
            if( v4 || v3 )
                reducer = 3;
            else if( mark2 )
                reducer = 2;
        }
        
        return reducer;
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
        if(cap instanceof ReducerCap)
        {
            ReducerCap other = (ReducerCap) cap;
            
            // Example: 0x0E & 0x06 = 0x06, which sets mark2 and v3, so getHighReducer on the
            // result returns 3.
            return new ReducerCap(reducersMask & other.reducersMask );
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
        return 6;
    }
}
