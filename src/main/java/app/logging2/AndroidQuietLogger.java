/*
 * Keeps only warn and error output, sending it to android.util.Log after BaseLogger.format, and
 * discards info and debug calls.
 */
package app.logging2;

import android.util.Log;

final class AndroidQuietLogger extends BaseLogger {

    @Override
    public void warn(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    /**
     * AndroidLogger logs info, but this class drops it.
     */
    @Override
    public void info(String tag, String msg, Object... args) {
    }

    @Override
    public void error(Throwable tr, String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args), tr);
    }

    @Override
    public void warn(Throwable tr, String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args), tr);
    }

    @Override
    public void debug(String tag, String msg, Object... args) {
    }

    @Override
    public void error(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }
}
