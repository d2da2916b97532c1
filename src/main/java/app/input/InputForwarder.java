/*
 * Routes a key event through a chain of forwarders built by subclasses through nextHandler. Each
 * forwarder tries the key and may pass it on to the next one. If it took the key, it installs
 * itself as the listener for later input and forwards each input callback to the listener the rest
 * of the chain returned, held in the delegate field.
 */
package app.input;

import android.view.KeyEvent;

import app.session.input.InputEventListener;

public abstract class InputForwarder implements InputEventListener {
    /**
     * Set only when dispatch consumes a key. The forwarding methods below call it without a check,
     * so a consuming dispatch must come before any of them runs.
     */
    private InputEventListener delegate;

    /**
     * Returns the listener for further input: null when isConsumed says so, the downstream result
     * when this forwarder did not take the key, or this forwarder wrapping that result when it
     * did. Example: A consumes the key, its next forwarder B does not and returns the incoming L,
     * so A stores L and returns A.
     */
    public final InputEventListener dispatch(KeyEvent event, InputEventListener subsequentHandlers) {
        boolean consumed = handleKey(event);
        if (isConsumed(consumed)) {
            return null;
        }
        InputForwarder nextHandler = nextHandler(consumed);
        if (nextHandler != null) {
            subsequentHandlers = nextHandler.dispatch(event, subsequentHandlers);
        }
        if (!consumed) {
            return subsequentHandlers;
        }
        delegate = subsequentHandlers;
        return this;
    }

    /**
     * The default never ends the chain early; a subclass overrides it to make dispatch return
     * null.
     */
    protected boolean isConsumed(boolean consumed) {
        return false;
    }

    protected abstract InputForwarder nextHandler(boolean consumed);

    protected abstract boolean handleKey(KeyEvent event);

    @Override
    public void mouseWheel(long timeStampMillis, float x, float y, float amount) {
        delegate.mouseWheel(timeStampMillis, x, y, amount);
    }

    @Override
    public boolean mouseDown2(long sessionId, int button, float x, float y, int timeStampMillis) {
        return delegate.mouseDown2(sessionId, button, x, y, timeStampMillis);
    }

    @Override
    public boolean mouseMove(long timeStampMillis, float x, float y) {
        return delegate.mouseMove(timeStampMillis, x, y);
    }

    @Override
    public boolean mouseUp2(long timeStampMillis, int button, float x, float y, int timeStampMillis1) {
        return delegate.mouseUp2(timeStampMillis, button, x, y, timeStampMillis1);
    }

    @Override
    public void keyPress2(long timeStampMillis, int keyFlags, int keyCode, int keyFlags1) {
        delegate.keyPress2(timeStampMillis, keyFlags, keyCode, keyFlags1);
    }

    @Override
    public void keyUp2(long timeStampMillis, int scanCode, int keyCode, int keySym, int modifiers, int controlKeysUnicodeIndicator) {
        delegate.keyUp2(timeStampMillis, scanCode, keyCode, keySym, modifiers, controlKeysUnicodeIndicator);
    }

    @Override
    public void keyDown2(long timeStampMillis, int scanCode, int keyCode, int keySym, int modifiers, int controlKeysUnicodeIndicator) {
        delegate.keyDown2(timeStampMillis, scanCode, keyCode, keySym, modifiers, controlKeysUnicodeIndicator);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        delegate.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void trackballMove(long timeStampMillis, float x, float y, float deltaY) {
        delegate.trackballMove(timeStampMillis, x, y, deltaY);
    }
}
