/*
 * Relays each session state event to its registered listeners and remembers the last state it saw.
 * Listeners are added and removed under the object lock, and dispatch iterates over a copy taken
 * under that lock.
 */
package com.pelvaro.hdx.client.session;

import java.util.Enumeration;
import java.util.Vector;

public class SessionStateNotifier implements SessionStateListener {
    /**
     * Holds -1 until the first event arrives. It is volatile, so getState sees updates without
     * taking the lock.
     */
    private volatile int state = -1;
    private Vector listeners = new Vector();

    @Override
    public void onSessionStateChanged(SessionStateEvent e) {
        // The state is recorded before any listener runs, so a listener calling getState already
        // sees the new value.
        this.state = e.getNewState();
        Vector listenersClone;
        synchronized (this) {
            // Listeners are called outside the lock on a snapshot. This lets a listener add or
            // remove listeners during dispatch without disturbing the iteration, and such a change
            // takes effect from the next event.
            listenersClone = (Vector) this.listeners.clone();
        }
        Enumeration listenerElements = listenersClone.elements();
        while (listenerElements.hasMoreElements()) {
            ((SessionStateListener) listenerElements.nextElement()).onSessionStateChanged(e);
        }
    }

    /**
     * A null listener throws NullPointerException, and adding the same listener twice has no
     * effect.
     */
    public synchronized void addListener(SessionStateListener listener) {
        if (listener == null) {
            throw new NullPointerException("SessionStateListener");
        } else if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    public int getState() {
        return this.state;
    }

    public synchronized void removeListener(SessionStateListener listener) {
        this.listeners.removeElement(listener);
    }
}
