/*
 * Declares the callbacks through which focus, key, pointer, wheel and trackball events reach an
 * input consumer, together with two wrappers around such a listener. InputEventLogger returns a
 * decorator that writes each call and its arguments to a log sink and then forwards it, or the
 * listener itself when no sink is given. ForwardingInputListener is an abstract base that passes
 * every callback to a delegate, so a subclass overrides only the events it intercepts. The three
 * mouse callbacks return a boolean, which both wrappers hand back from the inner listener
 * unchanged.
 */
package app.session.input;

import com.pelvaro.hdx.client.LogHelper;

public interface InputEventListener {
    void onWindowFocusChanged(boolean hasFocus);

    /**
     * keyUp2 and keyDown2 carry both the key code and the scan code, while keyPress2 carries only
     * the produced character.
     */
    void keyUp2(long timestamp, int deviceId, int keyCode, int scanCode, int character, int modifiers);

    void keyDown2(long timestamp, int deviceId, int keyCode, int scanCode, int character, int modifiers);

    void keyPress2(long timestamp, int deviceId, int character, int modifiers);

    /**
     * mouseDown2 and mouseUp2 take a device id and a button; mouseMove takes neither, only the
     * time and position.
     */
    boolean mouseDown2(long timestamp, int deviceId, float x, float y, int button);

    boolean mouseUp2(long timestamp, int deviceId, float x, float y, int button);

    boolean mouseMove(long timestamp, float x, float y);

    /**
     * mouseWheel and trackballMove share a signature whose last float is a wheel offset or
     * trackball velocity.
     */
    void mouseWheel(long timestamp, float x, float y, float delta);

    void trackballMove(long timestamp, float x, float y, float delta);

    class InputEventLogger {
        public static InputEventListener withLogging(InputEventListener listener, LogHelper.LogSink sink) {
            // A null sink returns the listener unwrapped, so no string building happens when
            // logging is off.
            return sink != null ? new InputEventListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    // Each log line is written before the call is forwarded, so the event is
                    // recorded even if the listener then throws.
                    sink.log("onWindowFocusChanged() hasWindowFocus " + hasFocus);
                    listener.onWindowFocusChanged(hasFocus);
                }

                @Override
                public void keyUp2(long eventTime, int deviceId, int keyCode, int scanCode, int unicodeChar, int metaState) {
                    // The labels drop the trailing 2 from the callback names and list the
                    // arguments in the order they were received.
                    sink.log("keyUp(" + eventTime + ", " + deviceId + ", " + keyCode + ", " + scanCode + ", " + unicodeChar + ", " + metaState + ")");
                    listener.keyUp2(eventTime, deviceId, keyCode, scanCode, unicodeChar, metaState);
                }

                @Override
                public void keyDown2(long eventTime, int deviceId, int keyCode, int scanCode, int unicodeChar, int metaState) {
                    sink.log("keyDown(" + eventTime + ", " + deviceId + ", " + keyCode + ", " + scanCode + ", " + unicodeChar + ", " + metaState + ")");
                    listener.keyDown2(eventTime, deviceId, keyCode, scanCode, unicodeChar, metaState);
                }

                @Override
                public void keyPress2(long eventTime, int deviceId, int unicodeChar, int metaState) {
                    // keyPress2 logs no key code or scan code because the callback carries none.
                    sink.log("keyPress(" + eventTime + ", " + deviceId + ", " + unicodeChar + ", " + metaState + ")");
                    listener.keyPress2(eventTime, deviceId, unicodeChar, metaState);
                }

                @Override
                public boolean mouseDown2(long eventTime, int deviceId, float x, float y, int pointer) {
                    sink.log("mouseDown(" + eventTime + ", " + deviceId + ", " + x + ", " + y + ", " + pointer + ")");
                    // The inner listener's boolean is returned as is, so the logging layer does
                    // not change how callers treat the event.
                    return listener.mouseDown2(eventTime, deviceId, x, y, pointer);
                }

                @Override
                public boolean mouseUp2(long eventTime, int deviceId, float x, float y, int pointer) {
                    sink.log("mouseUp(" + eventTime + ", " + deviceId + ", " + x + ", " + y + ", " + pointer + ")");
                    return listener.mouseUp2(eventTime, deviceId, x, y, pointer);
                }

                @Override
                public boolean mouseMove(long eventTime, float x, float y) {
                    // The label reads mouseMoved rather than the callback name.
                    sink.log("mouseMoved(" + eventTime + ", " + x + ", " + y + ")");
                    return listener.mouseMove(eventTime, x, y);
                }

                @Override
                public void mouseWheel(long eventTime, float x, float y, float yOffset) {
                    // mouseWheel and trackballMove log the last float under the label yOffset.
                    sink.log("mouseWheelMoved(" + eventTime + ", " + x + ", " + y + ", " + yOffset + ")");
                    listener.mouseWheel(eventTime, x, y, yOffset);
                }

                @Override
                public void trackballMove(long eventTime, float x, float y, float yOffset) {
                    sink.log("trackballMoved(" + eventTime + ", " + x + ", " + y + ", " + yOffset + ")");
                    listener.trackballMove(eventTime, x, y, yOffset);
                }
            } : listener;
        }
    }

    /**
     * Each callback goes straight to the delegate with its arguments unchanged; a subclass changes
     * behaviour only by overriding a method.
     */
    abstract class ForwardingInputListener implements InputEventListener {
        private final InputEventListener delegate;

        /**
         * The delegate is stored as given with no null check, so a null delegate fails on the
         * first forwarded call.
         */
        protected ForwardingInputListener(InputEventListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            delegate.onWindowFocusChanged(hasFocus);
        }

        @Override
        public void keyUp2(long eventTime, int deviceId, int keyCode, int scanCode, int unicodeChar, int metaState) {
            delegate.keyUp2(eventTime, deviceId, keyCode, scanCode, unicodeChar, metaState);
        }

        @Override
        public void keyDown2(long eventTime, int deviceId, int keyCode, int scanCode, int unicodeChar, int metaState) {
            delegate.keyDown2(eventTime, deviceId, keyCode, scanCode, unicodeChar, metaState);
        }

        @Override
        public void keyPress2(long eventTime, int deviceId, int unicodeChar, int metaState) {
            delegate.keyPress2(eventTime, deviceId, unicodeChar, metaState);
        }

        @Override
        public boolean mouseDown2(long eventTime, int deviceId, float x, float y, int button) {
            // The delegate's boolean results pass through unchanged, as in the logging wrapper.
            return delegate.mouseDown2(eventTime, deviceId, x, y, button);
        }

        @Override
        public boolean mouseUp2(long eventTime, int deviceId, float x, float y, int button) {
            return delegate.mouseUp2(eventTime, deviceId, x, y, button);
        }

        @Override
        public boolean mouseMove(long eventTime, float x, float y) {
            return delegate.mouseMove(eventTime, x, y);
        }

        @Override
        public void mouseWheel(long eventTime, float x, float y, float delta) {
            delegate.mouseWheel(eventTime, x, y, delta);
        }

        @Override
        public void trackballMove(long eventTime, float x, float y, float delta) {
            delegate.trackballMove(eventTime, x, y, delta);
        }
    }
}
