/*
 * Static helpers that read app and device metadata from Android services, plus a small shared
 * analytics state: an enabled flag and a session id. App lookups log an error and return null when
 * the package manager cannot find this package. The country lookup tries the network first, then
 * the SIM, and uses the locale country only when the telephony service is unavailable. It returns
 * a display name rather than an ISO code. The state accessors are synchronized on the class, so
 * reads and writes of the flag and session id do not interleave.
 */
package com.pelvaro.sdk.analytics.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelvaro.sdk.logging.api.Logger;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The DeviceInfo class is responsible to get metadata information related to device and mobile application
 *
 * @hide
 */
public abstract class DeviceInfo {
    public static String getAppVersion(Context context) {
        String packageName = context.getPackageName();
        PackageManager manager = context.getPackageManager();
        String appVersion = null;

        try {
            // Flag 0 asks for no extra package data; versionName itself can still be null if the
            // app declares none.
            appVersion = manager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            logger.error("Failed to retrieve package info for " + packageName);
        }
        return appVersion;
    }

    public static String getAppName(Context context) {
        String packageName = context.getPackageName();
        PackageManager manager = context.getPackageManager();
        String appName = null;
        try {
            // The label is converted with toString because getApplicationLabel returns a
            // CharSequence.
            ApplicationInfo applicationInfo = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            appName = manager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            logger.error("Failed to retrieve package info for " + packageName);
        }
        return appName;
    }

    public static String getPackageName(Context appContext) {
        return appContext.getPackageName();
    }

    public static String getDeviceType() {
        return "mobile";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersionString() {
        return getOsName() + " " + getOsVersion();
    }

    public static String getBrand() { return Build.BRAND; }

    public static String getModel() { return Build.MODEL; }

    public static String getDeviceName(Context appContext) {
        ContentResolver cr = appContext.getContentResolver();
        // Settings.Global.getString returns null when the device has no name stored.
        return Settings.Global.getString(cr, Settings.Global.DEVICE_NAME);
    }

    public static String getSdkVersion() {
        // The first match of digits.digits.digits is returned, so "Release_25.7.0" yields
        // "25.7.0"; with no match the whole string comes back unchanged.
        String sdkVersion = "Release_25.7.0";
        final String SDK_VERSION_PATTERN = "\\d+\\.\\d+\\.\\d+";
        Pattern pattern = Pattern.compile(SDK_VERSION_PATTERN);
        Matcher matcher = pattern.matcher(sdkVersion);

        if (matcher.find()) {
            return matcher.group();
        }

        return sdkVersion;
    }

    public static String getLocale() {
        // Locale toString uses underscores, so "en_US" becomes "en-US"; every underscore is
        // replaced.
        return Locale.getDefault().toString().replaceAll("_", "-");
    }

    public static String getLanguage() {
        // The language name is shown in the default locale itself, for example "English" rather
        // than "en".
        return Locale.getDefault().getDisplayLanguage();
    }

    public static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            logger.warning("Could not get TELEPHONY_SERVICE");
            return getCountryName(getLocaleCountry());
        }
        // The SIM is asked only when the network gives no country.
        String country = getNetworkCountry(telephonyManager);

        if (country == null) {
            country = getSimCountry(telephonyManager);
        }

        return getCountryName(country);
    }

    protected static String getSimCountry(TelephonyManager telephonyManager) {
        String country = telephonyManager.getSimCountryIso();
        // Null and empty ISO strings are both treated as missing and give null.
        if (country == null || country.isEmpty()) {
            logger.warning("Could not get user country by Sim");
        } else {
            return country;
        }
        return null;
    }

    protected static String getNetworkCountry(TelephonyManager telephonyManager) {
        // Only GSM phones are asked for the network country; other phone types always fall through
        // to the warning and null.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            String country = telephonyManager.getNetworkCountryIso();
            if (country != null && !country.isEmpty()) {
                return country;
            }
        }
        logger.warning("Could not get user country by network");
        return null;
    }

    protected static String getLocaleCountry() {
        Locale currentLocale = Locale.getDefault();
        // A GB locale country is deliberately turned into null here rather than returned.
        if (currentLocale.getCountry().equals("GB")) {
            logger.warning("Skipping locale GB");
            return null;
        }
        return currentLocale.getCountry();
    }

    private static String getCountryName(String countryCode) {
        // The Locale constructor upper-cases the code, so "us" gives "United States" when the
        // default locale is English; an empty code gives an empty name.
        return new java.util.Locale("", countryCode).getDisplayCountry();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as available; whether it actually reaches the internet is not
        // checked.
        if (connectivityManager != null && connectivityManager.getActiveNetwork() != null) {
            return true;
        }
        return false;
    }

    public static synchronized String getSessionId() {
        return sessionId;
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static synchronized void setSessionId(String currentSessionId) {
        sessionId = currentSessionId;
    }

    /**
     * Analytics starts disabled, and the session id is empty until setSessionId is called.
     */
    private static boolean enabled = false;
    private static String sessionId = "";
    private static final Logger logger = Logger.getLogger("AnalyticsState");
}
