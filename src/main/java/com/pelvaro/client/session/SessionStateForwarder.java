/*
 * Records the newest session state and relays each event to registered listeners. Adding and
 * removing listeners is synchronized on the instance, while dispatch walks a snapshot copy outside
 * the lock, and the volatile state lets getState be read without locking.
 */
package com.pelvaro.client.session;

import java.util.Enumeration;
import java.util.Vector;

//utility class to forward a session event on to a set of listeners, whilst keeping track of the current state
public class SessionStateForwarder implements SessionStateListener
{
    /**
     * Reads -1 until the first event arrives.
     */
    private volatile int currentState = -1;
    private Vector listeners = new Vector();

    @Override
    public void changedState(SessionStateEvent evt) {
        currentState = evt.getNewState();

        Vector localListeners;
        synchronized(this) {
            // The snapshot lets listeners add or remove themselves mid-dispatch and keeps this
            // lock released while they run.
            localListeners = (Vector)listeners.clone();
        }

        for(Enumeration en = localListeners.elements();en.hasMoreElements();)
        {
            SessionStateListener l = (SessionStateListener)en.nextElement();
            l.changedState(evt);
        }
    }

    public synchronized void addSessionStateListener(SessionStateListener l)
    {
        if(l == null)
            throw new NullPointerException("SessionStateListener");

        // Duplicates are ignored, so a listener gets each event once.
        if(listeners.contains(l) == false) {
            listeners.addElement(l);
        }
    }

    public synchronized void removeSessionStateListener(SessionStateListener l)
    {
        listeners.removeElement(l);
    }

    public int getState() {
        return currentState;
    }
}
