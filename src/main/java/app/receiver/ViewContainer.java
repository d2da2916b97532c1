/*
 * Exposes a session renderer and a view group from one container.
 */
package app.receiver;

import android.view.ViewGroup;

import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;

public interface ViewContainer {
    MobileSessionCanvas.SessionRenderer getSessionState();
    ViewGroup getViewGroup();
}
