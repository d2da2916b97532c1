/*
 * Receives session state change events.
 */
package com.pelvaro.hdx.client.session;

public interface SessionStateListener {

    public void onSessionStateChanged(SessionStateEvent event);
}
