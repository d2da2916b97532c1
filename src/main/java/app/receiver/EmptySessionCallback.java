/*
 * Implements every SessionCallback method with an empty body, for callers that must supply a
 * callback but want to ignore all session messages, connection changes, codes and close events.
 */
package app.receiver;

import com.pelvaro.hdx.client.CapabilityRequest;

public final class EmptySessionCallback implements SessionCallback {
    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onConnectionChanged(boolean isDeviceConnected) {
    }

    @Override
    public void onSessionReady(CapabilityRequest forDialogs) {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onCode(int code, String message) {
    }

    @Override
    public void onClosed() {
    }
}
