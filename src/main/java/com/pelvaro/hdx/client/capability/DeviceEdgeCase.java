/*
 * Static helpers for device-specific behaviour: checks on manufacturer, model, dock state, display
 * ID and desktop-mode configuration, plus get, which builds a space-separated string of marker
 * tokens. The SDK level and the desktop-mode predicate sit in static fields filled from Build and
 * PlatformUtils when the class loads. The setters replace them, and only the one-argument
 * isOnOneUi6DeXScreen and isOnOneUi7DeXScreen read them.
 */
package com.pelvaro.hdx.client.capability;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.util.LogFacade;

import java.util.function.Function;

import scaling.ScaleUtils;

import audio.FeatureFlags;

public final class DeviceEdgeCase {

    /**
     * Marker tokens wrapped in colons; get returns FIXRIGHTCLICK alone or joined to USEMEDIACODEC
     * by a space.
     */
    public static final String BLOCKCOREAVC = ":BlockCoreAVC:";
    public static final String FIXRIGHTCLICK = ":FixRightClick:";
    public static final String USEMEDIACODEC = ":UseMediaCodec:";
    private static final String SAMSUNG_DEVICE = "samsung";
    private static final String TAG = "DeviceEdgeCase";
    private static final String ZEBRA_DEVICE = "zebra";
    /**
     * Read only by the one-argument OneUi checks; setSdkInt overrides it.
     */
    private static int sdkInt = getDefaultSdkInt();
    private static Function<Configuration, Boolean> isDexModeEnabled = getDefaultIsDexModeEnabled();

    public static boolean isOnOneUi6DeXScreen(Context context) {
        return isOnOneUi6DeXScreen(context, sdkInt);
    }

    public static boolean isOnOneUi7DeXScreen(Context context) {
        return isOnOneUi7DeXScreen(context, sdkInt);
    }

    /**
     * True only for SDK levels above 33, that is 34 or later, and only when the predicate reports
     * desktop mode for the context's current configuration.
     */
    public static boolean isOnOneUi6DeXScreen(Context context, int sdk) {
        return sdk > 33 && isDexModeEnabled.apply(context.getResources().getConfiguration()).booleanValue();
    }

    /**
     * Same check as the 6 variant, but it needs SDK level 35 or later.
     */
    public static boolean isOnOneUi7DeXScreen(Context context, int sdk) {
        return sdk > 34 && isDexModeEnabled.apply(context.getResources().getConfiguration()).booleanValue();
    }

    private DeviceEdgeCase() {
    }

    private static void customLog(String tag, String msg) {
        LogFacade.logInfo(tag, msg);
    }

    public static boolean disableDexImmersiveModeRequired(Context context, String securityPatch) {
        return ScaleUtils.shouldDisableDexImmersiveMode(context, securityPatch);
    }

    /**
     * True for a docked device whose manufacturer contains ZEBRA_DEVICE, or when ScaleUtils
     * decides from the security patch string that immersive mode must be off.
     */
    public static boolean disableImmersiveModeRequired(Context context) {
        return isZebraWorkstation(context) || disableDexImmersiveModeRequired(context, Build.VERSION.SECURITY_PATCH);
    }

    /**
     * Always includes FIXRIGHTCLICK. USEMEDIACODEC is added after a space when the fullscreen H264
     * flag is on and no session-sharing multi-window is active, giving ":FixRightClick:
     * :UseMediaCodec:". sdkInt2, manufacturer and model appear only in the log message.
     */
    public static String get(int sdkInt2, String manufacturer, String model, String brand, String buildBoard) {
        String result = FIXRIGHTCLICK;
        if (FeatureFlags.getInstance().isEnabled("hdx-52329-fullscreen-h264", Boolean.TRUE)
                && !TwiWindowManager.isSessionSharingAppMultiWindowActive()) {
            LogFacade.logInfoFeature(TAG, "Thinwire",
                    "FullscreenH264 feature flag is enabled. MediaCodec will be used for H264 decoding to enhance video performance.");
            result = FIXRIGHTCLICK + " " + USEMEDIACODEC;
        } else {
            customLog(TAG,
                    "Fullscreen H264 is not enabled for this device: Version:" + sdkInt2 + ", Manufacturer:" + manufacturer + ", model :" + model);
        }
        return result;
    }

    public static Function<Configuration, Boolean> getDefaultIsDexModeEnabled() {
        return PlatformUtils::isSemDesktopMode;
    }

    public static int getDefaultSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public static String getEdgeCases() {
        return get(Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL, Build.BRAND, Build.BOARD);
    }

    /**
     * Needs both a desktop display known to the display service and desktop mode in the current
     * configuration.
     */
    public static boolean isOnDeXScreenAndInDualMode(Context ctx) {
        return PlatformUtils.hasSamsungDesktopDisplay((DisplayManager) ctx.getSystemService("display")) && PlatformUtils.isSemDesktopMode(
                ctx.getResources().getConfiguration());
    }

    /**
     * Lower-cases the combined string and matches it whole. For example, model "JIO" with brand
     * "JioBook" gives ": jio : jiobook :" and matches, while extra text in either field fails. The
     * patterns contain no regex metacharacters, so matches works as an exact comparison.
     */
    public static boolean isRelianceJioDevice(String model, String brand) {
        String jio = (": " + model + " : " + brand + " :").toLowerCase();
        return jio.matches(": jio : jiostb :") || jio.matches(": jio : jiobook :");
    }

    /**
     * Substring test, so any manufacturer string containing the constant counts.
     */
    public static boolean isSamsungDevice() {
        return Build.MANUFACTURER.toLowerCase().contains(SAMSUNG_DEVICE);
    }

    public static boolean isZebraDevice() {
        return Build.MANUFACTURER.toLowerCase().contains(ZEBRA_DEVICE);
    }

    /**
     * True only for a matching manufacturer whose activity is on a display other than ID 0, the
     * default display. A null activity, display service or display gives false.
     */
    public static boolean isZebraDeviceDualMode(Activity act) {
        if (act != null && isZebraDevice()) {
            DisplayManager displayManager = (DisplayManager) act.getSystemService("display");
            if (displayManager != null) {
                if (displayManager.getDisplays().length != 0) {
                    Display display = act.getDisplay();
                    if (display == null) {
                        return false;
                    }
                    if (display.getDisplayId() != 0) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public static boolean isZebraWorkstation(Context context) {
        // A null receiver returns the last sticky dock broadcast without registering anything.
        // With no sticky intent the state counts as undocked (0); a sticky intent without the
        // extra gives -1, which counts as docked.
        Intent intent = context.registerReceiver(null, new IntentFilter("android.intent.action.DOCK_EVENT"));
        int dockState = intent == null ? 0 : intent.getIntExtra("android.intent.extra.DOCK_STATE", -1);
        return Build.MANUFACTURER.toLowerCase().contains(ZEBRA_DEVICE) && dockState != 0;
    }

    public static void setIsDexModeEnabledFunction(Function<Configuration, Boolean> fn) {
        isDexModeEnabled = fn;
    }

    public static void setSdkInt(int value) {
        sdkInt = value;
    }
}
