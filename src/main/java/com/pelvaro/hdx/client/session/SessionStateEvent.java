/*
 * An EventObject carrying a session's new integer state and an optional throwable that explains
 * the change.
 */
package com.pelvaro.hdx.client.session;

import java.util.EventObject;

public final class SessionStateEvent extends EventObject {
    /**
     * This stays null when the event was built with the two-argument constructor.
     */
    private Throwable cause;
    private final int newState;

    public SessionStateEvent(Object source, int newState) {
        super(source);
        this.cause = null;
        this.newState = newState;
    }

    public SessionStateEvent(Object source, int newState, Throwable cause) {
        super(source);
        this.cause = null;
        this.newState = newState;
        this.cause = cause;
    }

    /**
     * Returns the throwable given at construction, or null if none was given.
     */
    public Throwable getCause() {
        return this.cause;
    }

    public int getNewState() {
        return this.newState;
    }
}
