/*
 * Declares setting a KeyEventSource listener and dispatching a KeyEvent.
 */
package app.input;

import app.keyevents.KeyEventSource;

import android.view.KeyEvent;

public interface KeyDispatcher {
    void setListener(KeyEventSource listener);
    void dispatchKeyEvent(KeyEvent event);
}
