/*
 * Holds the UI canvas, diagnostic logger and callbacks for one session, along with the current
 * activity's visibility and a weak reference to it.
 */
package com.pelvaro.hdx.client.session;

import android.app.Activity;

import app.receiver.DiagnosticLogger;
import app.receiver.SessionCallback;

import com.pelvaro.hdx.client.gui.sessionUiConnection.MobileSessionCanvas;

import java.lang.ref.WeakReference;

public final class SessionContext {
    public final DiagnosticLogger channel;
    public final MobileSessionCanvas uiConnection;
    private final SessionCallback callbacks;
    private volatile boolean activityVisible;
    /**
     * The weak reference lets the activity be garbage collected while this context still lives. It
     * starts out holding null rather than being null, so reading it never needs a null check on
     * the reference itself.
     */
    private volatile WeakReference<Activity> activity = new WeakReference<>(null);

    public SessionContext(MobileSessionCanvas uiConnection, DiagnosticLogger channel, SessionCallback callbacks) {
        this.uiConnection = uiConnection;
        this.channel = channel;
        this.callbacks = callbacks;
    }

    public SessionCallback getCallbacks() {
        return this.callbacks;
    }

    public void setActivityVisible(boolean visible) {
        this.activityVisible = visible;
    }

    /**
     * Each call replaces the reference, so only the most recently attached activity is remembered.
     */
    public void attachActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }
}
