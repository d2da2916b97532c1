/*
 * Carries the error string reported with a server 500 response.
 */
package com.pelvaro.client.pnagent.networking;

/**
 * Thrown when the server responds with 500
 */
public class PNAgent500Exception extends Exception
{
    private static final long serialVersionUID = 1L;    
    private String m_error;

    public PNAgent500Exception(String errorString)
    {
        // A null string becomes the fallback code CharlotteErrorOther, so getError never returns
        // null.
        if ( errorString != null)
            m_error = errorString;
        else 
            m_error = "CharlotteErrorOther";
    }
    
    public String getError()
    {
        return m_error;
    }
}
