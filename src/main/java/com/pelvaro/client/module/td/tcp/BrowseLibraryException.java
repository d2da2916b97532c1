/*
 * An IOException whose message text is looked up by key in the EngineStrings bundle on each call,
 * rather than stored.
 */
package com.pelvaro.client.module.td.tcp;

import com.pelvaro.hdx.client.EngineStrings;

import java.io.IOException;

public class BrowseLibraryException extends IOException {
    private final String messageKey;
    
    public BrowseLibraryException(String messageKey) {
        this.messageKey = messageKey;
    }

    @Override
    public String getMessage() {
        return EngineStrings.getBundle().getString(messageKey);
    }
    
    /**
     * Returns the same bundle lookup as getMessage.
     */
    public String getUserLocalizedMessage() {
        return getMessage();
    }
}
