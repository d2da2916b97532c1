package com.pelvaro.hdx.client.capability;

/**
 * Flag-only capability 48: the client supports single sign-on credentials. The byte form is ignored, since
 * FlagCapability carries no data.
 */
public class SELVEVIOCapability extends FlagCapability
{

    public SELVEVIOCapability()
    {
        super();
        gID = 48;
    }

    public SELVEVIOCapability(byte[] bytes, int offset)
    {
        this();
    }

}
