/*
 * Reads the host app's version name and code from the package manager when init runs and keeps
 * them in static fields. Until then the getters give null and 0.
 */
package com.pelvaro.sdk.mamservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version name and code of the app that hosts the SDK, reported on device registration.
 */
public class SdkVersionInfo {
    private static String versionName;
    private static int versionCode;

    public static void init(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
            versionCode = 0;
        }
    }

    public static String getVersionName() {
        return versionName;
    }

    public static int getVersionCode() {
        return versionCode;
    }
}
