/*
 * Provides small Context helpers that return an empty string instead of failing when the needed
 * information is missing.
 */
package app.mam;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Iterator;
import java.util.List;

public abstract class ProcessUtils {
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        // The string "activity" is the value of Context.ACTIVITY_SERVICE. The loop matches this
        // process's pid against the running-process list and returns "" if the list is null or has
        // no entry for it.
        ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        if (list != null) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                ActivityManager.RunningAppProcessInfo processInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }

        return "";
    }

    public static String getStringSafe(Context context, int id) {
        // Returns "" when the context or its resources are null. A missing resource id still
        // throws from getString.
        return context != null && context.getResources() != null ? context.getResources().getString(id) : "";
    }
}
