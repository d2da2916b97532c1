/*
 * Wraps the Secure Hub library calls the app needs behind one shared object. These cover status
 * checks (installed, enrolled, library version), install and sign-in requests, stored
 * authentication data, and launching Secure Hub, a store page or another installed app. Callers
 * reach it through getInstance, which returns the single instance kept in a nested holder class.
 * Methods without a Context parameter use the application Context from CitrixApplication, so they
 * run without an Activity. That is why the intents they start carry FLAG_ACTIVITY_NEW_TASK. The
 * three status checks each fetch a fresh StatusInfo and treat a null one as false.
 */
package com.pelvaro.client.Receiver.XMHelper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.xmhl.SecureHubApi;
import com.pelvaro.xmhl.SecureStorage;
import com.pelvaro.xmhl.XmhlInfo;

import java.util.List;

public class XMAdapter {

    public static final String LOG_TAG = "XMAdapter";

    /**
     * Install outcomes the views work with (MainScreenView.installApp,
     * StoreBrowserView.onInstallResult); installApp in this class returns Secure Hub's raw int
     * instead.
     */
    public enum InstallAppResult {
        RESULT_SUCCESS,
        RESULT_ERROR,
        USER_CANCELLED
    }


    /**
     * Protected constructor.
     */
    protected XMAdapter() {
    }

    /**
     * The holder class is loaded on the first call, so the instance is created lazily, and the
     * JVM's class initialisation runs that creation once even under concurrent first calls.
     */
    public static XMAdapter getInstance() {
        return XMAdapterHolder.instance;
    }

    private static abstract class XMAdapterHolder {
        static final XMAdapter instance = new XMAdapter();
    }

    public void resetHub() {
        SecureHubApi.resetHub(CitrixApplication.getInstance().getContext());
    }

    public void launchSecureHub() {
        final Context context = CitrixApplication.getInstance().getContext();
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage("com.zenprise");
        launchIntent.putExtra("flipToWorkspace", true);
        // Android requires this flag when an activity is started from a non-Activity Context such
        // as the application Context used here.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    public long getHubVersionCode(Context context) {
        return SecureHubApi.getHubVersionCode(context);
    }


    public List getManagedApps(Context context) {
        return SecureHubApi.getManagedApps(context);
    }


    public List getStoreApps(Context context) {
        return SecureHubApi.getStoreApps(context);
    }


    public String getHubDeviceId() {
        return SecureHubApi.getHubDeviceId(CitrixApplication.getInstance().getContext());
    }

