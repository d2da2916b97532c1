package com.pelvaro.hdx.client.capability;

/**
 * Flag-only capability 28: the client supports the extended terminate types. The byte form is ignored, since
 * FlagCapability carries no data.
 */
public class ExtendedTerminateCap extends FlagCapability
{

    public ExtendedTerminateCap()
    {
        super();
        gID = 28;
    }

    public ExtendedTerminateCap(byte[] bytes, int offset)
    {
        this();
    }

}
