package com.pelvaro.Receiver.featureflag;

import android.util.Log;

/**
 * Static logging helpers of the feature-flag client, writing to the Android log.
 */
public class Logger {
    public static void log(String tag, String msg, int level) {
        Log.println(level, tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
