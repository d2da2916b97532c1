package com.pelvaro.client.hdxcast.ssl;

import java.io.IOException;

/**
 * Thrown when no SSL socket factory can be built for the hub connection.
 */
public class SSLFactoryException extends IOException
{
    public SSLFactoryException(String message)
    {
        super(message);
    }

    public SSLFactoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
