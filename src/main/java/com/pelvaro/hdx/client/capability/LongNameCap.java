/*
 * A data-free flag capability with ID 9; parsing ignores the record bytes.
 */
package com.pelvaro.hdx.client.capability;

public class LongNameCap extends FlagCapability
{

    public LongNameCap()
    {
        super();
        gID = 9;
    }

    public LongNameCap(byte[] bytes, int offset)
    {
        this();
    }

}
