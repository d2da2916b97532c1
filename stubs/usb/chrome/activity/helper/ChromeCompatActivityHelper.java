// Stand-in for the ChromeOS compatibility library's ChromeCompatActivityHelper (usb.chrome.activity.helper, not on
// Maven Central): brings the activity's task to the front through the ActivityManager, as the platform allows an app
// that holds REORDER_TASKS. Used by CtxUsbChromeActivityHelper.
package usb.chrome.activity.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

public class ChromeCompatActivityHelper {
    private final Activity activity;

    public ChromeCompatActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void bringToFront() {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.moveTaskToFront(activity.getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
        }
    }
}
