package com.pelvaro.client.Receiver.exceptions;

/**
 * Checked exception for a certificate store that cannot save, load or delete a certificate.
 */
public class CertStorageException extends Exception {
    public CertStorageException(String message) {
        super(message);
    }

    public CertStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
