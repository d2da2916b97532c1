package com.pelvaro.client.Receiver.contracts;

/**
 * Saves the app logs into the given folder; the result comes back through the view's
 * FileSelectionListener.
 */
public interface FileStorage {
    void saveLogs(String path);
}
