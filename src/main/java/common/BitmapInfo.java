package common;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.pelvaro.client.Platform;

/**
 * Prepares a soft-token screen before its content is set: phones keep to portrait, tablets turn freely.
 */
public final class BitmapInfo {
    private BitmapInfo() {
    }

    public static void setup(Activity activity) {
        if (!Platform.isTabletDevice(activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
