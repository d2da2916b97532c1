package com.pelvaro.client.session;

public interface SessionStateListener {

    /**
     * Called when the state of the session changes.
     */
    public void changedState(SessionStateEvent evt);
}
