package com.pelvaro.hdx.client.capability;

/**
 * Flag-only capability 41: the client supports the NSAP channel. The byte form is ignored, since
 * FlagCapability carries no data.
 */
public class NSAPCapability extends FlagCapability
{

    public NSAPCapability()
    {
        super();
        gID = 41;
    }

    public NSAPCapability(byte[] bytes, int offset)
    {
        this();
    }

}
