/*
 * Defines the input callbacks a session view receives: key callbacks inherited from
 * KeyEvent.Callback, plus motion, trackball, focus and connection setup. A nested helper can wrap
 * any implementation in a logging decorator. The decorator formats each incoming event into a
 * one-line description, logs it, calls the wrapped listener, then logs the boolean it returned, so
 * each logged pair brackets one real call. Key and motion descriptions share one shape: the
 * callback name, an opening parenthesis, the event fields, optional extras, then a closing
 * parenthesis.
 */
package app.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

import app.input2.BaseSessionConnection;

import com.pelvaro.hdx.client.LogHelper;

import java.util.Arrays;

public interface InputListener extends KeyEvent.Callback {

    /// An empty MotionEvent.
    MotionEvent EMPTY_MOTION_EVENT = MotionEvent.obtain(0, 0, 0, 0f, 0f, 0);

    /** Sets the input connection for this listener */
    void setInputConnection2(BaseSessionConnection surfaceView);

    /**
     * Receives non-touch motion such as scrolling; the logging wrapper adds the horizontal and
     * vertical scroll axis values when the action is a scroll.
     */
    boolean onGenericMotionEvent(MotionEvent eventSource);

    boolean onTouchEvent(MotionEvent event);
    boolean onTrackballEvent(MotionEvent event);

    /** Called when the window focus changes */
    void onWindowFocusChanged(boolean hasWindowFocus);

    /**
     * Static formatting helpers plus the logging decorator factory; nothing here holds state.
     */
    class InputLogger {

        /**
         * Utility method to get useful information from all the key events.
         *
         * @param callback Name of the {@link KeyEvent.Callback} that received this.
         * @param keyCode {@link KeyEvent#getKeyCode()}
         * @param event The {@link KeyEvent} to describe.
         */
        static String describeKeyEvent(String callback, int keyCode, KeyEvent event, String[] extras) {
            return buildKeyDescription(callback, keyCode, event, extras);
        }

        /**
         * Motion counterpart of describeKeyEvent: the callback name, the event's own toString,
         * then the extras.
         */
        static String describeMotionEvent(String callback, MotionEvent event, String[] extras) {
            return buildMotionDescription(callback, event, extras);
        }

        /**
         * Appends each extra as ", extra" and closes the parenthesis opened by the caller. With no
         * extras only ")" is added, so both descriptions always end balanced.
         */
        private static StringBuilder appendExtras(StringBuilder builder, String... extras) {
            for (String extra : extras) {
                builder.append(", ").append(extra);
            }
            return builder.append(")");
        }

        /**
         * Three readings of the character for the same key: with the event's current meta state,
         * with meta state 0 and with meta state 1, so a log shows how modifiers change the result.
         */
        private static int[] unicodeChars(KeyEvent event) {
            return new int [] {event.getUnicodeChar(), event.getUnicodeChar(0), event.getUnicodeChar(1)};
        }

        /**
         * Builds, for example, onKeyDown(keyCode, <event toString>, characters="", unicodeChar=[a,
         * b, c]) for one key; the closing parenthesis comes from appendExtras.
         */
        private static String buildKeyDescription(
                String callback,
                int keyCode,
                KeyEvent event,
                String... extras)
        {
            // A null result is printed as an empty quoted string rather than the word null.
            String chars = event.getCharacters();
            final StringBuilder keyEventDescription = new StringBuilder(callback)
                    .append("(")
                    .append(keyCode)
                    .append(", ")
                    .append(event.toString())
                    .append(", characters=\"")
                    .append(chars == null ? "" : chars)
                    .append("\"")
                    .append(", unicodeChar=")
                    .append(Arrays.toString(unicodeChars(event)));
            return appendExtras(keyEventDescription, extras).toString();
        }

        private static String buildMotionDescription(
                String callback,
                MotionEvent event,
                String... extras)
        {
            final StringBuilder keyEventDescription = new StringBuilder(callback)
                    .append("(")
                    .append(event.toString());
            return appendExtras(keyEventDescription, extras).toString();
        }

