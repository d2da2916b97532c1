/*
 * Reports whether the running app is an instant app, keeping one cached answer per application
 * context behind a synchronized static method. On API 26 and up it asks the package manager. Below
 * that, it treats the app as instant when the instant-apps runtime class can be loaded through the
 * caller's class loader.
 */
package app.security;

import app.util.SdkVersions;

import android.content.Context;

public class InstantAppDetector {

    private static Context appContext;
    private static Boolean cachedResult;

    public synchronized static boolean isInstantApp2(Context context) {
        Context applicationContext = context.getApplicationContext();

        // The cache is reused only when the same application context object, compared by identity,
        // asked before.
        if (InstantAppDetector.appContext != null && InstantAppDetector.cachedResult != null && InstantAppDetector.appContext == applicationContext) {
            return InstantAppDetector.cachedResult;
        }

        // Cleared first so that a stale answer from another context is never returned.
        InstantAppDetector.cachedResult = null;

        if (SdkVersions.isAtLeastO()) {
            InstantAppDetector.cachedResult = applicationContext.getPackageManager().isInstantApp();
        } else {
            try {
                ClassLoader classLoader = context.getClassLoader();
                classLoader.loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                InstantAppDetector.cachedResult = true;
            } catch (ClassNotFoundException e) {
                InstantAppDetector.cachedResult = false;
            }
        }

        InstantAppDetector.appContext = applicationContext;

        return InstantAppDetector.cachedResult;
    }
}
