/*
 * Builds the User-Agent value from a fixed client token, the Android release and build display
 * string, and two capability tokens, adding two more when management is requested.
 */
package com.pelvaro.sdk.mamservices.implementation.services;

import android.os.Build;

/**
 * This class builds a User-Agent string and caches it after the first call
 */

public class UserAgent {
    private static String userAgent;
    private static String buildUserAgent (boolean management) {
        StringBuilder builder = new StringBuilder();
        builder.append("CitrixReceiver/");
        builder.append("20.8.0");
        builder.append(" ");
        builder.append("Android/");
        builder.append(Build.VERSION.RELEASE);
        builder.append(" ");
        builder.append(Build.DISPLAY);
        builder.append(" ");
        builder.append("VpnCapable");
        builder.append(" ");
        builder.append("X1Class");
        if (management) {
            builder.append(" ");
            builder.append("CWACapable");
            builder.append(" ");
            builder.append("AndroidManagement");
        }
        return builder.toString();
    }

    public static String getUserAgent(boolean management) {
        // The first call's flag decides the cached value; later calls return that value whatever
        // flag they pass.
        if (userAgent == null){
            userAgent = buildUserAgent(management);
        }
        return userAgent;
    }
}
