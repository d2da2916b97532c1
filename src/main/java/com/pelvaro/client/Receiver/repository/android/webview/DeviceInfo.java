/*
 * Builds a localizable text report about the device: android.os.Build properties, heap limits from
 * getMemoryInfo, touchscreen features and the app version. Each value follows a label string
 * looked up through resolveString, in a fixed order. One shared instance comes from getInstance.
 * buildDeviceInfo rewrites the deviceInfo field on each call and returns it.
 */
package com.pelvaro.client.Receiver.repository.android.webview;

import app.resources.ResourceIds;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvaro.client.Receiver.util.AndroidUtil;

public class DeviceInfo
{
    /**
     * Context from the first getInstance call; every later report reads resources, the activity
     * service and the package manager through it.
     */
    Context context;

    /**
     * Holds the last report built; buildDeviceInfo assigns it fresh before appending, so nothing
     * carries over from an earlier call.
     */
    protected String deviceInfo;

    /**
     * Null until the first getInstance call, then kept for the life of the class.
     */
    private static DeviceInfo instance = null;

    /**
     * Returns the string for translated when the flag is set, otherwise for original. Every call
     * in this class passes the same id for both, so its result here is the same whichever way
     * requiresTranslation is set.
     */
    public static String resolveString(Context context, boolean requiresTranslation, int original, int translated)
    {
    	return context.getString(requiresTranslation ? translated : original);
    }

    public static DeviceInfo getInstance(Context context)
    {
        // Only the first call creates the instance, so the context passed by any later caller is
        // ignored and the first one stays in use.
        if(instance == null)
        {
            instance = new DeviceInfo(context);
        }

        return instance;
    }

    private DeviceInfo(Context context)
    {
    	this.context = context;
    }

    private static String getMemoryInfo(Context ctx, boolean requiresTranslation)
    {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass gives the per-app heap limit in megabytes; the second figure comes from
        // AndroidUtil.getMem on the same ActivityManager.
        int memClass = activityManager.getMemoryClass();
        int memClassLarge = AndroidUtil.getMem(activityManager);
        // Pieces are appended in this order: section label, class label, memClass, suffix, yes
        // text, large-class label, memClassLarge. With a memClass of 256, for example, the 256
        // sits between the class label and the suffix.
        return new StringBuilder(resolveString(ctx, requiresTranslation, ResourceIds.memorySectionLabel, ResourceIds.memorySectionLabel)).append(resolveString(ctx, requiresTranslation, ResourceIds.memoryClassLabel, ResourceIds.memoryClassLabel)).append(memClass).append(resolveString(ctx, requiresTranslation, ResourceIds.memoryClassSuffix, ResourceIds.memoryClassSuffix)).append(resolveString(ctx, requiresTranslation,  ResourceIds.yesText, ResourceIds.yesText)).append(resolveString(ctx, requiresTranslation, ResourceIds.largeMemoryClassLabel, ResourceIds.largeMemoryClassLabel)).append(memClassLarge).toString();
    }

    public String buildDeviceInfo(boolean requiresTranslation)
    {
    	// Runs on the application context before any text is built; the app version read at the
    	// end of the report also comes from AndroidUtil.
    	AndroidUtil.initVersionString(context.getApplicationContext());
    	// Only the title gets an explicit newline, so any separation between the later entries has
    	// to come from the label strings themselves. Build fields come first, then the VERSION
    	// fields, then the memory block.
    	deviceInfo = resolveString(context, requiresTranslation, ResourceIds.deviceInfoTitle, ResourceIds.deviceInfoTitle) + "\n" +
                resolveString(context, requiresTranslation, ResourceIds.boardLabel, ResourceIds.boardLabel) + Build.BOARD + resolveString(context, requiresTranslation, ResourceIds.brandLabel, ResourceIds.brandLabel) + Build.BRAND + resolveString(context, requiresTranslation, ResourceIds.cpuAbiLabel, ResourceIds.cpuAbiLabel)+ Build.CPU_ABI + resolveString(context, requiresTranslation, ResourceIds.cpuAbi2Label, ResourceIds.cpuAbi2Label)+ Build.CPU_ABI2 + resolveString(context, requiresTranslation, ResourceIds.deviceLabel, ResourceIds.deviceLabel)+ Build.DEVICE + resolveString(context, requiresTranslation, ResourceIds.displayLabel, ResourceIds.displayLabel)+ Build.DISPLAY + resolveString(context, requiresTranslation, ResourceIds.fingerprintLabel, ResourceIds.fingerprintLabel)+ Build.FINGERPRINT + resolveString(context, requiresTranslation, ResourceIds.hardwareLabel, ResourceIds.hardwareLabel)+ Build.HARDWARE + resolveString(context, requiresTranslation, ResourceIds.buildIdLabel, ResourceIds.buildIdLabel)+ Build.ID + resolveString(context, requiresTranslation, ResourceIds.manufacturerLabel, ResourceIds.manufacturerLabel)+ Build.MANUFACTURER + resolveString(context, requiresTranslation, ResourceIds.modelLabel, ResourceIds.modelLabel)+ Build.MODEL + resolveString(context, requiresTranslation, ResourceIds.productLabel, ResourceIds.productLabel)+ Build.PRODUCT + resolveString(context, requiresTranslation, ResourceIds.typeLabel, ResourceIds.typeLabel)+ Build.TYPE + resolveString(context, requiresTranslation, ResourceIds.versionSectionLabel, ResourceIds.versionSectionLabel)+ resolveString(context, requiresTranslation,  ResourceIds.incrementalLabel, ResourceIds.incrementalLabel)+ Build.VERSION.INCREMENTAL + resolveString(context, requiresTranslation, ResourceIds.releaseLabel, ResourceIds.releaseLabel)+ Build.VERSION.RELEASE + resolveString(context, requiresTranslation, ResourceIds.sdkIntLabel, ResourceIds.sdkIntLabel)+ Build.VERSION.SDK_INT + getMemoryInfo(context, requiresTranslation);

        PackageManager pm = context.getPackageManager();
        // hasSystemFeature only chooses between the yes and no strings; the feature name itself
        // never appears in the text.
        boolean multiTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        deviceInfo += resolveString(context, requiresTranslation, ResourceIds.touchSectionLabel, ResourceIds.touchSectionLabel) + resolveString(context, requiresTranslation, ResourceIds.multiTouchLabel, ResourceIds.multiTouchLabel) +
                (multiTouch ? resolveString(context, requiresTranslation, ResourceIds.yesText, ResourceIds.yesText) : resolveString(context, requiresTranslation, ResourceIds.noText, ResourceIds.noText));
        boolean distinctTouch = pm.hasSystemFeature(
                PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
        // Distinct multi-touch gets its own yes/no entry, and the app version closes the report.
        deviceInfo += resolveString(context, requiresTranslation, ResourceIds.distinctMultiTouchLabel, ResourceIds.distinctMultiTouchLabel) + (distinctTouch ? resolveString(context, requiresTranslation, ResourceIds.yesText, ResourceIds.yesText) : resolveString(context, requiresTranslation, ResourceIds.noText, ResourceIds.noText)) + resolveString(context, requiresTranslation, ResourceIds.appVersionLabel, ResourceIds.appVersionLabel) + AndroidUtil.getAppVersion();

        // The returned string is also left in deviceInfo until the next call.
        return deviceInfo;
    }


}
