/*
 * Each static check compares SDK_INT with a version code and is true on that level or any newer
 * one.
 */
package app.util;

import android.os.Build;

/**
 * Checks of the running platform's API level.
 */
public final class SdkVersions {
    private SdkVersions() {
    }

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
