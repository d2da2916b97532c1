/*
 * Declares the calls a web UI layer makes into the host: window handling, launching resources and
 * apps, authentication and logoff, settings, store and account data, and script evaluation. Many
 * methods take a callbackId string beside their other arguments, and several getters return
 * strings for one. The interface fixes no order between these calls.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;

import kotlin.Triple;

public interface WorkspaceBridge {
    void deleteResource(String id);

    void setPreference(String callbackId, String message);

    void closeWindow(String windowId);

    void onWebUiReady();

    void launchMSTeams(String jsonParameters, String callbackId);

    void evaluateScript(String script);

    /**
     * The Triple is raw, so the types of its three parts are not fixed by this signature.
     */
    void handleResponse(Triple responseInfo);

    void isWindowClosed(String id, String callbackId);

    void launchDirect(String launchParams, String callbackId);

    void setLanguage(String language);

    void showCertificatePrompt(String callbackId, String action, String commonName, String port);

    void refreshDone(String id);

    XMAdapter.InstallAppResult installApp(String appId, String callbackId);

    void showAzureSso(String message, String callbackId, String account);

    void clearSession();

    void postMessage(String first, String second, String third);

    void openHelp();

    void openWindow(String url, String target, String callbackId);

    boolean isRoaming();

    void setConfigValue(String key, String value, boolean enable);

    void showSettings();

    void addAccount(String first, String second, String third, String fourth, String fifth, String sixth);

    void showStoreList();

    void focusWindow(String windowId);

    /**
     * The reason is passed as a JavaScriptService.LogoffReason value rather than as a string like
     * the other arguments.
     */
    void logoff(String callbackId, JavaScriptService.LogoffReason reason);

    void authenticate(String authUrl, String callbackId);

    void noteRefreshStart();

    String getAuthenticationUrl();

    String getResourceName(String callbackId);

    boolean isCloudMigrationEnabled();

    String getStoreName(String callbackId);

    String getAppName(String callbackId);

    String getStoreId();

    void showAbout();

    void launchResource(String launchParams, String callbackId);

    String getDeviceId();
}
