/*
 * Looks up and caches the version name of the installed package com.pelvaro.Receiver, falling back
 * to "1.0.0" when that package is not found. A cached value that is null or equal to "1.0.0",
 * whether fallback or real, is looked up again on every call.
 */
package com.pelvaro.hdx.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvaro.util.LogFacade;

public class AppVersion {
    private static String defaultVersionName = "1.0.0";
    private static String cachedVersionName;
    public static String getVersionName(Context context){
        if (cachedVersionName == null || cachedVersionName.equals(defaultVersionName)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.pelvaro.Receiver", 0);
                cachedVersionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                LogFacade.logInfo("VERSION", e.getMessage());
                cachedVersionName = defaultVersionName;
            }
        }
        return cachedVersionName;
    }
}
