/*
 * Most response methods pair a callbackId with an outcome: a success flag, a URL, a data string,
 * or a ResponseType with status code, body and headers. Launch responses also carry the Resource,
 * its ResourceType and a launch time as a long. Besides these there are dialogs for Secure Hub
 * enrollment, launch, settings and app install, install results typed XMAdapter.InstallAppResult,
 * lease launches and lease status, shortcut updates, window creation and closing, and loading
 * indicators.
 */
package com.pelvaro.client.Receiver.contracts;

import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;
import com.pelvaro.client.Receiver.ui.ErrorListener;
import com.pelvaro.client.Receiver.ui.dialogs.ProgressDialog;
import com.pelvaro.client.Receiver.ui.dialogs.RepeatingDialog;
import com.pelvaro.hdx.client.shield.LeaseLaunchInfo;
import com.pelvaro.mdm.api.models.EnrollmentTokens;

import java.util.List;
import java.util.Map;

/**
 * View contract of the store's web screen (StoreWebActivity): what the web presenter and the
 * JavaScript bridge ask of it, from loading the store page to launch responses, dialogs and logoff.
 */
public interface StoreBrowserView extends ErrorListener {
    /**
     * Besides the callback and resource, two flags are passed: whether the app is an XenMobile one
     * and whether it is mandatory.
     */
    void handleMobileAppLaunchResponse(String callbackId, String appId, Resource resource, String appName, boolean isXenMobileApp, boolean isMandatory);

    void loadStoreUrl(String url);

    void onResourceLaunchRejected(String callbackId, boolean isApp);

    void handleSaasLaunch(String callbackId, String resourceId);

    void showTeamsNotInstalledDialog();

    void respondResourceLaunch(String callbackId, boolean success);

    void showLoading();

    void respondSession(String callbackId, boolean success);

    void handleAuthenticationResponse(String callbackId, ResponseType responseType);

    void onAuthDataReceived(String data);

    void closeTopWindow();

    void startTimeoutTimer();

    void switchToStore(String id);

    RepeatingDialog getLoadingDialog();

    /**
     * Takes eight strings of one type, so the order declared here must be kept by every caller;
     * the type system cannot catch two swapped arguments.
     */
    void sendAuthParams(String username, String domain, String password, String vendor, String deviceType, String deviceId, String cgfEndpoint, String checkConfigEndpoint);

    void showEnrollHubDialog();

    /**
     * onLogoff and onLogoffRequested take the same callbackId and LogoffReason pair.
     */
    void onLogoff(String callbackId, JavaScriptService.LogoffReason reason);

    void showHubSettingsDialog();

    void onLogoffRequested(String callbackId, JavaScriptService.LogoffReason reason);

    ProgressDialog getProgressDialog();

    void showLaunchHubDialog();

    /**
     * storeDict is a raw List, so its element type is not checked.
     */
    void updateShortcuts(String s, List storeDict, Store store);

    void showInstallAppDialog(String appId, boolean launchUrl, boolean sessionType);

    void showShareFileDialog();

    void showFileChooser(ValueCallback callback);

    void respondLaunchData(String callbackId, String data, boolean isApp, boolean isMandatory);

    void onInstallResult(String appId, XMAdapter.InstallAppResult installAppResult);

    /**
     * headers is a raw Map, passed along with the status code and body of the AJAX answer.
     */
    void handleAjaxResponse(String callbackId, ResponseType responseType, int statusCode, String body, Map headers);

    void handleLaunchResourceResponse(String callbackId, Resource resource, Resource.ResourceType resourceType, long launchTime);

    void hideLoading();

    void launchTeams(String url, String callbackId, boolean isApp);

    /**
     * Carries the LeaseLaunchInfo and the ResourceType preferred for the launch.
     */
    void launchWithLease(String callbackId, String resourceId, LeaseLaunchInfo info, Resource.ResourceType preferredResourceType);

    void onAppLaunchRejected(String callbackId, boolean isApp);

    void onFavoriteChanged(Resource resource, boolean favorite);

    void onSessionEnded();

    void launchShareFile(Map mapData, String callbackId, boolean isApp, boolean isMandatory);

    void onCloseWindow(WebView window);

    void onCreateWindow(Message resultMsg);

    void showResourceLaunched(String resourceId, Resource.ResourceType resourceType, long launchTime);

    void handleLaunchAppResponse(String callbackId, Resource resource, Resource.ResourceType resourceType, long launchTime);

    void respondWithUrl(String callbackId, String url);

    void setStoreOptions(String id, boolean appSession, boolean isMandatory);

    void showStoreInfo(String storeName, String storeDescription);

    void startMdmEnrollment(EnrollmentTokens tokens);

    void navigateHistory(int deltaOfHistory);

    void handlePublishedContentLaunch(String callbackId, Resource resource);

    /**
     * Takes the result object as a string, an int status and a forIca flag.
     */
    void updateLeaseStatus(String resultObject, int status, boolean forIca);
}
