package app.receiver;

import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;

/**
 * Adds show, hide and update notices to a session renderer.
 */
public interface SessionView extends MobileSessionCanvas.SessionRenderer {
    void onSessionShown();
    void onSessionHidden();
    void onSessionUpdated();

    /**
     * Request that this view be laid out again.
     */
    void requestLayout();
}
