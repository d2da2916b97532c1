// Stand-in for the Samsung SDK base library's SsdkVendorCheck: tells a Samsung device by its
// manufacturer, and reads the Samsung platform version (Build.VERSION.SEM_INT, a field only Samsung's
// framework has) where there is one, else 0.
package com.samsung.android.sdk;

import android.os.Build;

public final class SsdkVendorCheck {
    private SsdkVendorCheck() {
    }

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) || "samsung".equalsIgnoreCase(Build.BRAND);
    }

    public static int getSemInt() {
        try {
            return Build.VERSION.class.getField("SEM_INT").getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }
}
