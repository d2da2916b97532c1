/*
 * Builds one fixed user-agent string when the class loads, from an application token and version
 * plus the device's Android release and build display label. getUserAgent returns that cached
 * string.
 */
package com.pelvaro.client.Receiver.util;

import android.os.Build;

public class UserAgentUtil {
    private final static String sCitrixVersion = "3.13.9";
    private final static String sApplication = "CitrixReceiver/";
    private final static String sAndroidName = " Android/";
    private final static String sAndroidVersion = Build.VERSION.RELEASE;
    private final static String sDisplay = Build.DISPLAY;
    private final static String sVpnCapable = " VpnCapable";

    /**
     * The Build values are read once during static initialization, so the result stays the same
     * for the whole process.
     */
    private final static String sUserAgentRaw =
            sApplication + sCitrixVersion + sAndroidName + sAndroidVersion + " " + sDisplay;

    private final static String getsUserAgentVpnCapable =
            sUserAgentRaw + sVpnCapable;

    public static String getUserAgent() {
        return sUserAgentRaw;
    }
}
