package com.pelvaro.sdk.config.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * MdxLoggerHelper is the helper class for LoggingParams to store/load data when app is MDX wrapped.
 */
public class MdxLoggerHelper {

    /**
     * Delete logging parameters from MDX storage
     * @param context the context
     * @return if the operation succeeded or not
     */
    public static boolean deleteLoggingParams(Context context) {
        boolean bRet = false;
        if (context != null) {
            SharedPreferences app_prefs = context.getSharedPreferences("ctxmdx_preferences", 0);
            SharedPreferences.Editor editor = app_prefs.edit();
            editor.remove("DefaultLoggerLevel");
            editor.remove("DefaultLoggerOutput");
            editor.remove("MaxLogFiles");
            editor.remove("MaxLogFileSize");
            editor.remove("BlockLogs");
            // apply writes asynchronously, so returning true does not mean the data has already
            // reached disk.
            editor.apply();
            bRet = true;
        }
        return bRet;
    }

    /**
     * Load logging parameters from MDX preferences into LoggingParams object.
     *
     * @param context the context
     * @param params  the params object
     * @return true if the params were filled, false if context or params is null
     */
    public static boolean loadLoggingParams(Context context, LoggingParams params) {
        // Each preference falls back to the value already in params, so only keys present in the
        // preferences overwrite it. The reset and disabled flags are never read back.
        boolean bRet = false;
        if (context != null && params != null) {
            SharedPreferences app_prefs = context.getSharedPreferences("ctxmdx_preferences", 0);
            // check if there is any stored value for app config logging related
            params.setLevel(app_prefs.getInt("DefaultLoggerLevel", params.getLevel()));
            params.setMode(app_prefs.getInt("DefaultLoggerOutput", params.getMode()));
            params.setMaxFiles(app_prefs.getInt("MaxLogFiles", params.getMaxFiles()));
            params.setMaxFileSize(app_prefs.getInt("MaxLogFileSize", params.getMaxFileSize()));
            bRet = true;
        }
        return bRet;
    }

    /**
     * Save logging parameters in MDX storage.
     *
     * @param context the context
     * @param params  the params object to store
     * @return the result of the operation
     */
    public static boolean saveLoggingParams(Context context, LoggingParams params) {
        boolean bRet = false;
        if (context != null && params != null) {
            SharedPreferences app_prefs = context.getSharedPreferences("ctxmdx_preferences", 0);
            SharedPreferences.Editor editor = app_prefs.edit();
            editor.putInt("DefaultLoggerLevel", params.getLevel());
            editor.putInt("DefaultLoggerOutput", params.getMode());
            editor.putInt("MaxLogFiles", params.getMaxFiles());
            editor.putInt("MaxLogFileSize", params.getMaxFileSize());
            // BlockLogs is written from the disabled flag but is not read back by
            // loadLoggingParams.
            editor.putBoolean("BlockLogs", params.isBDisabled());
            editor.apply();
            bRet = true;
        }
        return bRet;
    }
}
