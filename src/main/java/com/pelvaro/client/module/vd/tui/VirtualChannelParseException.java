package com.pelvaro.client.module.vd.tui;

/**
 * A logon-UI packet whose sizes or element class do not fit its layout.
 */
public class VirtualChannelParseException extends Exception
{
    public VirtualChannelParseException(String message)
    {
        super(message);
    }
}
