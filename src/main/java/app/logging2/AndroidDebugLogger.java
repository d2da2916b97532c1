/*
 * Sends every LogSink level to android.util.Log at the matching priority after formatting the
 * message with BaseLogger.format, and the Throwable variants pass the throwable on so Log records
 * its stack trace.
 */
package app.logging2;

import android.util.Log;

final class AndroidDebugLogger extends BaseLogger {

    @Override
    public void warn(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    @Override
    public void info(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    @Override
    public void error(Throwable tr, String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args), tr);
    }

    @Override
    public void warn(Throwable tr, String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args), tr);
    }

    /**
     * Debug output is kept here, while AndroidLogger and AndroidQuietLogger discard it.
     */
    @Override
    public void debug(String tag, String msg, Object... args) {
        Log.d(tag,format(msg, args));
    }

    @Override
    public void error(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }
}
