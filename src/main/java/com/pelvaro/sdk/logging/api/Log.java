package com.pelvaro.sdk.logging.api;

/**
 * A layer over Android's logging that delegates to the Logger class.
 *
 */
public class Log {

    /**
     * Every call below goes through this one shared logger, created when the class is first used.
     */
    private static final Logger logger = Logger.getLogger("Log");

    /**
     * @see android.util.Log#d(String, String)
     */
    public static int d(String tag, String msg) {
        // Android debug maps to DEBUG1 here, while verbose maps to DETAIL, a less detailed level;
        // the usual Android order of the two is reversed.
        logger.debug1(tag, msg);
        // Always returns 0 instead of a byte count, since the delegate logger returns nothing.
        return 0;
    }

    /**
     * @see android.util.Log#e(String, String)
     */
    public static int e(String tag, String msg) {
        logger.error(tag, msg);
        return 0;
    }

    /**
     * @see android.util.Log#i(String, String)
     */
    public static int i(String tag, String msg) {
        logger.info(tag, msg);
        return 0;
    }

    /**
     * @see android.util.Log#v(String, String)
     */
    public static int v(String tag, String msg) {
        // Verbose maps to DETAIL, one level above DEBUG1, which d uses.
        logger.detail(tag, msg);
        return 0;
    }

    /**
     * @see android.util.Log#w(String, String)
     */
    public static int w(String tag, String msg) {
        logger.warning(tag, msg);
        return 0;
    }

    /**
     * @see android.util.Log#wtf(String, String)
     */
    public static int wtf(String tag, String msg) {
        // Maps to critical; nothing here ends the process.
        logger.critical(tag, msg);
        return 0;
    }

    /**
     * @see android.util.Log#d(String, String, Throwable)
     */
    public static int d(String tag, String msg, Throwable tr) {
        logger.debug1(tag, msg, tr);
        return 0;
    }

    /**
     * @see android.util.Log#e(String, String, Throwable)
     */
    public static int e(String tag, String msg, Throwable tr) {
        logger.error(tag, msg, tr);
        return 0;
    }

    /**
     * @see android.util.Log#i(String, String, Throwable)
     */
    public static int i(String tag, String msg, Throwable tr) {
        logger.info(tag, msg, tr);
        return 0;
    }

    /**
     * @see android.util.Log#v(String, String, Throwable)
     */
    public static int v(String tag, String msg, Throwable tr) {
        logger.detail(tag, msg, tr);
        return 0;
    }

    /**
     * @see android.util.Log#w(String, String, Throwable)
     */
    public static int w(String tag, String msg, Throwable tr) {
        logger.warning(tag, msg, tr);
        return 0;
    }

    /**
     * @see android.util.Log#wtf(String, String, Throwable)
     */
    public static int wtf(String tag, String msg, Throwable tr) {
        logger.critical(tag, msg, tr);
        return 0;
    }

    /**
     * @see android.util.Log#w(String, Throwable)
     */
    public static int w(String tag, Throwable tr) {
        logger.warning(tag, tr);
        return 0;
    }

    /**
     * @see android.util.Log#wtf(String, Throwable)
     */
    public static int wtf(String tag, Throwable tr) {
        logger.critical(tag, tr);
        return 0;
    }

    /**
     * @see android.util.Log#getStackTraceString(Throwable)
     */
    public static String getStackTraceString(Throwable tr) {
        // Passed straight to Android because it formats text and writes no log.
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * @see android.util.Log#isLoggable(String, int)
     */
    public static boolean isLoggable(String tag, int level) {
        // Asks Android's own level settings, not the level set through Logger.setLoggerLevel, so
        // the answer may not match what this logger writes.
        return android.util.Log.isLoggable(tag, level);
    }

    /**
     * @see android.util.Log#println(int, String, String)
     */
    public static int println(int priority, String tag, String msg) {
        // The Android priority number is handed on unchanged; the concrete logger decides how it
        // maps onto SDK levels.
        logger.log(priority, tag, msg);
        return 0;
    }

    /**
     * @see com.pelvaro.sdk.logging.api.Logger#traceCritical(String, java.lang.String, String)
     */
    public static void traceCritical(String tagName, String uniqueTraceId, String msg) {
        logger.traceCritical(tagName, uniqueTraceId, msg);
    }

    /**
     * @see com.pelvaro.sdk.logging.api.Logger#traceError(String, java.lang.String, String)
     */
    public static void traceError(String tagName, String uniqueTraceId, String msg) {
        logger.traceError(tagName, uniqueTraceId, msg);
    }

    /**
     * @see com.pelvaro.sdk.logging.api.Logger#traceInfo(String, String, String)
     */
    public static void traceInfo(String tagName, String uniqueTraceId, String msg) {
        logger.traceInfo(tagName, uniqueTraceId, msg);
    }

    /**
     * @see com.pelvaro.sdk.logging.api.Logger#traceWarning(String, String, String)
     */
    public static void traceWarning(String tagName, String uniqueTraceId, String msg) {
        logger.traceWarning(tagName, uniqueTraceId, msg);
    }
}
