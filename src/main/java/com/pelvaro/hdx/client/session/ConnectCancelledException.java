package com.pelvaro.hdx.client.session;

/**
 * Signals that the connect was cancelled while the stack was being built.
 */
public class ConnectCancelledException extends Exception {
}
