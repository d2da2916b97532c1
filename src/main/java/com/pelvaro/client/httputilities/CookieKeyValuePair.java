/*
 * Serializable holder for a cookie's name and value, plus the raw Set-Cookie header text it came
 * from. Any field that no constructor or setter has filled stays null. The setter for the raw
 * header is setSetCookieHeaderString, and its getter is getSetCookieHeaderForCookie.
 */
package com.pelvaro.client.httputilities;

import java.io.Serializable;

public class CookieKeyValuePair implements Serializable
{
    /**
     * Fixed at 1, so serialized forms stay compatible only while the three fields keep their names
     * and types.
     */
    private static final long serialVersionUID = 1L;

    private String m_setCookieHeader;
    private String m_name;
    private String m_value;

    public CookieKeyValuePair(String name)
    {
        m_name = name;
    }


    public CookieKeyValuePair(String name, String value)
    {
        m_name = name;
        m_value = value;
    }

    public CookieKeyValuePair()
    {
    }

    public String getValue()
    {

        return m_value;
    }

    public String getName()
    {
        return m_name;
    }

    public String getSetCookieHeaderForCookie()
    {
        return m_setCookieHeader;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    public void setSetCookieHeaderString(String setCookieHeader)
    {
        m_setCookieHeader = setCookieHeader;
    }
}
