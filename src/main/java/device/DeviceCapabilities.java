package device;

import android.app.ActivityManager;
import android.content.Context;

/**
 * What the device offers the session, read from the platform.
 */
public final class DeviceCapabilities {
    private final Context context;

    private DeviceCapabilities(Context context) {
        this.context = context;
    }

    public static DeviceCapabilities of(Context context) {
        return new DeviceCapabilities(context);
    }

    /**
     * @return the per-app heap limit in megabytes
     */
    public int getMemoryClass() {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
}
