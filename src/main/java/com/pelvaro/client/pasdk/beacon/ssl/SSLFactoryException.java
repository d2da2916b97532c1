package com.pelvaro.client.pasdk.beacon.ssl;

/**
 * Thrown when the TLS socket factory for a hub connection cannot be set up.
 */
public class SSLFactoryException extends Exception {
    public SSLFactoryException(String message) {
        super(message);
    }

    public SSLFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
