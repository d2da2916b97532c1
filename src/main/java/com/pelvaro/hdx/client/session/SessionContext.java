package com.pelvaro.hdx.client.session;

import app.receiver.DiagnosticLogger;
import app.receiver.SessionCallback;

import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;

/**
 * Bundles the canvas, the diagnostic channel and the callbacks handed to a session launch.
 */
public final class SessionContext {
    public final DiagnosticLogger channel;
    public final MobileSessionCanvas uiConnection;
    private final SessionCallback callbacks;

    public SessionContext(MobileSessionCanvas uiConnection, DiagnosticLogger channel, SessionCallback callbacks) {
        this.uiConnection = uiConnection;
        this.channel = channel;
        this.callbacks = callbacks;
    }

    public SessionCallback getCallbacks() {
        return this.callbacks;
    }
}