    /**
     * Opens the store details page for appPackage through an ACTION_VIEW intent, so whichever
     * installed app handles that web address opens it. A null context is logged and ignored.
     * appPackage is appended as it is, so a null package becomes the text null in the address.
     */
    public void goToPlayStore2(Context context, String appPackage) {
        if (null == context) {
            AppLogger.verbose(LOG_TAG, "Received null context for goToPlayStore()");
            return;
        }


        AppLogger.warn(LOG_TAG, "goToPlayStore: " + appPackage);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        AppLogger.warn(LOG_TAG, "Play store url:" + "http://play.google.com/store/apps/details?id=" + appPackage);
        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackage));
        // NEW_TASK lets the caller pass any Context, including a non-Activity one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * pass the Managed App info to Secure Hub for installation
     *
     * @return Installation request response
     */

    public int installApp(final String packageName, final String displayName, final Context context) {
        // The request is logged at warn level, and Secure Hub's int answer is returned unchanged
        // for the caller to map.
        AppLogger.warn(LOG_TAG, "Install App request for App: " + packageName + " App Name: " + displayName);
        return SecureHubApi.installApp(context, packageName, displayName);
    }

    /**
     * Asks Secure Hub to sign the user in online, as installApp's answer -2 requests; returns the
     * install result that follows.
     */
    public int requestOnlineSignIn(Context context) {
        return SecureHubApi.signInToSecureHub(context);
    }

    /**
     * Open Secure Hub Settings activity.
     */
    public void openHubSettings(Context context) {
        // Only ActivityNotFoundException is caught, the error raised when no activity can handle
        // the settings intent; the call then only logs it.
        try {
            SecureHubApi.openHubSettings(context);
        } catch (ActivityNotFoundException e) {
            AppLogger.error(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Flags 0 ask for no extra package data, because only whether PackageManager knows the package
     * matters. NameNotFoundException means the package is absent and gives false.
     */
    public boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * False unless Secure Hub returns a status with shEnrolled set; a null status gives false.
     */
    public boolean isSecureHubEnrolled(Context context) {
        boolean isSHEnrolled = false;
        final XmhlInfo.StatusInfo shStatus = SecureHubApi.getStatus(context);
        if (shStatus != null) {
            isSHEnrolled = shStatus.shEnrolled;
            AppLogger.warn(LOG_TAG, "isSHEnrolled" + shStatus.shEnrolled);
        }
        return isSHEnrolled;
    }


    /**
     * Same pattern as isSecureHubEnrolled, but reads the installed field.
     */
    public boolean isSecureHubInstalled(Context context) {
        boolean isSecureHubInstalled = false;
        final XmhlInfo.StatusInfo shStatus = SecureHubApi.getStatus(context);
        if (shStatus != null) {
            isSecureHubInstalled = shStatus.installed;
            AppLogger.warn(LOG_TAG, "isInstalled" + shStatus.installed);
        }
        return isSecureHubInstalled;
    }

    /**
     * True when the XMHL version from SecureHubApi.getXmhlVersion is greater than the one in
     * Secure Hub's status. A null status or a reported version of -1 gives false. Example: local 7
     * and hub 6 give true; local 6 and hub 6, or hub -1, give false.
     */
    public boolean isXmhlUpdateRequired(Context context) {
        boolean isMinimumVersion = false;
        final XmhlInfo.StatusInfo shStatus = SecureHubApi.getStatus(context);
        if (shStatus != null) {
            final int shInstalledXmhlVersion = shStatus.xmhlVersion;
            AppLogger.verbose(LOG_TAG, "SecureHub's XMHL version: " + shInstalledXmhlVersion);
            if (shInstalledXmhlVersion != -1) {
                isMinimumVersion = (
                        (SecureHubApi.getXmhlVersion())
                                > shStatus.xmhlVersion
                );
            }
        }
        return isMinimumVersion;
    }


    /**
     * Starts the launcher activity of bundleID from the application Context. A package without a
     * launch intent is skipped silently. Any Exception while starting the activity is logged, so
     * none escapes.
     */
    public void launchApplication(String bundleID) {
        try {
            final Context context = CitrixApplication.getInstance().getContext();
            PackageManager packageManager = context.getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(bundleID);
            if (launchIntent != null) {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        } catch (Exception e) {

            AppLogger.error(LOG_TAG, "Failed to launch application : Activity could not be started", e);
        }
    }

    /**
     * Saves the URL, token and password to Secure Hub's storage only when no AuthInfo is stored
     * yet. If one exists it is kept and the arguments are dropped, so this never replaces stored
     * data.
     */
    public void storeAuthData(String clmUrl, String userToken, String password) {
        SecureStorage.AuthInfo authInfo1 = SecureHubApi.getAuthInfo(CitrixApplication.getInstance().getContext());
        if (authInfo1 != null) {
            AppLogger.verbose(LOG_TAG, "AuthData Exists");
        } else {

            SecureStorage.AuthInfo authInfo = new SecureStorage.AuthInfo(clmUrl, userToken, password);


            SecureHubApi.saveAuthInfo(CitrixApplication.getInstance().getContext(), authInfo);
        }

    }

    /**
     * Separate from getHubVersionCode, which returns a long from a different SecureHubApi call.
     */
    public int getSecureHubVersion(Context context) {

        return SecureHubApi.getSecureHubVersion(context);
    }

}
