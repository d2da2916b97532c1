/*
 * An IOException whose message is looked up by key in the engine string bundle on each getMessage
 * call; the underlying problem is kept in its own field rather than as the standard cause.
 */
package com.pelvaro.hdx.client.io.net.ip;

import com.pelvaro.hdx.client.EngineStrings;

import java.io.IOException;

public class SSLLibraryException extends IOException {
    private final String messageKey;
    private final Throwable originalProblem;

    public SSLLibraryException(String messageKey, Throwable originalProblem) {
        this.messageKey = messageKey;
        this.originalProblem = originalProblem;
    }

    @Override
    public String getMessage() {
        return EngineStrings.getBundle().getString(messageKey);
    }

    public String getUserLocalizedMessage() {
        return getMessage();
    }
}
