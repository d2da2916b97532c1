package com.pelvaro.client.Receiver.exceptions;

import com.pelvaro.auth.exceptions.SystemException;

/**
 * Checked exception for a store configuration that cannot be read from the saved stores; it is
 * passed as the original exception of an AMException.
 */
public class AMSystemException extends SystemException {
    public AMSystemException(String message) {
        super(message);
    }
}
