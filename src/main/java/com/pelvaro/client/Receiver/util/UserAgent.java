/*
 * Builds the user-agent string once, when the class loads, and lets callers extend it later;
 * getUserAgent returns the current value. appendFlag adds a label on every call, so repeated calls
 * repeat it, while enableVpnCapable adds " VPNCapable" at most once.
 */
package com.pelvaro.client.Receiver.util;

import android.os.Build;

public class UserAgent {

    static final String androidRelease = Build.VERSION.RELEASE;
    private static final String buildDisplay = Build.DISPLAY;

    private static StringBuilder userAgentBuilder;

    private static String userAgent;

    private static final String vpnUserAgent;

    static {
        userAgentBuilder = new StringBuilder("CitrixReceiver/");
        userAgentBuilder.append("25.11.0");
        userAgentBuilder.append(" Android/").append(androidRelease).
                append(" ").append(buildDisplay).
                append(" CWACapable");

        userAgentBuilder.append(AndroidUtil.getCurrentCemLabel());
        AppPreferences2 appPref = AppPreferences2.getInstance();
        // The label for the stored enrolment flag is appended only when the preference key exists,
        // after the current label.
        if (appPref.contains("enrolmentProfileStatus")) {
            userAgentBuilder.append(AndroidUtil.getCemLabelForFlag(appPref.getBoolean("enrolmentProfileStatus", false)));
        }

        userAgent = userAgentBuilder.toString();
        vpnUserAgent = userAgent + " VPNCapable";
    }

    public static String getUserAgent() {
        AppLogger.verbose("UserAgent", userAgent);
        return userAgent;
    }

    public static void appendFlag(boolean flag) {
        userAgent = userAgent + AndroidUtil.getCemLabelForFlag(flag);
    }

    public static void enableVpnCapable() {
        if (!userAgent.contains(" VPNCapable")) {
            userAgent = userAgent.concat(" VPNCapable");
        }
    }

}
