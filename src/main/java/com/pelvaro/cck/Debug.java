/*
 * Logging helpers for the toolkit: every method writes under the CCK-JAVA tag with a level prefix,
 * and the logd variants log at warning level. The formatting variants use Locale.US, so numbers
 * print the same whatever the device locale. The numbered logd and youCalled log only while
 * CCK.isDebugEnabled() is true, whereas the numbered logw always logs.
 */
package com.pelvaro.cck;

import android.util.Log;

import java.util.Locale;

public class Debug {
    public static void logd(String msg) {
        Log.w("CCK-JAVA", "[D]==> " + msg);
    }

    public static void loge(String msg) {
        Log.e("CCK-JAVA", "[E]==> " + msg);
    }

    public static void logw(String msg) {
        Log.w("CCK-JAVA", "[W]==> " + msg);
    }

    /**
     * msg is a format string, so a literal % in it must be doubled or String.format may throw.
     */
    public static void logd(String msg, Object... args) {
        Log.w("CCK-JAVA", "[D]==> " + String.format(Locale.US, msg, args));
    }

    public static void loge(Exception ex) {
        Log.e("CCK-JAVA", "[E]==> " + ex.getMessage());
    }

    public static void logw(String msg, Object... args) {
        Log.w("CCK-JAVA", "[W]==> " + String.format(Locale.US, msg, args));
    }

    public static void logd(int num, String msg, Object... args) {
        if (CCK.isDebugEnabled()) {
            logd("(" + num + ") " + msg, args);
        }
    }

    public static void loge(String msg, Object... args) {
        Log.e("CCK-JAVA", "[E]==> " + String.format(Locale.US, msg, args));
    }

    public static void logw(int num, String msg, Object... args) {
        logw("(" + num + ") " + msg, args);
    }

    /**
     * Throws and catches a RuntimeException only to capture the current stack trace, which is then
     * logged at error level.
     */
    public static void whereAmI(String msg) {
        try {
            throw new RuntimeException("[###########==> Where am I when " + msg);
        } catch (Exception e) {
            loge(Log.getStackTraceString(e));
        }
    }

    public static void youCalled(int num, String msg, Object... args) {
        if (CCK.isDebugEnabled()) {
            logd("in " + num + "." + msg, args);
        }
    }
}
