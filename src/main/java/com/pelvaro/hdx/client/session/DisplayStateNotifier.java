package com.pelvaro.hdx.client.session;

import com.pelvaro.client.session.DisplayStateEvent;
import com.pelvaro.client.session.DisplayStateForwarder;
import com.pelvaro.client.session.DisplayStateListener;

/**
 * Hands display state events on to its listeners; an event that a listener vetoes is redundant.
 */
public class DisplayStateNotifier extends DisplayStateForwarder {

    public void addListener(DisplayStateListener listener) {
        addDisplayStateListener(listener);
    }

    public void removeListener(DisplayStateListener listener) {
        removeDisplayStateListener(listener);
    }

    public boolean isRedundant(DisplayStateEvent event) {
        return preDisplayChange(event);
    }

    public void dispatch(DisplayStateEvent event) {
        // The forwarder picks the listener method from the event's ID, whichever method receives it.
        displayOff(event);
    }
}
