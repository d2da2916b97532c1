package com.pelvaro.hdx.client.capability;

/**
 * Flag-only capability 1: the client supports MTU discovery by the transport. The byte form is ignored, since
 * FlagCapability carries no data.
 */
public class MTUCap extends FlagCapability
{

    public MTUCap()
    {
        super();
        gID = 1;
    }

    public MTUCap(byte[] bytes, int offset)
    {
        this();
    }

}
