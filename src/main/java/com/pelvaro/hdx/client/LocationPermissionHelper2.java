/*
 * Stateless helper whose single check tells whether the app holds neither fine nor coarse location
 * permission.
 */
package com.pelvaro.hdx.client;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class LocationPermissionHelper2 {
    public static final LocationPermissionHelper2 INSTANCE;

    private LocationPermissionHelper2() {}

    // True when neither fine nor coarse location access is granted.
    public static final boolean lacksLocationPermission(Context context ) {
        // A value of 0 is PackageManager.PERMISSION_GRANTED. A null context returns false, so it
        // is reported as not lacking permission.
        return context != null
                && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0
                && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0;
    }

    static {
        INSTANCE = new LocationPermissionHelper2();
    }
}
