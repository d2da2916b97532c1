package com.pelvaro.client.Receiver.contracts;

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

import callbacks.DialogCallback;

import kotlin.Triple;

/**
 * Main screen contract combining web navigation, authentication, preferences and Secure Hub
 * install.
 */
public interface MainScreenView extends ContextAware {
    void onResume();

    void loadUrl(String baseUrl);

    void hideKeyboard();

    void clearHistory();

    SettingsStore getSettings(String data);

    void showToast(String immortal);

    void openStore(String storeUrl);

    void attachWebView(WebView webView);

    boolean handleBackNavigation(boolean canGoBack);

    void setTitle(String url);

    boolean isValidUrl(String url, String data);

    SettingsStore getSettingsHandler();

    void refreshPage();

    void savePreference(String url, String authTokenType);

    void stopLoading();

    void reloadPage();

    /**
     * Returns whether the certificate is accepted for the given certificate information.
     */
    boolean verifyCertificate(String certificateInformation, SslCertificate cert);

    MobileAppController getController();

    void showSplash();

    void setProgressVisible(boolean visible);

    void onAuthResult(String url, String argsList);

    void sendLogonData(String installedSessionCookie, String argsList, String lastLoginStore);

    void onLogoff(String remember, JavaScriptService.LogoffReason reason);

    String getCookie(String useAuthCookie);

    void removeCookie(String useAuthCookie);

    boolean isOnline();

    String getPreference(String key);

    String getHeader(String installedSessionCookie);

    /**
     * Config arrives as a Triple of two strings and a boolean.
     */
    void onConfigLoaded(Triple<String, String, Boolean> config);

    void finishActivity();

    String getCurrentUrl();

    void saveCredentials(String url, String input, String s1);

    void onAuthenticated(String user, String file);

    ServiceFactory2 getInteractor();

    void updateStatus(String sender, boolean state, boolean installed);

    boolean runScript(ValueCallback<String> callback);

    void updateLoginState(String argsList, String user, boolean state);

    void navigateTo(String userAgent);

    void setPreference(String certificateInformation, String xmhlUpdateURL, boolean value);

    String getServerUrl();

    String getUserName();

    void clearCache();

    void sendMessage(Message webServerAddress);

    void showError(String string);

    void showAuthPrompt(String url, String storeUrl, String username, String password, String message, String storeAddress);

    /**
     * Returns an InstallAppResult, unlike XMAdapter.installApp, which returns a raw int.
     */
    XMAdapter.InstallAppResult installApp(String packageName, String storeAddress);

    /**
     * Decides back navigation from the copied history, taking into account whether the back stack
     * was modified.
     */
    boolean canNavigateBack(WebBackForwardList copyBackForwardList, boolean webViewBackStackModified);

    boolean canGoForward();

    boolean canGoBack();

    void goForward();

    void goBack();

    void onPause();

    void showAlert(String message);

    void showDialog(String dialogTag, DialogCallback callback);

    void showCertificateError();

    void showWebError();

    boolean isBackNavigationRecognized();

    void openUrl(String starturl);

    void onHistoryChanged(WebBackForwardList copyBackForwardList, boolean currentUrl);
}
