package com.pelvaro.sdk.appcore.exception;

/**
 * Failure of a MAM SDK call; handed to the caller in MamSdkResults or thrown.
 */
public class MamSdkException extends RuntimeException {
    public MamSdkException(String message) {
        super(message);
    }

    public MamSdkException(Throwable cause) {
        super(cause);
    }
}
