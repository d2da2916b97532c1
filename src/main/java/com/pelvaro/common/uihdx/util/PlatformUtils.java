package com.pelvaro.common.uihdx.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Facts about the device and platform the client runs on, and a few platform-specific helpers.
 */
public final class PlatformUtils {
    /** Display category of the Samsung desktop (DeX) display. */
    private static final String SAMSUNG_DESKTOP_DISPLAY = "com.samsung.android.hardware.display.category.DESKTOP";

    private static volatile boolean initialized;

    /** The receiver of the DeX mode broadcasts, while one is registered. */
    private static BroadcastReceiver dexReceiver;

    private PlatformUtils() {
    }

    /** Marks the platform as read; the session engine calls this while it sets up. */
    public static void initPlatform() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** True when the configuration says Samsung desktop mode is on; false on other devices. */
    public static boolean isSemDesktopMode(Configuration configuration) {
        try {
            Class<?> type = configuration.getClass();
            Field enabled = type.getField("SEM_DESKTOP_MODE_ENABLED");
            Field current = type.getField("semDesktopModeEnabled");
            return enabled.getInt(type) == current.getInt(configuration);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    public static boolean hasSamsungDesktopDisplay(DisplayManager displayManager) {
        return displayManager != null && displayManager.getDisplays(SAMSUNG_DESKTOP_DISPLAY).length > 0;
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isArcDevice(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature("org.chromium.arc")
                || packageManager.hasSystemFeature("org.chromium.arc.device_management");
    }

    /** ARC++ builds name the device "<board>_cheets" or "cheets_<board>". */
    public static boolean isChromebook() {
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
    }

    public static boolean isArmDevice() {
        return Build.SUPPORTED_ABIS.length > 0 && Build.SUPPORTED_ABIS[0].startsWith("arm");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /** True on Unix-like systems, where paths may hold symbolic links. */
    public static boolean isUnsupported() {
        return !isWindows();
    }

    /** A feature that the caller's setting enables is available on this platform. */
    public static boolean isFeatureAvailable(boolean enabledBySetting) {
        return enabledBySetting;
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version", "");
    }

    /** The Java name of a charset, e.g. "US-ASCII" for "ASCII" and "UTF-8" for "UTF8". */
    public static String getCharsetName(String name) {
        return Charset.forName(name).name();
    }

    /** The Java charset for a Windows code page: 65001 is UTF-8, the others windows-<page>. */
    public static String getWindowsCharset(int codePage) {
        return codePage == 65001 ? "UTF-8" : "windows-" + codePage;
    }

    /** Characters that a key press can yield but that the host cannot take. */
    public static boolean isInvalidChar(char c) {
        return c == '\uFFFF' || !Character.isDefined(c);
    }

    public static boolean isJapaneseLocale() {
        return "ja".equals(Locale.getDefault().getLanguage());
    }

    public static boolean isKoreanLocale() {
        return "ko".equals(Locale.getDefault().getLanguage());
    }

    public static boolean isChineseLocale() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /** A content URI for the file, served by the app's FileProvider ("<package>.fileprovider"). */
    public static Uri getFileUri(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    public static void setSoftwareLayer(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public static void setHardwareLayer(View view) {
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /** Unregisters the DeX mode receiver, if one is held. */
    public static synchronized void unregisterDexReceiver(Context context) {
        if (dexReceiver != null) {
            context.unregisterReceiver(dexReceiver);
            dexReceiver = null;
        }
    }

    /** Closes every activity of the app's task. */
    public static void exitApp(Activity activity) {
        activity.finishAffinity();
    }
}
