/*
 * Static helpers: encrypting a value into default shared preferences, describing a store by its
 * type, checking whether the session activity runs in its own process, building an HTTPS origin
 * from a URI string, and queueing config-store loading and a USB redirection analytics event onto
 * one background thread. PlatformHelper adds platform chores: network state checks and callback
 * registration, color lookups, cookie clearing, and progress and error dialogs. Its dialogs live
 * in static fields that hold the most recent instance, so dismissProgress needs showProgress to
 * have run first, and unregisterNetworkEvents relies on the callback stored by
 * registerNetworkEvents.
 */
package com.pelvaro.client.Receiver.util;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.webkit.CookieManager;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.keystore.AndroidKeystoreCipher;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettingsKt;
import com.pelvaro.client.Receiver.util.ctxnetworkevents.CtxNetworkCallbackAPI24;
import com.pelvaro.client.Receiver.util.ctxnetworkevents.CtxNetworkChangeEvent;

import app.prompt.ProgressMessageDialog;
import app.analytics.AnalyticsTracker;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import storeinfo.StoreDescriptor;

public class ReceiverUtils {
    /**
     * Runs the scheduled tasks one at a time in submission order on a single worker. Each worker
     * logs uncaught exceptions through its handler; a task that throws ends its thread, and the
     * executor starts a new one for later tasks.
     */
    private static ExecutorService configServiceExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        private ThreadFactory factory = Executors.defaultThreadFactory();

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = factory.newThread(runnable);
            thread.setUncaughtExceptionHandler((t, e) -> logUncaught(t, e));
            return thread;
        }

        private static void logUncaught(Thread t, Throwable e) {
            AppLogger.info("ReceiverContext", "Exception in configServiceRefreshExecutor for thread " + t.getId() + " Exception = " + e);
        }

    });

    public static void initialize() {
    }

    public static void encryptAndSavePref(String key, String value) {
        try {
            // The value's bytes, in the platform default charset, are encrypted with the keystore
            // cipher and stored as unwrapped Base64; commit() writes synchronously before
            // returning.
            String encrypted_token = Base64.encodeToString(AndroidKeystoreCipher.getInstance().encrypt(value.getBytes()), Base64.NO_WRAP);
            PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext()).edit().putString(key, encrypted_token).commit();
        } catch (Exception e) {
            // On any failure, including a null value, the literal string "false" is stored under
            // the same key so no earlier token is left there.
            PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext()).edit().putString(key, "false").commit();
            AppLogger.error("ReceiverContext", "Encryption Failed in encryptAndSaveInDefaultPref ", e);
        }

    }

    public static StoreDescriptor buildStoreInfo(IStoreRepository.UserStoreInput storeInput) {
        // Starts with both fields empty; a store type outside the three checked keeps it that way,
        // and only the storefront type gets a session id.
        StoreDescriptor storeInfo = new StoreDescriptor("", "");
        if (storeInput.getStore().getStoreType().equals(Store.StoreType.CITRIX_STOREFRONT)) {
            storeInfo.setDisplayName(storeInput.getStore().getName());
            storeInfo.setSessionId(storeInput.getStore().getSessionId());
        } else if (storeInput.getStore().getStoreType().equals(Store.StoreType.CITRIX_PNA)) {
            storeInfo.setDisplayName(storeInput.getStore().getLabel());
        } else if (storeInput.getStore().getStoreType().equals(Store.StoreType.CITRIX_WI_STORE)) {
            storeInfo.setDisplayName("Web Interface");
        }
        return storeInfo;
    }

    public static String getStoreDisplayName(IStoreRepository.UserStoreInput storeInput) {
        Store store = storeInput.getStore();

        if (store.getStoreType().equals(Store.StoreType.CITRIX_STOREFRONT)) {
            String storeName = store.getName();

            if (!storeName.isEmpty()) {
                return storeName;
            }

            // A storefront store with an empty name falls back to its nickname, resolved through
            // AppPreferences2; a null nickname gives null, while the PNA, WI and any other types
            // give an empty string.
            String storeUrl = store.getNickname();
            return storeUrl != null ? AppPreferences2.getInstance().resolveStoreName(storeUrl) : null;
        } else if (store.getStoreType().equals(Store.StoreType.CITRIX_PNA)) {
            return "";
        } else if (store.getStoreType().equals(Store.StoreType.CITRIX_WI_STORE)) {
            return "";
        }
        return "";
    }


    public static boolean isLegacyStoreDisabled() {
        return false;
    }

    public static boolean isLegacyFeatureDisabled() {
        return false;
    }

    /**
     * The session screens (UIHDX) run in a process of their own when the manifest puts them there.
     */
    public static boolean isUihdxEnabled() {
        Context context = CitrixApplication.getAppContext();
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(
                    new ComponentName(context, "com.pelvaro.hdx.client.gui.ReceiverViewActivityMultiprocess"), 0);
            // Android sets an activity's process name to the package name unless the manifest
            // names another process, so a difference means a separate process. A missing activity
            // counts as not enabled.
            return !context.getPackageName().equals(info.processName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void applyConfigStoreSettings() {
        // Runs on the config executor thread when queued by scheduleConfigSettings.
        WorkspaceNonUISettingsKt.isConfigStorePresent();
        WorkspaceNonUISettingsKt.loadNonUISettingsForConfigStore();
    }

    private static void recordUsbRedirectionUsage() {

        AnalyticsTracker.getInstance().trackEvent("Usb_Redirection",
                "Usage_of_Usb_Redirection_Feature",
                "UsbThroughConfigService");

    }


    //    to get origin  with port
    public static URI toHttpsOrigin(String uriString) {
        // Null or empty input gives an empty URI. Otherwise scheme and host are kept, any port,
        // path and query are dropped, and port 443 is appended whatever the scheme, so an http
        // address on port 8080 comes back as http on 443.
        if (uriString == null || uriString.isEmpty()) return URI.create("");
        URI uri = URI.create(uriString);
        return URI.create(uri.getScheme() + "://" + uri.getHost() + ":443");
    }

    public static void scheduleUsbRedirectionCheck() {
        // Presence of the key alone, whatever its value, skips the event; while it is absent every
        // call queues another event.
        if (PreferenceManager.getDefaultSharedPreferences(CitrixApplication.getAppContext()).contains("genericUsbRedirection"))
            return;

        configServiceExecutor.execute(() -> {
            recordUsbRedirectionUsage();
        });

    }

    public static void scheduleConfigSettings() {
        configServiceExecutor.execute(() -> {
            applyConfigStoreSettings();
        });
    }

    public static class PlatformHelper {
        /**
         * These fields hold only the latest dialog each show method created.
         */
        private static ProgressDialog progressDialog;
        private static com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog errorDialog;

        public static boolean isNetworkConnected(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] networks = cm.getAllNetworks();

            // Stops at the first connected network; a null or empty list gives false.
            if (networks != null) {
                for (Network network : networks) {

                    if (cm.getNetworkInfo(network).isConnected())
                        return true;
                }
            }

            return false;
        }

        public static String getAndroidVersion() {
            return "Android " + Build.VERSION.RELEASE;
        }

        public static int getColorCompat(Context context, int colorResId) {
            return context.getResources().getColor(colorResId, null);
        }

        public static int[] getColorArray(Context context, int arrayId) {
            // Each entry is read as a color resource id, defaulting to 0 when the entry has none,
            // and resolved with no theme.
            TypedArray colorArray = context.getResources().obtainTypedArray(arrayId);
            int[] argbColors = new int[colorArray.length()];
            for (int i = 0; i < colorArray.length(); i++) {
                argbColors[i] = context.getResources().getColor(colorArray.getResourceId(i, 0), null);
            }
            return argbColors;
        }

        public static String getAppPackageName() {
            return CitrixApplication.getInstance().getPackageName();
        }

        public static void dismissProgress(Context ctx) {
            // progressDialog is null until showProgress has run once.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        public static void initializeAppState() {
            AndroidUtil.initVersionString(CitrixApplication.getInstance());
        }

        private static void onCookiesRemoved(Boolean value) {
        }

        public static void registerNetworkEvents(Context context, CtxNetworkChangeEvent networkChangeEvent) {
            if (networkChangeEvent == null) {
                AppLogger.warn("PlatformHelper", "CtxNetworkChangeEvent is passed null unable to register networkEvents!!!");
                return;
            }
            // The callback and the event are linked both ways so unregisterNetworkEvents can find
            // the callback later; it is registered for changes to the default network.
            CtxNetworkCallbackAPI24 networkCallback = new CtxNetworkCallbackAPI24();
            networkCallback.setCtxNetworkChangeEvent(networkChangeEvent);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkChangeEvent.setCtxNetworkCallbackAPI24(networkCallback);
            cm.registerDefaultNetworkCallback(networkCallback);
        }

        public static void clearSessionCookies() {
            // A result callback is passed only when the current thread has a Looper, since the
            // callback is delivered through one; without a Looper the cookies are removed with no
            // notification.
            if (Looper.myLooper() == null) {
                CookieManager.getInstance().removeSessionCookies(null);
            } else {
                CookieManager.getInstance().removeSessionCookies(value -> onCookiesRemoved(value));
            }
        }

        public static void showProgress(Context ctx) {
            // Replaces the stored reference on each call, so dismissProgress acts only on the most
            // recently created dialog.
            progressDialog = new ProgressMessageDialog(ctx);
            if (progressDialog.isShowing()) {
                return;
            } else {
                progressDialog.show();
            }
        }

        public static void showErrorDialog(Context context, LayoutInflater li, ErrorType errorType) {

            // Each call builds a new dialog and keeps it in the static field.
            errorDialog = new com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog(context, li);
            errorDialog.showErrorForType(errorType);
        }

        public static void unregisterNetworkEvents(CtxNetworkChangeEvent networkChangeEvent, Context context) {
            if (networkChangeEvent != null) {
                // The callback is preferred; the broadcast receiver is unregistered only when no
                // callback is stored, and a null event does nothing.
                if (networkChangeEvent.getCtxNetworkCallbackAPI24() != null) {
                    ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkChangeEvent.getCtxNetworkCallbackAPI24());
                } else if (networkChangeEvent.getCtxNetworkBroadcastReceiver() != null) {
                    context.unregisterReceiver(networkChangeEvent.getCtxNetworkBroadcastReceiver());
                }
            }
        }
    }
}
