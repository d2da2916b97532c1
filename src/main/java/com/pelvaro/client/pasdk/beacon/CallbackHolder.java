/*
 * Keeps one process-wide hub view callback in a static field. A later setCallback replaces the
 * earlier one, and getCallback returns null until a callback is set.
 */
package com.pelvaro.client.pasdk.beacon;

/**
 * Holds the shared hub view callback.
 */
public class CallbackHolder {
    private static HubView.HubViewCallback callback;

    public static HubView.HubViewCallback getCallback() {
        return callback;
    }

    public static void setCallback(HubView.HubViewCallback callback) {
        CallbackHolder.callback = callback;
    }
}