        /**
         * Returns target itself when logger is null, so callers can pass a possibly absent sink at
         * no wrapping cost. Otherwise it returns an anonymous InputListener that forwards every
         * call to target.
         */
        public static InputListener wrapWithLogging(InputListener target, LogHelper.LogSink logger) {
            if (logger == null) {
                return target;
            }
            return new InputListener() {
                @Override
                public boolean onGenericMotionEvent(MotionEvent eventSource) {
                    // Only scroll actions carry the two scroll axis values as extras; other
                    // actions are logged with none.
                    if (eventSource.getAction() != MotionEvent.ACTION_SCROLL) {
                        logger.log(describeMotionEvent("onGenericMotionEvent", eventSource, new String[0]));
                    } else {
                        logger.log(describeMotionEvent("onGenericMotionEvent", eventSource, new String[]{
                            "axis_hscroll=" + eventSource.getAxisValue(MotionEvent.AXIS_HSCROLL),
                            "axis_vscroll=" + eventSource.getAxisValue(MotionEvent.AXIS_VSCROLL)
                        }));
                    }
                    // The result is logged after the call, so the log shows whether the target
                    // handled the event.
                    boolean returnValue = target.onGenericMotionEvent(eventSource);
                    logger.log("onGenericMotionEvent() returned " + returnValue);
                    return returnValue;
                }

                @Override
                public void setInputConnection2(BaseSessionConnection surfaceView) {
                    // Void callbacks log only after delegating, with no event description
                    // beforehand.
                    target.setInputConnection2(surfaceView);
                    logger.log("setInputConnection() returned");
                }

                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    logger.log(describeKeyEvent("onKeyDown", keyCode, event, new String[0]));
                    boolean returnValue = target.onKeyDown(keyCode, event);
                    logger.log("onKeyDown() returned " + returnValue);
                    return returnValue;
                }

                @Override
                public boolean onKeyLongPress(int keyCode, KeyEvent event) {
                    logger.log(describeKeyEvent("onKeyLongPress", keyCode, event, new String[0]));
                    boolean returnValue = target.onKeyLongPress(keyCode, event);
                    logger.log("onKeyLongPress() returned " + returnValue);
                    return returnValue;
                }

                @Override
                public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
                    // The repeat count is the only extra, shown as count=N.
                    logger.log(describeKeyEvent("onKeyMultiple", keyCode, event, new String[]{"count=" + repeatCount}));
                    boolean returnValue = target.onKeyMultiple(keyCode, repeatCount, event);
                    logger.log("onKeyMultiple() returned " + returnValue);
                    return returnValue;
                }

                @Override
                public boolean onKeyUp(int keyCode, KeyEvent event) {
                    logger.log(describeKeyEvent("onKeyUp", keyCode, event, new String[0]));
                    boolean returnValue = target.onKeyUp(keyCode, event);
                    logger.log("onKeyUp() returned " + returnValue);
                    return returnValue;
                }

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    logger.log(describeMotionEvent("onTouchEvent", event, new String[0]));
                    boolean returnValue = target.onTouchEvent(event);
                    logger.log("onTouchEvent() returned " + returnValue);
                    return returnValue;
                }

                @Override
                public boolean onTrackballEvent(MotionEvent event) {
                    logger.log(describeMotionEvent("onTrackballEvent", event, new String[0]));
                    final boolean returnValue = target.onTrackballEvent(event);
                    logger.log("onTrackballEvent() returned " + returnValue);
                    return returnValue;
                }

                @Override
                public void onWindowFocusChanged(boolean hasWindowFocus) {
                    // Logged after delegating, with the focus flag in place of a return value.
                    target.onWindowFocusChanged(hasWindowFocus);
                    logger.log("onWindowFocusChanged() hasWindowFocus " + hasWindowFocus);
                }
            };
        }
    }
}
