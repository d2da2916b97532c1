package com.pelvaro.client.module.wd;

/**
 * A winstation driver packet queued for sending (not bound to a virtual channel).
 */
public class ICAWriteItem extends WriteItem
{
    public ICAWriteItem(byte[] buffer, int offset, int length)
    {
        super(buffer, offset, length);
    }
}
