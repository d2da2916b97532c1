/*
 * Builds the app's names for analytics from its package name and, when the package manager can
 * supply it, its version name.
 */
package analytics;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names the app in analytics events: its package, and the package with its version.
 */
public final class ConfigUtils {
    private ConfigUtils() {
    }

    public static String getAppIdentifier(Context context) {
        return context.getPackageName();
    }

    /**
     * A package pkg at version 2.1 gives pkg_2.1; an unknown package or a null version name gives
     * the package name alone.
     */
    public static String getAnalyticsIdentity(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
        }
        return version == null ? context.getPackageName() : context.getPackageName() + "_" + version;
    }
}
