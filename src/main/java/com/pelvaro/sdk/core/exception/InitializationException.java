package com.pelvaro.sdk.core.exception;

/** Thrown when a part of the SDK (such as its logging) fails to initialize. */
public class InitializationException extends RuntimeException {

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
