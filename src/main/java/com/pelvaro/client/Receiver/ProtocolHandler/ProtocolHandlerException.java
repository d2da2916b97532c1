package com.pelvaro.client.Receiver.ProtocolHandler;

/**
 * A protocol-handler URL, or the posting of its response, that cannot be handled.
 */
public class ProtocolHandlerException extends Exception {
    public ProtocolHandlerException(String message) {
        super(message);
    }
}
