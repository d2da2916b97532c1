package com.pelvaro.client.module.vd.thinwire;

/**
 * The host started the graphics channel with the first Thinwire version, which this client does not
 * decode; the session ends with it.
 */
public class UnsupportedTwVersion extends Exception
{
    public UnsupportedTwVersion()
    {
        super("Thinwire 1 is not supported");
    }
}
