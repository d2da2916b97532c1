/*
 * Forwards warn, info and error calls to android.util.Log after formatting them with
 * BaseLogger.format, and drops debug calls. LoggerFactory returns this sink as its default, so
 * Logger2 writes through it.
 */
package app.logging2;

import android.util.Log;

final class AndroidLogger extends BaseLogger {
    /**
     * The empty body discards debug messages before formatting, so their arguments never reach
     * String.format.
     */
    @Override
    public void debug(String tag, String message, Object... args) {
    }

    @Override
    public void warn(String tag, String message, Object... args) {
        Log.w(tag, format(message, args));
    }

    @Override
    public void info(String tag, String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    @Override
    public void error(Throwable throwable, String tag, String message, Object... args) {
        Log.e(tag, format(message, args), throwable);
    }

    @Override
    public void warn(Throwable throwable, String tag, String message, Object... args) {
        Log.w(tag, format(message, args), throwable);
    }

    @Override
    public void error(String tag, String message, Object... args) {
        Log.e(tag, format(message, args));
    }
}
