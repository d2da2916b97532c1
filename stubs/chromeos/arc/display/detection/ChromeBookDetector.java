// Stand-in for the ChromeOS ARC display library's ChromeBookDetector (chromeos.arc.display.detection, not on
// Maven Central): a device is a Chromebook when its package manager reports the ARC system feature. Used by
// CtxDisplayScreenHelper.
package chromeos.arc.display.detection;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ChromeBookDetector {
    private static final String ARC_FEATURE = "org.chromium.arc";
    private static final String ARC_DEVICE_MANAGEMENT_FEATURE = "org.chromium.arc.device_management";

    private ChromeBookDetector() {
    }

    public static boolean isChromeBook(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm != null && (pm.hasSystemFeature(ARC_FEATURE) || pm.hasSystemFeature(ARC_DEVICE_MANAGEMENT_FEATURE));
    }
}
