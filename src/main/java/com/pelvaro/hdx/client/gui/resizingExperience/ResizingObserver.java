package com.pelvaro.hdx.client.gui.resizingExperience;

/**
 * Resizing Observer thru callback messages
 */
public interface ResizingObserver {

    /**
     * Called once resizing begins; later progress arrives as messages.
     */
    void onResizeStarted();

    void onResizeMessage(String msg);
}
