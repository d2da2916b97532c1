package com.pelvaro.client.session;

import java.util.EventObject;

/**
 * Triggered when session connection state has changed.
 */
public final class SessionStateEvent extends EventObject {
    /**
     * The state code is kept as given; this class does not check its range.
     */
    private final int newState;

    public SessionStateEvent(Object source, int newState) {
        super(source);
        this.newState = newState;
    }

    /**
     * @return new state value
     */
    public int getNewState() {
        return newState;
    }
}
