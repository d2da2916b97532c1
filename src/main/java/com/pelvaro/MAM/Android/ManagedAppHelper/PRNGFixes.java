package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.os.Build;

/**
 * The fix for the poorly seeded default PRNG of Android 4.1 to 4.3 (Jelly Bean), which a random number is made after.
 * The app runs on Android 7.0 (API 24) and later, whose PRNG is seeded properly: there, nothing is to be fixed.
 */
final class PRNGFixes {
    private PRNGFixes() {
    }

    static void apply() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        throw new SecurityException("No PRNG fix for Android " + Build.VERSION.RELEASE + ", which the app does not support");
    }
}
