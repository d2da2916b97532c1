package com.pelvaro.sdk.crypto.exception;

/** Thrown when a cryptographic operation of {@link com.pelvaro.sdk.crypto.api.CryptoAPI} fails. */
public class CryptoException extends Exception {

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
