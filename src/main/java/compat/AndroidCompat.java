package compat;

import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Platform lookups that differ between Android versions.
 */
public final class AndroidCompat {

    private AndroidCompat() {
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }
}
