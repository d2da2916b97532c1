package com.pelvaro.client.Receiver.exceptions;

/**
 * An HTTP client could not be created (its SSL setup failed); unchecked, since callers that build
 * clients behind interfaces without throws clauses let it pass.
 */
public class HttpClientException extends RuntimeException {

    public HttpClientException(String message) {
        super(message);
    }
}
