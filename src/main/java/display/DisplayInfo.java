package display;

import android.app.ActivityManager;
import android.content.Context;

/**
 * What the device offers a session's display: getDisplaySize() is the heap, in MB, that the frame
 * buffers of a session may take.
 */
public final class DisplayInfo {

    private final Context context;

    private DisplayInfo(Context context) {
        this.context = context;
    }

    public static DisplayInfo from(Context context) {
        return new DisplayInfo(context);
    }

    public int getDisplaySize() {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }
}
