package com.pelvaro.sdk.auth.exception;

/**
 * Thrown by AuthSDK when a token cannot be obtained; the cause carries the underlying failure.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
