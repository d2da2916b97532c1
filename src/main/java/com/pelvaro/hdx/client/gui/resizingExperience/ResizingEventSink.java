package com.pelvaro.hdx.client.gui.resizingExperience;

/**
 * Event Callback for resizing
 */
public interface ResizingEventSink {

    /**
     * Receives resize events as strings; onFinished marks the end.
     */
    void onEvent(String resizeEvent);

    void onFinished();
}
