/*
 * Contract for the resizing controller: it holds a size listener and a resizing type, toggles
 * resizing, applies named flags and reports resize state.
 */
package com.pelvaro.hdx.client.gui.resizingExperience;

import app.geometry.Size;

/**
 * The controller to manage the resizing experience
 */
public interface ResizingController {

    void setListener(Size listener);

    Size getListener();

    void setResizeEnabled(boolean flag);

    void applyFlag(String input, boolean flag);

    void setResizingType(ResizingType type);

    ResizingType getResizingType();

    boolean isActive();

    boolean isResizing();

    boolean canResize(int width, int height);
}
