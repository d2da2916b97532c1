/*
 * Static helpers for the client: locale, region and country checks, screen-size and tablet tests,
 * version strings, URL checks, analytics events, MDM profile mode, root-detection reporting and
 * network-loss handling. Several methods share state. The active store id kept in default
 * preferences decides which TLS feature flag is read, and that flag in turn picks the SSL protocol
 * flag mapping. getMdmMode chains resolveSetupState and resolveProfileMode to produce the CEM
 * label strings. appVersion keeps "1.0" until initVersionString runs. registerNetworkCallback and
 * unregisterNetworkCallbacks share the static connectivityManager and networkCallback fields.
 */
package com.pelvaro.client.Receiver.util;

import app.resources2.LayoutIds;
import resources.ResourceIds;
import app.resources2.ViewIds;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.calraNia.SharedComponentHolder;
import com.pelvaro.client.Receiver.mdm.TalmeRen;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.dialogs.ConfirmDialog;
import com.pelvaro.common.uihdx.root_detection.RootDetector;
import app.payload.PayloadFormationHelper;
import com.pelvaro.mdm.api.MdmSdkFactory;
import com.pelvaro.mdm.api.MdmUtils;
import com.pelvaro.mdm.api.enums.AndroidEnterpriseProfileMode;
import com.pelvaro.mdm.api.models.AndroidEnterpriseProfile;
import com.google.gson.Gson;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import app.analytics.AnalyticsTracker;
import app.format.LocaleUtils;
import app.talmeren.ManagedConfigManager;
import app.talmeren.MdmPolicy;
import flags.FeatureFlags;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidUtil {

    /**
     * Cached version name: getAppVersion returns this default until initVersionString has
     * succeeded once.
     */
    static String appVersion = "1.0";
    /**
     * Set by registerNetworkCallback and kept afterwards; together with networkCallback it tells
     * both the register and unregister methods whether a callback is active.
     */
    static ConnectivityManager connectivityManager;
    /**
     * Non-null only while a callback is registered. It is cleared when registration fails and
     * after unregistering, so a later registerNetworkCallback call can register again.
     */
    static ConnectivityManager.NetworkCallback networkCallback;
    public static final boolean FLAG_ENABLED = true;
    public static final boolean FLAG_SUPPORTED = true;

    /**
     * Returns the default locale's country code, but null for "GB". A GB locale on its own
     * therefore never makes isGdprRegion true, even though "GB" is in its list; the network, SIM
     * or time-zone check must match instead.
     */
    protected static String getLocaleCountry() {
        Locale locale = Locale.getDefault();
        if (locale.getCountry().equals("GB") == true) {
            return null;
        }
        return locale.getCountry();
    }

    /**
     * Any language other than Chinese is passed through exactly as Locale reports it, for example
     * "en" or "de".
     */
    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("zh")) {
            return "zh_CN"; // Switching Chinese ISO code to zh_CN
        }else{
            return language;
        }
    }

    /**
     * Yields a country code only when the manager is present, getPhoneType() returns 1 and the
     * network ISO code is non-empty; every other case gives null, which isGdprRegion treats as no
     * match.
     */
    protected static String getNetworkCountryCode(TelephonyManager mgr) {

        if (mgr != null) {
            if (mgr.getPhoneType() == 1) {
                String country = mgr.getNetworkCountryIso();
                if (!TextUtils.isEmpty(country)) {
                    return country;
                }
            }
        }
        return null;
    }

    /**
     * Detects android version on a device
     *
     * @return returns android version as string. Ex: 10, 11, etc
     */
    public static String getAndroidRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Uses Integer.MAX_VALUE as the bound, so the result lies between 0 and Integer.MAX_VALUE - 1.
     */
    public static int randomInt() {
        return randomIntBelow(Integer.MAX_VALUE);
    }

    /**
     * Draws from a new SecureRandom in [0, bound); if that draw is 0 it draws once more and
     * returns the second value as it is. A bound of 0 or less makes nextInt throw
     * IllegalArgumentException.
     */
    public static int randomIntBelow(int bound) {

        int i = new SecureRandom().nextInt(bound);
        if (i == 0) {
            i = new SecureRandom().nextInt(bound);
        }
        return i;
    }

    /**
     * The MdmPolicy call's return value is not used. Telemetry is sent only when the
     * "allowJailBrokenDevices" key already exists in default preferences, so the default true in
     * getBoolean is never what gets reported. The "GACS" source tag separates this path from the
     * "ICA_File" path in applyJailbreakFromIcaFile.
     */
    public static void applyJailbreakPolicy(@NonNull Context context, @NonNull String storeId) {
        // Apply the policy
        MdmPolicy.isJailBrokenAllowed(ManagedConfigManager.getRestrictionsManager(), storeId);
        // Do an initial telemetry reporting of the value of allowJailBrokenDevices
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains("allowJailBrokenDevices")) {
            reportRootDetection(storeId, String.valueOf(prefs.getBoolean("allowJailBrokenDevices", true)), "GACS");
        }
    }

    /**
     * One Gson instance shared by every logWsuiTrace call; Gson instances are thread-safe, so
     * sharing it across callers is fine.
     */
    private static final Gson gson = new Gson();

    /**
     * Get screen size in dp
     * @return Screen size in dp
     */
    public static ScreenSize getScreenSizeDp() {
        Context ctx = CitrixApplication.getInstance();
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        float density = displayMetrics.density;

        //convert screen sizes to dp
        Display screenDisplay = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        screenDisplay.getSize(screenSize);
        int screenSizeXDp = (int) (screenSize.x/density);
        int screenSizeYDp = (int) (screenSize.y/density);
        return new ScreenSize(screenSizeXDp, screenSizeYDp);
    }

    /**
     * Returns the SIM's ISO country code, or null when the manager is null or the code is empty,
     * so callers only ever see a non-empty code or null.
     */
    protected static String getSimCountryCode(TelephonyManager mgr) {
        if (mgr != null) {
            String simCountry = mgr.getSimCountryIso();
            if (!TextUtils.isEmpty(simCountry)) {
                return simCountry;
            }
        }
        return null;
    }

    /**
     * getActiveStoreId returns "" when no id is stored, so in practice the empty check chooses the
     * path: a stored id reads the flag for that store, otherwise the global flag value is used.
     */
    public static boolean isTlsUpgradeEnabled() {
        String storeId = getActiveStoreId();
        boolean enabled;
        if (storeId != null && !storeId.equals("")) {
            AppLogger.debug("AndroidUtil", "store id is set, using  store id t get TLS version");
            enabled = FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.tlsUpgradeFlag, storeId);
        } else {
            AppLogger.debug("AndroidUtil", "store id is not set, using global store id");
            enabled = FeatureFlags.getInstance().isEnabled(ResourceIds.tlsUpgradeFlag);
        }
        AppLogger.verbose("AndroidUtil", "TLS upgrade LD value: " + enabled);
        return enabled;
    }

    public static String getCurrentTimestamp() {
        return Instant.now().toString();
    }

    /**
     * Both labels start with a space, so callers can append them directly to other text.
     */
    static String getCemLabelForFlag(boolean hasCem) {
        return hasCem ? " " + "AndroidManagement" : " " + "NoCem";
    }

    public static String getCurrentCemLabel() {
        return getCemLabel(getMdmMode());
    }

    /**
     * Mode 2 gives " AndroidManagement", mode 1 gives " NoCem", and any other value, including the
     * 0 that resolveSetupState returns for personal and legacy device-admin modes, gives an empty
     * string.
     */
    public static String getCemLabel(int mdmMode) {
        if (mdmMode == 2) {
            return " " + "AndroidManagement";
        } else if (mdmMode == 1) {
            return " " + "NoCem";
        }
        return "";
    }

    /**
     * Reads the running package's version name each time it is called; if the package is not found
     * it logs and returns "".
     */
    public static String getAppVersionName() {
        Context context = CitrixApplication.getInstance();
        String versionName = "";

        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.info("AndroidUtil", "Name not found");
        }
        return versionName;
    }

    /**
     * Returns the cached field rather than querying the package manager.
     */
    public static String getAppVersion() {
        return appVersion;
    }

    /**
     * The lock on the class makes the exists-then-mkdirs pair run one thread at a time;
     * getWebCacheDir uses the same lock. Both directories sit under the app's private files
     * directory.
     */
    public static synchronized File getAjaxCacheDir() {
        final File cacheDir = new File(CitrixApplication.getInstance().getFilesDir(), "ajax");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Same pattern as getAjaxCacheDir, using the "web_cache" subdirectory.
     */
    public static synchronized File getWebCacheDir() {
        final File cacheDir = new File(CitrixApplication.getInstance().getFilesDir(), "web_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Shows that Anti key logging protection is enabled but not supported.
     */
    public static void showAntiKeyLoggingUnsupported(Activity activity) {
        AppLogger.info("AndroidUtil", "AntiKeyLogging is enabled but not supported, not launching session");
        Toast.makeText(activity, activity.getString(ResourceIds.antiKeyLoggingNotSupported),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the fixed package name rather than context.getPackageName(), so appVersion changes
     * only when that package is installed; otherwise it keeps its earlier value.
     */
    public static void initVersionString(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.pelvaro.Receiver", 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.info("AndroidUtil", "NameNotFoundException initVersionString ");
        }
    }

    /**
     * Takes the first AppProtectionKeyLogging value, which is letters and digits only, and treats
     * exactly "On" or "true" as enabled. Matching is case-sensitive, so "on" or "TRUE" count as
     * off, as does a missing key.
     */
    public static boolean isKeyLoggingEnabled(String icaData) {
        boolean enabled;
        final String patternString = "AppProtectionKeyLogging=([a-zA-Z0-9]+)";
        String value = extractValue(icaData, patternString);
        enabled = value != null && (value.equals("On") || value.equals("true"));
        return enabled;
    }

    public static boolean isEnabledByDefault() {
        return false;
    }

    public static boolean isAppProtectionSupported() {
        return FLAG_SUPPORTED;
    }

    /**
     * Compares only the language, so zh_CN, zh_TW and plain zh all return true.
     */
    public static boolean isChineseLocale() {
        Locale currentLocale = getCurrentLocale();
        return currentLocale != null && currentLocale.getLanguage().equals(LocaleUtils.getLanguageCode(Locale.CHINESE));
    }

    public static boolean isMultiWindowSupported() {
        return false;
    }

    public static boolean isUsageStatsDisabled() {
        return false;
    }

    public static boolean isDelaySettingsEnabled() {
        return false;
    }

    public static boolean hasArcDeviceManagement(Context context) {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Needs full Locale equality with ja_JP or ja, so a Japanese locale with another region, such
     * as ja_US, returns false. isKoreanLocale works the same way with ko_KR and ko.
     */
    public static boolean isJapaneseLocale() {
        Locale currentLocale = getCurrentLocale();
        return currentLocale != null && (currentLocale.equals(Locale.JAPAN) || currentLocale.equals(Locale.JAPANESE));
    }

    public static boolean isKoreanLocale() {
        Locale currentLocale = getCurrentLocale();
        return currentLocale != null && (currentLocale.equals(Locale.KOREA) || currentLocale.equals(Locale.KOREAN));
    }

    /**
     * Parses a JSON trace from the web module into WSUITraceLog. A missing functionality falls
     * back to category "WSUITrace", and a missing logLevel falls back to "info". Level names are
     * matched case-sensitively, so "Warning" or any unknown level is logged as info. A null or
     * empty message makes fromJson return null and is logged as a warning, and malformed JSON is
     * caught and also logged as a warning.
     */
    public static void logWsuiTrace(String wsuiTraceMessage){
        try {
            WSUITraceLog wsuiTrace = gson.fromJson
                    (wsuiTraceMessage, WSUITraceLog.class);
            if(wsuiTrace != null){
                String category = "WSUITrace";
                if(wsuiTrace.getFunctionality() != null){
                    category = wsuiTrace.getFunctionality();
                }
                final String logLevel = Optional.ofNullable(wsuiTrace.getLogLevel()).orElse("info");
                switch (logLevel) {
                    case "warning":
                        AppLogger.traceWarning2("AndroidUtil", category, wsuiTrace.getTraceMessage());
                        break;
                    case "error":
                        AppLogger.traceError2("AndroidUtil", category, wsuiTrace.getTraceMessage());
                        break;
                    case "fatal":
                        AppLogger.traceFatal2("AndroidUtil", category, wsuiTrace.getTraceMessage());
                        break;
                    default:
                        AppLogger.traceInfo2("AndroidUtil", category, wsuiTrace.getTraceMessage());
                        break;
                }
            }
            else{
                AppLogger.traceWarning2("AndroidUtil", "WSUITrace", "Did not get valid AOT message from Workspace UI (Web module)");
            }
        }
        catch (Exception e){
            AppLogger.traceWarning2("AndroidUtil", "WSUITrace", "Failed to parse trace log from Workspace" +
                " UI (Web module) with error: " + e.getLocalizedMessage());
        }
    }

    /**
     * DENSITY_MEDIUM is the 160 dpi baseline, so 160 dpi and lower screens count as low density.
     */
    public static boolean isLowDensityScreen() {
        Context context = CitrixApplication.getInstance();
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        return densityDpi <= DisplayMetrics.DENSITY_MEDIUM;
    }

    /**
     * Runs only while "firstLaunch" is true, which is also the default when the key is missing.
     * The event is sent first and the flag is then written false, so later launches skip it. A
     * null installer, for example when getInstallerPackageName fails, is reported as Others /
     * "Direct Installation".
     */
    public static void recordFirstLaunchSource(Context context, SharedPreferences appPrefs) {
        if (appPrefs.getBoolean("firstLaunch", true)) {
            String installerPackageName = getInstallerPackageName(context, context.getPackageName());

            Map<String, String> eventData = new HashMap<>();

            if (installerPackageName != null && installerPackageName.equals("com.android.vending")) {
                eventData.put("Param1", "PlayStore");
            } else {
                eventData.put("Param1", "Others");
            }

            eventData.put("Param2", installerPackageName != null ? installerPackageName : "Direct Installation");

            AnalyticsTracker.getInstance().trackEvent("App_Installation_Source", eventData);

            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putBoolean("firstLaunch", false);
            editor.apply();
        }
    }

    /**
     * A network that is still connecting also counts as connected; having no active network gives
     * false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) CitrixApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null ? activeNetwork.isConnectedOrConnecting() : false;
    }

    public static URL buildUrl(String serverUrl) {
        URL url = null;
        try {
            if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
                serverUrl = "https://" + serverUrl;
            }
            url = new URL(serverUrl);
        } catch (MalformedURLException e) {
            AppLogger.info("AndroidUtil", e.getLocalizedMessage());
        }
        return url;
    }

    /**
     * Any failure, including a package that is not found, returns null; recordFirstLaunchSource
     * reads null as a direct installation.
     */
    public static String getInstallerPackageName(Context context, String packageName) {
        try {
            InstallSourceInfo installSourceInfo = context.getPackageManager().getInstallSourceInfo(packageName);
            return installSourceInfo.getInstallingPackageName();
        } catch (Exception e) {
            return null; // Package not found
        }
    }

    /**
     * Maps the two protection switches to one of four analytics labels, checking the "both
     * enabled" case first so it isn't reported as a single protection.
     */
    public static String getAppProtectionState(boolean antiScreenCapture, boolean antiKeyLogging) {
        if (antiScreenCapture && antiKeyLogging) {
            return "App_Protection_Both_Enabled";
        } else if (antiScreenCapture) {
            return "App_Protection_Anti_Screen_Capture_Enabled";
        } else if (antiKeyLogging) {
            return "App_Protection_Anti_Key_Logging_Enabled";
        }
        return "App_Protection_Disabled";
    }

    public static void logAppProtectionEvent(String eventParam1, String eventParam2) {
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("Param1", eventParam1);
        eventParams.put("Param2", eventParam2);
        AnalyticsTracker.getInstance().trackEvent("App Protection", eventParams);

    }

    /**
     * Returns false only when the storeUrl resource equals "dummy-store-url", ignoring case; any
     * other value counts as configured.
     */
    public static Boolean isStoreUrlConfigured() {
        return !CitrixApplication.getInstance().getString(ResourceIds.storeUrl).equalsIgnoreCase("dummy-store-url");
    }

    /**
     * Builds and shows the dialog only when "disableCWAOnPersonalProfile" is true; otherwise
     * nothing is shown and null is returned, so callers must handle null. The positive button
     * uninstalls and finishes the activity, and the negative button only finishes it.
     */
    public static ConfirmDialog buildPersonalProfileDialog(final AppPreferences2 appPrefs, Activity activity) {
        if (appPrefs.getBoolean("disableCWAOnPersonalProfile", false)) {
            ConfirmDialog confirmDialog = new ConfirmDialog(activity, activity.getLayoutInflater());
            confirmDialog.showConfirm(
                    ResourceIds.personalProfileTitle,
                    ResourceIds.personalProfileMessage,
                    ResourceIds.personalProfileUninstall,
                    ResourceIds.exitButton,
                    () -> uninstallAndFinish(activity),
                    activity::finish
            );
            return confirmDialog;
        }
        return null;
    }

    /**
     * Passes the application context, which is why launchUninstallIntent adds
     * FLAG_ACTIVITY_NEW_TASK: starting an activity from a non-activity context needs it.
     */
    private static void uninstallAndFinish(Activity activity) {
        launchUninstallIntent(activity.getApplicationContext());
        activity.finish();
    }

    public static boolean isSameUrlEndpoint(String url1, String url2) {
        try {
            URL u1 = new URL(url1);
            URL u2 = new URL(url2);

            return u1.getProtocol().equals(u2.getProtocol())
                    && u1.getHost().equals(u2.getHost())
                    && u1.getPath().equals(u2.getPath());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same comparison as isSameUrlEndpoint but through Uri.parse, with no exception handling, and
     * it returns a boxed Boolean.
     */
    public static Boolean isSameUriEndpoint(String url1, String url2) {
        Uri u1 = Uri.parse(url1);
        Uri u2 = Uri.parse(url2);

        return u1.getScheme().equals(u2.getScheme())
                && u1.getHost().equals(u2.getHost())
                && u1.getPath().equals(u2.getPath());
    }

    public static boolean isJailbroken(){
        return PayloadFormationHelper.isDeviceRooted(getAppContext());
    }

    /**
     * finishAffinity first closes this task's activities; the process is then killed, and
     * System.exit(0) comes after that.
     */
    public static void exitApp(Activity activity) {
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static boolean hasAllFilesAccess() {
        // get the status of “MANAGE_EXTERNAL_STORAGE” permission
        return Environment.isExternalStorageManager();
    }
    
    /**
     * Returns capture group 1 of the first match, so the pattern must define at least one group.
     * No match gives null, and any exception, including a null icaData or a bad pattern, is logged
     * and also gives null.
     */
    public static String extractValue(String icaData, String patternString) {
        String extractedValue;
        try {
            Pattern pattern = Pattern.compile(patternString);
            Matcher matcher = pattern.matcher(icaData);
            if (matcher.find()) {
                extractedValue = matcher.group(1);
            } else {
                extractedValue = null;
            }
            return extractedValue;
        } catch (Exception e) {
            AppLogger.info("AndroidUtil", "Exception while extracting value from icaData: " + e.getMessage());
            return null;
        }
    }

    /**
     * The scale factor uses the stable density, so the user's display-size setting does not change
     * the result. For example, density 3.0 at 480 dpi with a stable 420 dpi gives 3.0 * 420 / 480
     * = 2.625. Factors below 1 are raised to 1. Both sides must reach 600 dp. Otherwise, the
     * diagonal decides: 1080 x 2340 px at 400 dpi is about 2.7 x 5.85 in, a 6.44 in diagonal,
     * which is not over 7.75, so the result is false.
     */
    public static boolean isTabletLayout600(final Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        Point realScreenSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realScreenSize);

        int screenWidth = realScreenSize.x;
        int screenHeight = realScreenSize.y;

        int stableDensity = getStableDensityDpi();
        float scaleFactor = metrics.density * stableDensity / metrics.densityDpi;
        scaleFactor = (scaleFactor < 1) ? 1 : scaleFactor;

        int screenWidthDp = (int) ((float) screenWidth / scaleFactor);
        int screenHeightDp = (int) ((float) screenHeight / scaleFactor);

        if (screenWidthDp >= 600 && screenHeightDp >= 600) {
            return true;
        } else {
            float xInches = (float) screenWidth / metrics.xdpi;
            float yInches = (float) screenHeight / metrics.ydpi;
            double diagInches = Math.sqrt(Math.pow(xInches, 2)+  Math.pow(yInches, 2));
            return diagInches > 7.75;
        }
    }

    /**
     * When the TLS upgrade flag is on, only the TLS 1.2 and TLS 1.3 settings keep their own
     * values; TLS 1.1, compatibility mode and every other setting fall to the default 1. With the
     * flag off, TLS 1.1 maps to 2 and compatibility mode to 16.
     */
    public static int getSslSdkProtocolFlags(PreferencesContract.SSLSdkSetting setting) {
        if(isTlsUpgradeEnabled()) {
            return  switch (setting) {
                case SSLSDK_TLSV_TLS1_2 -> 4;
                case SSLSDK_TLSV_TLS1_3 -> 8;
                default -> 1;
            };
        }
        else {
            return switch (setting) {
                case SSLSDK_TLSV_TLS1_2 -> 4;
                case SSLSDK_TLSV_TLS1_3 -> 8;
                case SSLSDK_TLSV_TLS1_1 -> 2;
                case SSLSDK_TLSV_NETSCALER_COMPATIBILITY_MODE -> 16;
                default -> 1;
            };
        }
    }

    /**
     * Uses the current density directly rather than the stable one, and accepts either
     * orientation. For example, 2560 x 1600 px at density 2.0 is 1280 x 800 dp, which passes. The
     * diagonal fallback over 7.75 in is the same as in isTabletLayout600.
     */
    public static boolean isTabletLayout1024(final Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        Point realScreenSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realScreenSize);

        int screenWidth = realScreenSize.x;
        int screenHeight = realScreenSize.y;

        float scaleFactor = metrics.density;
        scaleFactor = (scaleFactor < 1) ? 1 : scaleFactor;

        int screenWidthDp = (int) ((float) screenWidth / scaleFactor);
        int screenHeightDp = (int) ((float) screenHeight / scaleFactor);

        if ((screenWidthDp >= 1024 && screenHeightDp >= 600) || (screenHeightDp >= 1024 && screenWidthDp >= 600)) {
            return true;
        } else {
            float xInches = (float) screenWidth / metrics.xdpi;
            float yInches = (float) screenHeight / metrics.ydpi;
            double diagInches = Math.sqrt(Math.pow(xInches, 2)+  Math.pow(yInches, 2));
            return diagInches > 7.75;
        }
    }

    /**
     * Returns "" when no id has been stored; setActiveStoreId writes the same "activestoreid" key
     * in the same default preferences.
     */
    public static String getActiveStoreId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext());
        return prefs.getString("activestoreid", "");
    }

    /**
     * Builds a new decoder on each call, because CharsetDecoder keeps per-decode state. A null
     * array also fails inside the try and yields false.
     */
    public static boolean isValidUtf8(byte[] input) {
        // Create a UTF-8 charset decoder
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        // Set the behavior for malformed input and unmappable characters to REPORT
        decoder.onMalformedInput(CodingErrorAction.REPORT);
        decoder.onUnmappableCharacter(CodingErrorAction.REPORT);

        try {
            // Attempt to decode the input byte array
            decoder.decode(ByteBuffer.wrap(input));
            // If successful, the input is valid UTF-8
            return true;
        } catch (Exception e) {
            // If an exception is thrown, the input is not valid UTF-8
            return false;
        }
    }

    /**
     * Gets the application context
     *
     * @return Context
     */
    public static Context getAppContext() {
        return CitrixApplication.getInstance().getApplicationContext();
    }

    /**
     * Returns true as soon as one source matches, checked in order: network country, SIM country,
     * locale country, then the default time zone. Codes are upper-cased before lookup, because the
     * list holds upper-case codes; a null code never matches.
     */
    public static boolean isGdprRegion() {
        final TelephonyManager tm = (TelephonyManager) CitrixApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Format of each value in regions should be non-postal abbreviation: ISO 3166
        String[] regions = {
                "BE",                   //Belgium
                "EL",                   //Greece
                "LT",                   //Lithuania
                "PT",                   //Portugal
                "BG",                   //Bulgaria
                "ES",                   //Spain
                "LU",                   //Luxembourg
                "RO",                   //Romania
                "CZ",                   //Czech Republic
                "FR",                   //France
                "HU",                   //Hungary
                "SI",                   //Slovenia
                "DK",                   //Denmark
                "HR",                   //Croatia
                "MT",                   //Malta
                "SK",                   //Slovakia
                "DE",                   //Germany
                "IT",                   //Italy
                "NL",                   //Netherlands
                "FI",                   //Finland
                "EE",                   //Estonia
                "CY",                   //Cyprus
                "AT",                   //Austria
                "SE",                   //Sweden
                "IE",                   //Ireland
                "LV",                   //Latvia
                "PL",                   //Poland
                "CH",                   //Switzerland
                "NO",                   //Norway
                "IS",                   //Iceland
                "LI",                   //Liechtenstein
                "GR",                   //Greece
                "GB",                   //United Kingdom
        };
        return Arrays.asList(regions).contains(toUpperCaseOrNull(getNetworkCountryCode(tm))) ||
                Arrays.asList(regions).contains(toUpperCaseOrNull(getSimCountryCode(tm))) ||
                Arrays.asList(regions).contains(toUpperCaseOrNull(getLocaleCountry())) ||
                isEuropeanTimeZone();
    }

    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static boolean isHttpUrl(String value) {
        if (TextUtils.isEmpty(value)) return false;
        // Trim whitespaces (spaces, tabs, etc.)
        String urlString = value.trim();
        boolean hasHttpPrefix = urlString.toLowerCase().startsWith("http://") ||
                urlString.toLowerCase().startsWith("https://");
        boolean isUrlFormatValid = false;
        if (hasHttpPrefix) {
            // check the URL conforms the standard format
            try {
                new URL(urlString);
                isUrlFormatValid = true;
            } catch (MalformedURLException e) {
                isUrlFormatValid =  false;
            }
        }
        return hasHttpPrefix && isUrlFormatValid;
    }

    /**
     * Needs an exact match on the default zone ID, so "Europe/London" matches while "UTC" or a
     * zone not in the list, such as "Europe/Kiev", returns false.
     */
    protected static boolean isEuropeanTimeZone() {
        String[] timeZones = new String[] {
                "Europe/Amsterdam",
                "Europe/Andorra",
                "Europe/Athens",
                "Europe/Belfast",
                "Europe/Berlin",
                "Europe/Bratislava",
                "Europe/Brussels",
                "Europe/Bucharest",
                "Europe/Budapest",
                "Europe/Busingen",
                "Europe/Copenhagen",
                "Europe/Dublin",
                "Europe/Gibraltar",
                "Europe/Helsinki",
                "Europe/Isle_of_Man",
                "Europe/Jersey",
                "Europe/Lisbon",
                "Europe/Ljubljana",
                "Europe/London",
                "Europe/Luxembourg",
                "Europe/Madrid",
                "Europe/Malta",
                "Europe/Mariehamn",
                "Europe/Monaco",
                "Europe/Oslo",
                "Europe/Paris",
                "Europe/Prague",
                "Europe/Riga",
                "Europe/Rome",
                "Europe/Sofia",
                "Europe/Stockholm",
                "Europe/Tallinn",
                "Europe/Vaduz",
                "Europe/Vienna",
                "Europe/Vilnius",
                "Europe/Warsaw",
                "Europe/Zagreb",
                "Europe/Zurich"
        };
        TimeZone timezone = TimeZone.getDefault();
        return Arrays.asList(timeZones).contains(timezone.getID());
    }

    public static boolean isIcaSridKey(String key) {
        return key.equals("ica_srid");
    }

    /**
     * Reads the current execution profile; every mode other than the re-mapped legacy device-admin
     * case is returned unchanged.
     */
    public static AndroidEnterpriseProfileMode resolveProfileMode(MdmUtils mdmUtils){
        AndroidEnterpriseProfile profile = mdmUtils.getCurrentExecutionProfile();
        AndroidEnterpriseProfileMode profileMode = profile.getMode();

        // A Device Admin profile whose admin package is not Secure Hub belongs to some other app,
        // so fall back to Personal
        if (profileMode == AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN && !mdmUtils.isSecureHubPackageName(profile.getAdminPackageName())) {
            AppLogger.verbose("AndroidUtil", "SH is not DA, changing mode to Personal profile. DA is " + profile.getAdminPackageName());
            profileMode = AndroidEnterpriseProfileMode.PERSONAL;
        }

        return profileMode;
    }

    /**
     * Kills only the first running process whose name contains ":wfica" and returns true; returns
     * false when none is found.
     */
    public static boolean killWficaProcesses() {
        ActivityManager manager = (ActivityManager) CitrixApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo pi : processInfoList) {
            if (pi.processName.contains(":wfica")) {
                android.os.Process.killProcess(pi.pid);
                AppLogger.verbose("AndroidUtil", "stopping hdx process");
                return true;
            }
        }
        return false;
    }

    /**
     * Hard-coded values; getReleaseVersion is the first three parts of the build number.
     */
    public static String getBuildNumber() {
        return "25.11.0.62";
    }
    public static  String getReleaseVersion() {
        return "25.11.0";
    }

    static Locale getCurrentLocale() {
        return LocaleUtils.getDefaultLocale();
    }

    /**
     * The value pattern also allows '-', unlike the key-logging pattern. Nothing is reported when
     * the key is absent or extraction fails.
     */
    public static void applyJailbreakFromIcaFile(String activeStoreId, String icaData) {
        final String allowJailBreakValue = extractValue(icaData, "AllowJailBrokenDevices=([a-zA-Z0-9-]+)");
        if(allowJailBreakValue != null) {
            reportRootDetection(activeStoreId, allowJailBreakValue, "ICA_File");
        }
    }

    /**
     * DENSITY_DEVICE_STABLE is the device's density without the user's display-size scaling;
     * isTabletLayout600 relies on this.
     */
    public static int getStableDensityDpi() {
        return DisplayMetrics.DENSITY_DEVICE_STABLE;
    }

    /**
     * A second call while both fields are set is logged and ignored. If the registration call
     * throws, only networkCallback is cleared, so the next call tries again. onAvailable does
     * nothing; only onLost acts, by asking the shared component to show an error.
     */
    public static void registerNetworkCallback(Context context) {
        if (connectivityManager != null && networkCallback != null) {
            AppLogger.severe("AndroidUtil", "Network callback already registered.");
            return;
        }
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        new NetworkRequest.Builder().build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Network available
            }

            @Override
            public void onLost(Network network) {
                // Call method that handles network lost
                SharedComponentHolder.acquire().getComponent().showError(null);
            }
        };
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            networkCallback = null;
            AppLogger.info("AndroidUtil", "Exception in registering network callback: " + e.getMessage());
        }
    }

    /**
     * Runs only when a callback is active. The finally block clears networkCallback even if
     * unregistering throws, so a later registerNetworkCallback is not blocked by the
     * already-registered guard.
     */
    public static void unregisterNetworkCallbacks() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                AppLogger.info("AndroidUtil", "Exception in unregistering network callback: " + e.getMessage());
            }
            finally {
                networkCallback = null;
            }
        }
    }

    /**
     * Returns the large-heap memory class, in megabytes, from ActivityManager.
     */
    public static int getMem(ActivityManager manager) {
        return manager.getLargeMemoryClass();
    }

    public static String getLocalIpv4Address() {
        try {
            String ipv4;
            List<NetworkInterface> networkInterfaceList = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface networkInterface : networkInterfaceList) {
                List<InetAddress> inetAddressList = Collections.list(networkInterface.getInetAddresses());

                for (InetAddress inetAddress : inetAddressList) {
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            ipv4 = inetAddress.getHostAddress();
                            return ipv4;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppLogger.severe("AndroidUtil", ex.toString());
        }
        return "127.0.0.1";
    }

    /**
     * Lets isGdprRegion pass null codes straight into list lookups, where null never matches.
     */
    public static String toUpperCaseOrNull(String str) {
        if(str == null) {
            return null;
        } else {
            return str.toUpperCase();
        }
    }

    /**
     * Legacy device admin and personal modes give 0, which getCemLabel turns into an empty label;
     * all other modes give 1 or 2 as described inline.
     */
    static int resolveSetupState(final MdmUtils mdmUtil, final AppPreferences2 appPrefs) {
        int retval;

        AndroidEnterpriseProfileMode mode = AndroidUtil.resolveProfileMode(mdmUtil);
        AppLogger.verbose("AndroidUtil", "Current Mode: " + mode.name());
        if (mode == AndroidEnterpriseProfileMode.LEGACY_DEVICE_ADMIN || mode == AndroidEnterpriseProfileMode.PERSONAL) {
            retval = 0;
        } else {
            // Android management (2) only once work profile setup was launched or this is the MAM setup app,
            // otherwise no CEM (1)
            AppLogger.info("AndroidUtil", "mdmUtil.isMamSetupApp() " + mdmUtil.isMamSetupApp());
            if (!appPrefs.getBoolean("workprofile_setup_launched", false) && !mdmUtil.isMamSetupApp()) {
                retval = 1;
            } else {
                retval = 2;
            }
        }

        return retval;
    }

    /**
     * Creates a new MdmUtils on each call, so the mode reflects the profile state at the time of
     * the call.
     */
    public static int getMdmMode() {
        final MdmUtils mdmUtil = new MdmSdkFactory().createMdmUtils(CitrixApplication.getInstance(), TalmeRen.INSTANCE);
        final AppPreferences2 appPrefs = AppPreferences2.getInstance();
        return resolveSetupState(mdmUtil, appPrefs);
    }

    /**
     * Saves the policy only when the root-detection flag is enabled for this store id; otherwise
     * the value is dropped.
     */
    public static void reportRootDetection(@NonNull String storeId, @Nullable String value, @NonNull String source) {
        if (FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.rootDetectionFlag, storeId)) {
            RootDetector.Companion.getInstance(CitrixApplication.getAppContext()).savePolicy(storeId, value, source);
        }
    }

    /**
     * Inflates the custom layout with no parent, sets the message on its text view and shows it as
     * a long toast.
     */
    public static void showToast(android.content.Context context, String message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(LayoutIds.customToast, null);

        TextView textView = layout.findViewById(ViewIds.toastText);
        textView.setText(message);

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public static File createFile(String filePath) {
        return new File(filePath);
    }

    /**
     * Returns the raw List that PackageManager gives, with each entry's meta-data loaded.
     */
    public static List getInstalledApplications2(Context context) {
        return context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background,
     * so getActiveStoreId sees the new id straight away.
     */
    public static void setActiveStoreId(String storeId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext());
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("activestoreid", storeId);
        ed.apply();
    }

    /**
     * The "package:" data URI names this app, so the system delete action asks to uninstall the
     * running app itself.
     */
    public static void launchUninstallIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
