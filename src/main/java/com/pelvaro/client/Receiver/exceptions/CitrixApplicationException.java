package com.pelvaro.client.Receiver.exceptions;

/**
 * Unchecked: thrown when the application instance or its context is asked for before onCreate has
 * set them, and built (not thrown) to carry an unexpected response to the logger.
 */
public class CitrixApplicationException extends RuntimeException {
    public CitrixApplicationException(String message) {
        super(message);
    }
}
