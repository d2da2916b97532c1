package com.pelvaro.hdx.client.util;

/**
 * This class retains offset and data
 */

public final class OffsetData
{
    // Offset into data
    private int offset;
    // set of data
    private Object data;

    /**
     * Constructor to set offset and data into this class
     * @param o is offset
     * @param d is data
     */

    public OffsetData(int o, Object d)
    {
        // The data reference is kept as given, not copied, so later changes to the array show
        // through.
        data = d;
        offset = o;
    }
    /**
     * Returns offset for this data object
     * @return offset in data
     */
    public int getOffset()
    {
        // In PatchableOutputStream this is the stream position of the placeholder that gets
        // patched.
        return offset;
    }
    /**
     * Returns data for this object
     * @return data byte array
     */
    public Object getData()
    {
        return data;
    }
}
