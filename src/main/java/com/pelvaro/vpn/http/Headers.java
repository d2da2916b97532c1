package com.pelvaro.vpn.http;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The headers of a response, looked up by name without regard to case.
 */
public class Headers
{
    private final Map<String, String> mHeaders = new HashMap<String, String>();

    void setHeader(String name, String value)
    {
        mHeaders.put(name.toLowerCase(Locale.ROOT), value);
    }

    public String getHeader(String name)
    {
        return mHeaders.get(name.toLowerCase(Locale.ROOT));
    }

    public String getTunnelType()
    {
        return getHeader("TunnelType");
    }

    public String getCSIP()
    {
        return getHeader("CSIP");
    }
}
