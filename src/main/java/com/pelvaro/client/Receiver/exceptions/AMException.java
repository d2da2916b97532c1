/*
 * Pairs an exception with an ErrorType, so callers can branch on the category and still reach the
 * underlying failure. Both constructors store the same exception as the cause and in a separate
 * field.
 */
package com.pelvaro.client.Receiver.exceptions;

import com.pelvaro.client.Receiver.config.ErrorType;

public class AMException extends Exception {
    private final ErrorType type;
    private final Exception mOriginalException;
    
    public AMException(ErrorType type, Exception originalException) {
        // With no message given, Throwable takes its message from cause.toString(), or null when
        // the cause is null.
        super(originalException);
        this.type = type;
        mOriginalException = originalException;
    }
    
    public AMException(ErrorType type, String errorMessage, Exception originalException) {
        super(errorMessage, originalException);
        this.type = type;
        mOriginalException = originalException;
    }
    
    public Exception getOriginalException() {
        return mOriginalException;
    }

    public ErrorType getType() {
        return type;
    }
}
