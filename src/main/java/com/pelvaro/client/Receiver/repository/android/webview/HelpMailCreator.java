/*
 * Assembles a plain-text report about the device for a help or feedback mail, with labels taken
 * from string resources and values from Build, ActivityManager, PackageManager and the app's
 * version string. getHelpMailInformationString drives the whole build. It calls
 * getMemoryInformationString for the memory block and getEmailString for every label, so each
 * piece is resolved through the one Context held by the shared instance. Callers get that instance
 * from getInstance and then ask it for the string.
 */
package com.pelvaro.client.Receiver.repository.android.webview;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.VERSION;
import com.pelvaro.client.VersionSpecific.HoneycombHelper;

public class HelpMailCreator {
    /**
     * Single shared instance, created lazily by getInstance; it keeps whichever Context was passed
     * to the first call.
     */
    private static HelpMailCreator mHelpMailCreator = null;
    public static final String RequestHelpMessageContentPrefix = "Here are my ideas for improving Citrix Receiver on Android : \n\n";
    /**
     * Resolves every label and gives access to the PackageManager; set once, in the constructor.
     */
    Context mContext = null;
    /**
     * Holds the last report built; each call to getHelpMailInformationString rebuilds it from
     * scratch.
     */
    protected String mFeedbackString;

    private HelpMailCreator(Context context) {
        this.mContext = context;
    }

    /**
     * Builds the report in a fixed order: device heading, Build fields, Android version fields,
     * memory block, multitouch features, then the app version. Labels are joined directly to their
     * values and no separators are added here, so any spacing or line breaks must come from the
     * string resources themselves.
     */
    public String getHelpMailInformationString(boolean forceEnglish) {
        // Plain assignment rather than +=, so a repeated call starts a fresh report instead of
        // growing the old one.
        mFeedbackString = getEmailString(mContext, forceEnglish, R.string.aboutMyDevicePrefix, R.string.aboutMyDevicePrefix) + "\n";
        mFeedbackString += getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildBoard, R.string.deviceInfoBuildBoard) + Build.BOARD
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildBrand, R.string.deviceInfoBuildBrand) + Build.BRAND
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildCPUABI, R.string.deviceInfoBuildCPUABI) + Build.CPU_ABI
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildCPUABI2, R.string.deviceInfoBuildCPUABI2) + Build.CPU_ABI2
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildDevice, R.string.deviceInfoBuildDevice) + Build.DEVICE
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildDisplay, R.string.deviceInfoBuildDisplay) + Build.DISPLAY
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildFingerPrint, R.string.deviceInfoBuildFingerPrint) + Build.FINGERPRINT
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildHardware, R.string.deviceInfoBuildHardware) + Build.HARDWARE
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildID, R.string.deviceInfoBuildID) + Build.ID
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildManufacturer, R.string.deviceInfoBuildManufacturer) + Build.MANUFACTURER
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildModel, R.string.deviceInfoBuildModel) + Build.MODEL
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildProduct, R.string.deviceInfoBuildProduct) + Build.PRODUCT
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoBuildType, R.string.deviceInfoBuildType) + Build.TYPE
                + getEmailString(mContext, forceEnglish, R.string.androidVersionPrefix, R.string.androidVersionPrefix)
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoVersionIncremental, R.string.deviceInfoVersionIncremental) + Build.VERSION.INCREMENTAL
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoVersionRelease, R.string.deviceInfoVersionRelease) + Build.VERSION.RELEASE
                + getEmailString(mContext, forceEnglish, R.string.deviceInfoVersionSDK, R.string.deviceInfoVersionSDK) + Build.VERSION.SDK_INT
                + getMemoryInformationString(mContext, forceEnglish);
        // Each feature check asks whether the device declares the feature, and the answer is shown
        // as the localized true or false label.
        PackageManager pm = mContext.getPackageManager();
        boolean bMt = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        mFeedbackString+=getEmailString(mContext, forceEnglish, R.string.otherFeaturePrefix, R.string.otherFeaturePrefix) + getEmailString(mContext, forceEnglish, R.string.deviceInfoMultiTouch, R.string.deviceInfoMultiTouch) + (bMt ?
                getEmailString(mContext, forceEnglish, R.string.infoValueTrue, R.string.infoValueTrue) : getEmailString(mContext, forceEnglish, R.string.infoValueFalse, R.string.infoValueFalse));

        boolean bMtDistinct = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
        mFeedbackString+=getEmailString(mContext, forceEnglish, R.string.deviceInfoMultiTouchDistinct, R.string.deviceInfoMultiTouchDistinct) + (bMtDistinct ? getEmailString(mContext, forceEnglish, R.string.infoValueTrue, R.string.infoValueTrue) 
        		: getEmailString(mContext, forceEnglish, R.string.infoValueFalse, R.string.infoValueFalse));

        // The app version from VERSION.getVersionString closes the report.
        mFeedbackString+=getEmailString(mContext, forceEnglish, R.string.citrixReceiverVersionPrefix, R.string.citrixReceiverVersionPrefix) + VERSION.getVersionString();
        return mFeedbackString;
    }

    /**
     * Reports the per-app heap limit in megabytes from getMemoryClass, then whether a large-heap
     * class is available and, if so, its value. On an SDK 10 device the text ends after the false
     * label with no large memory class line. On SDK 11 or later it reads true, followed by the
     * large class.
     */
    private static String getMemoryInformationString(Context context, boolean forceEnglish) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = am.getMemoryClass();
        int largeMemoryClass = 0;
        boolean bLargeMemory = false;
        // getLargeMemoryClass exists only from Honeycomb on, so the call goes through
        // HoneycombHelper and sits behind this SDK check, which keeps older releases from reaching
        // it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            bLargeMemory = true;
            largeMemoryClass = HoneycombHelper.getLargeMemoryClass(am);
        }
        StringBuilder memoryString = new StringBuilder(getEmailString(context, forceEnglish, R.string.deviceMemoryInformationPrefix, R.string.deviceMemoryInformationPrefix)).append(getEmailString(context, forceEnglish, R.string.deviceInfoMemoryClass, R.string.deviceInfoMemoryClass)).append(memoryClass);
        memoryString.append(getEmailString(context, forceEnglish, R.string.deviceInfoLargeMemoryRequested, R.string.deviceInfoLargeMemoryRequested)).append(bLargeMemory ? getEmailString(context, forceEnglish, R.string.infoValueTrue, R.string.infoValueTrue) 
        		: getEmailString(context, forceEnglish, R.string.infoValueFalse, R.string.infoValueFalse));
        // Below Honeycomb largeMemoryClass stays at its initial 0, so this line is skipped rather
        // than printing that 0.
        if (bLargeMemory) {
        	memoryString.append(getEmailString(context, forceEnglish, R.string.deviceInfoLargeMemoryClass, R.string.deviceInfoLargeMemoryClass)).append(largeMemoryClass);
        }
        return memoryString.toString();
    }

    /**
     * Picks resIdEnglish when forceEnglish is true and resId otherwise, then resolves the chosen
     * id through the given context.
     */
    public static String getEmailString(Context context, boolean forceEnglish, int resId, int resIdEnglish) {
        return context.getString(forceEnglish ? resIdEnglish : resId);

    }

    /**
     * Creates the instance on the first call. Later calls return the same object and ignore the
     * context they pass, so the first caller's context serves every report.
     */
    public static HelpMailCreator getInstance(Context currentContext) {
        if (mHelpMailCreator == null)
            mHelpMailCreator = new HelpMailCreator(currentContext);
        return mHelpMailCreator;
    }

}
