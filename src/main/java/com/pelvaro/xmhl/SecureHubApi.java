package com.pelvaro.xmhl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * What this app asks of SecureHub through the XMHL library: its status and apps, installs, and the
 * sign-in the two apps share.
 */
public final class SecureHubApi {
    private static final String SECURE_HUB = "com.zenprise";
    /** The XMHL version this library speaks (XmhlInfo serves version 1 only). */
    private static final int XMHL_VERSION = 1;
    /** SecureStorage's item key of the shared sign-in. */
    private static final int AUTH_INFO = 1;

    private SecureHubApi() {
    }

    public static int getXmhlVersion() {
        return XMHL_VERSION;
    }

    public static XmhlInfo.StatusInfo getStatus(Context context) {
        return XmhlInfo.getStatus(context);
    }

    /** The managed apps SecureHub has installed. */
    public static List getManagedApps(Context context) {
        return XmhlInfo.getInstalledApps(context);
    }

    /** The store apps SecureHub is installing now. */
    public static List getStoreApps(Context context) {
        return XmhlInfo.getInstallingApps(context);
    }

    /** Asks SecureHub to install the app; SecureRPC's reply code, -1 when SecureHub cannot be reached. */
    public static int installApp(Context context, String packageName, String displayName) {
        return SecureRPC.installApp(context, SECURE_HUB, packageName, displayName);
    }

    /** Asks SecureHub to sign its user in; SecureRPC's reply code, -1 when SecureHub cannot be reached. */
    public static int signInToSecureHub(Context context) {
        return SecureRPC.signInToSecureHub(context, SECURE_HUB);
    }

    public static SecureStorage.AuthInfo getAuthInfo(Context context) {
        return SecureStorage.getAuthInfo(context);
    }

    public static void saveAuthInfo(Context context, SecureStorage.AuthInfo authInfo) {
        SecureStorage.saveAuthInfo(context, authInfo);
    }

    /** Forgets the sign-in shared with SecureHub. */
    public static void resetHub(Context context) {
        new SecureStorage().deleteAll(context, AUTH_INFO);
    }

    public static long getHubVersionCode(Context context) {
        PackageInfo info = hubPackage(context);
        return info == null ? -1 : info.getLongVersionCode();
    }

    public static int getSecureHubVersion(Context context) {
        return (int) getHubVersionCode(context);
    }

    /** The device id SecureHub enrolled this device with; null when SecureHub does not answer. */
    public static String getHubDeviceId(Context context) {
        Uri uri = new Uri.Builder().scheme("content").authority("com.pelvaro.work.xmhl.XMHLProvider").path("deviceId").build();
        try (Cursor cursor = new ProviderUtil().queryProvider(context, uri)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("deviceId")) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Opens SecureHub, whose settings are on its main screen; ActivityNotFoundException when it is missing. */
    public static void openHubSettings(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(SECURE_HUB);
        if (intent == null) {
            throw new android.content.ActivityNotFoundException(SECURE_HUB + " is not installed");
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static PackageInfo hubPackage(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(SECURE_HUB, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
