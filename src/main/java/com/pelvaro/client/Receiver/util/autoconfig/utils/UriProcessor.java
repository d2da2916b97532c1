package com.pelvaro.client.Receiver.util.autoconfig.utils;

import java.util.function.UnaryOperator;

/**
 * Turns a user's store address into a full URL: scheme and port filled in, then encoded by the
 * given handler.
 */
public interface UriProcessor {
    String process(String url, String defaultScheme, int port, UnaryOperator<String> encodingHandler);
}
