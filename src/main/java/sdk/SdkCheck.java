package sdk;

import android.os.Build;

/**
 * Checks of the platform level that the VPN loader's dex handling depends on.
 */
public final class SdkCheck {
    private SdkCheck() {
    }

    /**
     * Android 14 (API 34) and later refuse to load dex files that are writable.
     */
    public static boolean requiresReadOnlyDex() {
        return Build.VERSION.SDK_INT >= 34;
    }
}
