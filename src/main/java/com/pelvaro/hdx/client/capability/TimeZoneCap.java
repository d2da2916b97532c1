package com.pelvaro.hdx.client.capability;

/**
 * Flag-only capability 8: the client supports time zone information. The byte form is ignored, since
 * FlagCapability carries no data.
 */
public class TimeZoneCap extends FlagCapability
{

    public TimeZoneCap()
    {
        super();
        gID = 8;
    }

    public TimeZoneCap(byte[] bytes, int offset)
    {
        this();
    }

}
