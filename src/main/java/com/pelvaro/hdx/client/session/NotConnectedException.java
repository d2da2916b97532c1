package com.pelvaro.hdx.client.session;

/**
 * Signals that an operation needs a session stack and there is none.
 */
public class NotConnectedException extends com.pelvaro.client.session.NotConnectedException {

    public NotConnectedException(String message) {
        super(message);
    }
}
