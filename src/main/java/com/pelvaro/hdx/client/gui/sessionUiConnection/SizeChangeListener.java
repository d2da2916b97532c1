/*
 * Defines a six-argument size-change callback and a helper that can wrap a listener so each call
 * is logged first. The wrapper logs the old and new sizes and both orientations, then forwards the
 * same arguments to the original listener.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection;

import com.pelvaro.hdx.client.LogHelper;

public interface SizeChangeListener  {
    public abstract void onSizeChanged3(int oldWidth, int oldHeight, int newWidth, int newHeight, int sessionOrientation, int reportedOrientationOfNewSize);

    public abstract class LoggingSizeChangeListener implements SizeChangeListener {
        public final SizeChangeListener listener;

        public LoggingSizeChangeListener(SizeChangeListener listener) {
            this.listener = listener;
        }

        /**
         * Logs before delegating, so the log line appears even if the listener throws.
         */
        private static void logSizeChange(LogHelper.LogSink logger, SizeChangeListener listener, int oldWidth, int oldHeight, int newWidth, int newHeight, int sessionOrientation, int reportedOrientationOfNewSize) {
            logger.log("onSizeChanged(" + oldWidth + "," + oldHeight + "," + newWidth + "," + newHeight + "," + sessionOrientation + "," + reportedOrientationOfNewSize + ")");
            listener.onSizeChanged3(oldWidth, oldHeight, newWidth, newHeight, sessionOrientation, reportedOrientationOfNewSize);
        }

        public static SizeChangeListener withLogging(final SizeChangeListener listener, LogHelper.LogSink logger) {
            // With a null logger the original listener is returned unwrapped. Otherwise a lambda
            // is returned that logs and then forwards.
            return logger != null ? (oldWidth, oldHeight, newWidth, newHeight, sessionOrientation, reportedOrientationOfNewSize) -> logSizeChange(logger, listener, oldWidth, oldHeight, newWidth, newHeight, sessionOrientation, reportedOrientationOfNewSize) : listener;
        }
    }
}
