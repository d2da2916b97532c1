/*
 * Declares the touch, generic motion and trackball callbacks that, with the key callbacks
 * inherited from KeyEvent.Callback, receive Android input events, and provides a logging decorator
 * for them. Impl.wrapWithLogging returns a mapper that logs each call with its event, delegates to
 * the wrapped mapper, then logs the boolean it returned; the private helpers build the logged
 * text. A shared dummy ACTION_DOWN event is offered for callers that would otherwise pass null.
 */
package com.pelvaro.client.gui;

import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.pelvaro.client.LogHelper;

import java.util.Arrays;

/**
 * Abstraction used for mapping input events from the Android event APIs.
 */
public interface IEventMapper extends KeyEvent.Callback {

    boolean onTouchEvent(@NonNull MotionEvent event);

    boolean onGenericMotionEvent(@NonNull MotionEvent event);

    boolean onTrackballEvent(@NonNull MotionEvent event);

    /**
     * A helper singleton instance of an event that can be passed to process methods instead of null to avoid
     * the need to test the events for null everywhere.
     */
    public static final MotionEvent s_nullEvent =
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0);

    /**
     * Holds only static helpers; the string builders are private and serve wrapWithLogging.
     */
    public static class Impl {

        /**
         * Returns the unicode characters of a KeyEvent for the default, no and shift meta states.
         */
        private static int[] getUnicodeChar(KeyEvent event) {

            // Index 0 uses the event's own meta state, index 1 no meta state and index 2 the value
            // 1, which is KeyEvent.META_SHIFT_ON, so the log shows the plain and shifted
            // characters side by side.
            int[] unicodeChars = new int[] {
                event.getUnicodeChar(),
                event.getUnicodeChar(0),
                event.getUnicodeChar(1)
            };

            return unicodeChars;
        }


        private static String keyEventAsString(final String methodName, final int keyCode, final KeyEvent event, final String... items) {

            // getCharacters may return null, and appending a null String would log the word null,
            // so null is written as an empty string.
            final String characters = event.getCharacters();
            // For onKeyMultiple with a repeat count of 3 the text takes the form
            // onKeyMultiple(code, event text, characters="...", unicodeChar=[x, y, z], count=3),
            // the closing parenthesis being added by extendedEventString.
            final StringBuilder builder = new StringBuilder(methodName).append("(").append(keyCode)
                .append(", ").append(event.toString()).append(", characters=\"")
                .append(characters != null ? characters : "")
                .append("\"").append(", unicodeChar=")
                .append(Arrays.toString(getUnicodeChar(event)));
            return extendedEventString(builder, items).toString();
        }

        private static String motionEventAsString(final String methodName, final MotionEvent event, final String... items) {
            return extendedEventString(new StringBuilder(methodName).append("(").append(event.toString()), items).toString();
        }

        private static StringBuilder extendedEventString(StringBuilder builder, final String... items) {

            // Each extra item gets its own comma separator; with no items only the closing
            // parenthesis is added, giving onTouchEvent(event text).
            for (final String item : items) {
                builder.append(", ").append(item);
            }
            return builder.append(")");
        }

        /**
         * Decorates this event mapper with tracing logic that logs all event callbacks.
         *
         * @param eventMapper the base line event mapper to decorate
         * @param logger      a logger to use, if null then eventMapper is returned un-instrumented
         * @return the decorated eventMapper (or the UN-instrumented argument 'eventMapper' if logger is null
         */
        public static IEventMapper wrapWithLogging(final IEventMapper eventMapper, final LogHelper.ILogger logger) {

            // Each callback logs the call before delegating and the returned flag after it, so a
            // delegate that throws leaves only the first line in the log; a null logger skips
            // wrapping entirely.
            return (logger != null) ? new IEventMapper() {

                @Override
                public boolean onTouchEvent(@NonNull final MotionEvent event) {

                    logger.log(motionEventAsString("onTouchEvent", event));
                    final boolean consumed = eventMapper.onTouchEvent(event);
                    logger.log("onTouchEvent() returned " + consumed);
                    return consumed;
                }

                @Override
                public boolean onGenericMotionEvent(@NonNull final MotionEvent event) {

                    // Only scroll events get the horizontal and vertical scroll axis values
                    // appended; other generic motion events are logged with the event text alone.
                    if (event.getAction() != MotionEvent.ACTION_SCROLL) {
                        logger.log(motionEventAsString("onGenericMotionEvent", event));
                    } else {
                        logger.log(motionEventAsString("onGenericMotionEvent", event,
                            "axis_hscroll=" + event.getAxisValue(MotionEvent.AXIS_HSCROLL),
                            "axis_vscroll=" + event.getAxisValue(MotionEvent.AXIS_VSCROLL)));
                    }
                    final boolean consumed = eventMapper.onGenericMotionEvent(event);
                    logger.log("onGenericMotionEvent() returned " + consumed);
                    return consumed;
                }

                @Override
                public boolean onTrackballEvent(@NonNull final MotionEvent event) {

                    logger.log(motionEventAsString("onTrackballEvent", event));
                    final boolean consumed = eventMapper.onTrackballEvent(event);
                    logger.log("onTrackballEvent() returned " + consumed);
                    return consumed;
                }

                @Override
                public boolean onKeyDown(final int keyCode, final KeyEvent event) {

                    logger.log(keyEventAsString("onKeyDown", keyCode, event));
                    final boolean consumed = eventMapper.onKeyDown(keyCode, event);
                    logger.log("onKeyDown() returned " + consumed);
                    return consumed;
                }

                @Override
                public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {

                    logger.log(keyEventAsString("onKeyLongPress", keyCode, event));
                    final boolean consumed = eventMapper.onKeyLongPress(keyCode, event);
                    logger.log("onKeyLongPress() returned " + consumed);
                    return consumed;
                }

                @Override
                public boolean onKeyUp(final int keyCode, final KeyEvent event) {

                    logger.log(keyEventAsString("onKeyUp", keyCode, event));
                    final boolean consumed = eventMapper.onKeyUp(keyCode, event);
                    logger.log("onKeyUp() returned " + consumed);
                    return consumed;
                }

                @Override
                public boolean onKeyMultiple(final int keyCode, final int repeatCount, final KeyEvent event) {

                    // The repeat count parameter is appended as a count item after the unicode
                    // characters.
                    logger.log(keyEventAsString("onKeyMultiple", keyCode, event, "count=" + repeatCount));
                    final boolean consumed = eventMapper.onKeyMultiple(keyCode, repeatCount, event);
                    logger.log("onKeyMultiple() returned " + consumed);
                    return consumed;
                }
            } : eventMapper;
        }
    }
}
