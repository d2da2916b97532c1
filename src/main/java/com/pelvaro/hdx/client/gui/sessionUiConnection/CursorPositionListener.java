/*
 * Extends the cursor listener with a callback taking x and y coordinates.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

public interface CursorPositionListener extends SessionUi.CursorListener {
    public void onCursorPosition(int x, int y);
}
