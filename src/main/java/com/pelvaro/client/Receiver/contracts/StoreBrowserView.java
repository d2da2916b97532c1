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
import com.pelvaro.client.Receiver.ui.dialogs.LoadingDialog;
import com.pelvaro.client.Receiver.ui.dialogs.ProgressIndicatorDialog;
import com.pelvaro.mdm.api.models.EnrollmentTokens;

import symevo.LeaseLaunchInfo;

import java.util.List;
import java.util.Map;

/**
 * View contract for the store browser screen, covering dialogs, web content, logoff and resource
 * launch.
 */
public interface StoreBrowserView extends ErrorListener {
    void showPasswordDialog(String s, String username, boolean b);

    void showTitle(String title);

    LoadingDialog getLoadingDialog();

    void showUrl(String s, String urlPrefix);

    /**
     * Eight details fields in a fixed positional order; implementations must agree on that order.
     */
    void showDetails(String field1, String field2, String field3, String field4,
                     String field5, String field6, String field7, String field8);

    /**
     * Receives the outcome of a managed app install request for the given resource id.
     */
    void onInstallResult(String resourceId, XMAdapter.InstallAppResult result);

    void showLoading();

    void hideLoading();

    void showCredentialPrompt(String s, String somethingWentWrong, boolean b, boolean reload);

    void showStoreError(String s);

    void dismissDialog();

    void evaluateScript(ValueCallback<String> callback);

    /**
     * onLogoff reports a completed logoff, while onLogoffRequested reports a request, each with
     * its reason.
     */
    void onLogoff(String eventData, JavaScriptService.LogoffReason logoffReason);

    void onLogoffRequested(String eventData, JavaScriptService.LogoffReason logoffReason);

    void updateStoreCount(String resourceId, int estimatedCount, boolean visible);

    ProgressIndicatorDialog getProgressDialog();

    void onLogoffComplete();

    void setStoreEnabled(String storeUrl, boolean enable);

    void showStoreMessage(String storeUrl, String pretty);

    void setFavorite(String storeUrl, boolean favorite);

    void setAutoLogin(String storeUrl, boolean autoLogin);

    /**
     * The embedded flag and autoLaunch select how the resource is opened.
     */
    void launchResource(String resourceId, String storeUrl, Resource resource, String appToLaunch, boolean autoLaunch, boolean embedded);

    void setHubVersion(int version);

    void showSignIn(String storeUrl);

    void setResourceState(String storeUrl, boolean enabled);

    void showEmptyView();

    void onRefresh();

    void attachWebView(WebView webView);

    void sendWebMessage(Message msg);

    void showResourceInfo(String resourceUri, Resource resource);

    void showStoreList(String storeList, List<Store> stores, Store selectedStore);

    /**
     * Posts to url with the given headers; replaceHistory controls whether a back-history entry is
     * added.
     */
    void postWebData(Map<String, String> requestHeaders, String url, boolean reload, boolean replaceHistory);

    void onEnrollmentTokens(EnrollmentTokens tokens);

    void onStoreSelected(String storeGroupId, String url);

    void showResourceLaunched(String storeUrl, Resource.ResourceType type, long pid);

    void setStoreOptions(String acctEmail, boolean anonymous, boolean passwordless);

    void showResourceDialog(String uri, String title, LeaseLaunchInfo info, Resource.ResourceType type);

    void showResourceStatus(String s, boolean visible, boolean permissions);

    void setResourceFavorite(Resource resource, boolean favorite);

    void showNoStores();

    /**
     * Carries the response type alongside the numeric code, message and headers for the store
     * host.
     */
    void onWebResponse(String storeHost, ResponseType httpStatusCode, int code, String message, Map<String, String> headers);

    void handleResponse2(String uriFragment, ResponseType descriptorFile);

    void clearStores();

    void onResourceOpened(String resourceUri, Resource r, Resource.ResourceType type, long pid);

    void onResourceLaunchFailed(String resourceUri, Resource resource, Resource.ResourceType cType, long pid);

    void dismissAll();
}
