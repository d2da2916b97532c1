package com.pelvaro.client.Receiver.exceptions;

/**
 * Checked exception for a store document (XML or JSON) that cannot be read or parsed; the
 * parser's own exception, if any, is the cause.
 */
public class ParserException extends Exception {
    public ParserException(String message) {
        super(message);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
