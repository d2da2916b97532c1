package com.pelvaro.client.util;

/**
 * converts an internal object representation to a human readable string use by the UI.
 */
public interface UserLocalized {
    /**
     * Returns a message suitable for showing in the UI.
     */
    String getUserLocalizedMessage();
}
