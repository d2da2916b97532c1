/*
 * A data-free flag capability with ID 12; the parsing constructor ignores its bytes and offset.
 */
package com.pelvaro.hdx.client.capability;

public class TW2DiskCacheFixedCap extends FlagCapability
{

    public TW2DiskCacheFixedCap()
    {
        super();
        gID = 12;
    }

    public TW2DiskCacheFixedCap(byte[] bytes, int offset)
    {
        this();
    }

}
