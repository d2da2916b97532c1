/*
 * Receives session lifecycle events from start through readiness to close, along with text
 * messages, device connection state and numeric codes.
 */
package app.receiver;

import com.pelvaro.hdx.client.CapabilityRequest;

public interface SessionCallback {
    void onMessage(String message);
    void onConnectionChanged(boolean isDeviceConnected);
    void onSessionReady(CapabilityRequest forDialogs);
    void onStarted();

    void onCode(int swtLinkCallbackCode, String arg);

    void onClosed();
}
