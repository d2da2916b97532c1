/*
 * Contract for the main screen that hosts the store WebView. Through getController it hands out
 * its MobileAppController and through getInteractor its ServiceFactory2. Its methods cover the web
 * view's setup, pausing, resuming and history, web, native and early authentication, Secure Hub
 * connection and app installs, launches of apps, shortcuts and resources, store settings lookups,
 * language and preference setting, and offline mode. Many of them take a callbackId string
 * together with their request.
 */
package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.interactor.ServiceFactory2;
import com.pelvaro.client.Receiver.presenters.MobileAppController;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;
import com.pelvaro.client.Receiver.util.SettingsStore;

import io.reactivex.disposables.CompositeDisposable;

import kotlin.Triple;

public interface MainScreenView extends ContextAware {
    void resumeWebView();

    void loadUrl(String baseUrl);

    void connectSecureHub();

    void checkPendingLaunch();

    /**
     * getStoreWrapperFor looks up the SettingsStore of a given store id; getStoreWrapper takes no
     * id.
     */
    SettingsStore getStoreWrapperFor(String storeId);

    void launchShortcut(String appId);

    void setAuthCallbackId(String callbackId);

    void attachWebView(WebView webView);

    boolean isSecureHubAvailable(boolean showPrompt);

    void setAuthUrl(String authUrl);

    boolean isValidUrl(String url, String data);

    SettingsStore getStoreWrapper();

    void refreshAuthDomain();

    void setPreference(String jsonParameters, String callbackId);

    void stopAuthRefresh();

    void initializeWebView();

    boolean verifyCertificate(String certificateInformation, SslCertificate cert);

    MobileAppController getController();

    void notifyUiReady();

    void setDestroyed(boolean destroyed);

    void startWebAuth(String authUrl, String callbackId);

    void postMessage(String storeId, String ids, String callbackId);

    void logoff(String callbackId, JavaScriptService.LogoffReason reason);

    String getResourceName(String fileName);

    void startNativeAuth(String callbackId);

    boolean isSessionActive();

    String getStoreName(String request);

    String getAppName(String request);

    void onConfigLoaded(Triple<String, String, Boolean> config);

    void processPendingActions();

    String getGoOnlineCallbackId();

    void openInSecureHub(String storeId, String appId, String callbackId);

    void launchMSTeams(String jsonParameters, String callbackId);

    ServiceFactory2 getInteractor();

    void proceedWithInstall(String callbackId, boolean javaScript, boolean isLaunchResource);

    /**
     * Takes a ValueCallback<Uri[]>, the type WebView uses to hand chosen file URIs back to a page.
     */
    boolean runScript(ValueCallback<Uri[]> filePathCallback);

    void launch(String launchParams, String callbackId, boolean isResource);

    void setLanguage(String callbackId);

    void setConfigValue(String resourceId, String callbackId, boolean subscribe);

    String getAuthenticationUrl();

    String getDeviceId();

    void enterOfflineMode();

    void sendMessage(Message webServerAddress);

    void refreshDone(String resourceId);

    void addAccount(String method, String url, String packedHeaders, String data, String saveFileKey, String callbackId);

    /**
     * Answers with one of the three XMAdapter.InstallAppResult values: success, error or user
     * cancellation.
     */
    XMAdapter.InstallAppResult installApp(String packageName, String storeAddress);

    /**
     * Receives a WebBackForwardList and a flag about the web view's back stack having been
     * changed, and answers whether back navigation is possible.
     */
    boolean canNavigateBack(WebBackForwardList copyBackForwardList, boolean webViewBackStackModified);

    boolean canGoForward();

    boolean isRegistered();

    void startVpn();

    void goBack();

    void onViewPaused();

    void deleteResource(String aadResponse);

    /**
     * The CompositeDisposable comes from the caller, so the caller holds the container the
     * subscription is placed in.
     */
    void subscribeStoreUpdates(String storeId, CompositeDisposable disposables);

    void startOfflineSync();

    void noteRefreshStart();

    boolean isBackNavigationRecognized();

    void startEarlyAuthentication(String authUrl);

    void onAuthenticationHandled();

    String getCurrentStoreID();

    /**
     * Gets the same WebBackForwardList type as canNavigateBack, plus a boolean.
     */
    void onHistoryChanged(WebBackForwardList copyBackForwardList, boolean currentUrl);
}
