package com.pelvaro.client.util;

/**
 * Interface to listen to changes on the screen rectangles
 * @exclude
 */
public interface ScreenChangeListener {
    /**
     * Called when the screen rectangles change.
     */
    void screenRectangleChanged();
    /**
     * Called when the screen work area changes.
     */
    void screenWorkareaChanged();
}
