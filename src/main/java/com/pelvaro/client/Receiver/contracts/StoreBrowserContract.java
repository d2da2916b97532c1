/*
 * Sets up two view and presenter pairs for browsing a store: a native list (View and Presenter)
 * and a web-page browser (WebView and WebViewPresenter). The UseCases enum names the jobs they can
 * run. Most presenter methods return void, and results reach the view through callbacks. For the
 * list, these include updateResourceList, onSubscriptionCompleted and resourceReadyToLaunch; for
 * the web pair, they are the handle*Response methods keyed by store or app id. Both presenters
 * declare dismissAllRunningUseCases.
 */
package com.pelvaro.client.Receiver.contracts;

import android.net.http.SslCertificate;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.presenters.BasePresenter;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.BaseView;

import java.util.List;
import java.util.Map;

public interface StoreBrowserContract {

    /**
     * It represents the various UseCases that can be run from this screen
     */
    enum UseCases {
        SF_UPDATE_SUBSCRIPTION,
        PNA_UPDATE_SUBSCRIPTION,
        SEARCH,
        SF_DOWNLOAD_ICA,
        SF_DOWNLOAD_IMAGE,
        SF_DOWNLOAD_USERNAME,
        SF_AUTHENTICATE_WEB,
        SF_DOWNLOAD_WEB_CONFIG,
        SF_AJAX_CALL,
        PNA_DOWNLOAD_ICA,
        PNA_DOWNLOAD_IMAGE,
        LOGOFF_ALL,
        REFRESH,
        SF_DOWNLOAD_ACTIVE_SESSION_LIST,
        SF_GET_SAAS_APP_URL
    }

    interface View extends BaseView<Presenter> {

        void RefreshView();

        void updateResourceList(@NonNull List<Resource> resources);

        void updateLabel(@NonNull String labelValue, IResourceFilter.FilterType filterName);

        void showAppBusy(boolean busy);

        /**
         * Handles subscription update of a pinnedApp as well as favorite within the app
         *
         * @param resource
         * @param subscribed
         * @param success
         */
        void onSubscriptionCompleted(@NonNull Resource resource, @NonNull boolean subscribed, @NonNull boolean success);

        /**
         * Handles launching a resource that is ready to launch
         *
         * @param resource
         */
        void resourceReadyToLaunch(@NonNull Resource resource);

        /**
         * Handle SaaS app launch
         *
         * @param appUrl
         */
        void onLaunchSaasAppContent(@NonNull String appUrl);

        void onLaunchPublishedContent(@NonNull Resource resource);

        void applyDim();

        void clearDim();

        void LogOffSuccessful();

        void launchActiveSession(Resource mActiveSession);

        void addRemovePinnedApplication(Resource resource, boolean success);
    }

    interface Presenter extends BasePresenter {

        void refresh();

        void dismissAllRunningUseCases();

        void downloadResources(@NonNull IResourceFilter.FilterType filter);

        void loadResources(boolean forceReload, @NonNull IResourceFilter.FilterType filter);

        /**
         * subscribe picks adding or removing. The view hears back through onSubscriptionCompleted,
         * which carries both the subscribed state and a success flag.
         */
        void updateSubscription(@NonNull Resource resource, boolean subscribe, boolean setExpandedTitle);

        void search(@NonNull String query);

        /**
         * Two forms of observer setup: this one watches a single pinned resource, and
         * setObserverForPinnedApps covers every pinned app of a filter type.
         */
        void setObserverForPinnedApp(@NonNull Resource resource);

        void setObserverForPinnedApps(@NonNull IResourceFilter.FilterType type);

        void loadStoreMenu();

        void logOff();

        void getActiveSessionList();

        void launchResource(@NonNull Resource resource);

        boolean isMandatoryStore();

        boolean isUserNameValid();

        String getUserName();
    }


    /**
     * Web counterpart of Presenter. It gives the page its store URL and id, authenticates with a
     * user name and password, and answers page requests. Most of its request methods return void,
     * and the WebView receives the matching handle*Response call.
     */
    interface WebViewPresenter extends BasePresenter {

        @NonNull
        String getCurrentStoreWebUrl();

        @NonNull
        String getCurrentStoreID();

        void loadWebView();

        void loadStoreMenu();

        void dismissAllRunningUseCases();

        /**
         * Unlike most methods here, this one answers synchronously, returning a boolean for the
         * host and certificate it is given.
         */
        boolean validateCertChain(@NonNull String _host, @NonNull SslCertificate certificate);

        void authenticateWeb(@NonNull String userName, @NonNull String password);

        void downloadWebResources(List<Resource> updatedResources, DisplayMetrics metrics);

        List<Resource> getResources_WebUI();

        List<Resource> getFavorites_WebUI();

        void updateSubscription(@NonNull String resourceId, @NonNull String storeId, boolean subscribe);

        @Nullable
        void getUserName(String storeId);

        void loadIca(@NonNull String appId);

        void launchApp(@NonNull String storeId, @NonNull String appId);

        /**
         * The reply arrives at WebView.handleAjaxResponse with the response body, a ResponseType,
         * a status code, and a nullable error message and header map.
         */
        void makeAjaxCall(@NonNull String url, @NonNull String method, @NonNull String data, @NonNull String callBackId, @NonNull String storeId, @NonNull String headers);

        @Nullable
        String getFileUri(@NonNull String fileName);

        void logOffAll();
    }

    /**
     * View side of the web browser: besides loading a URL, it receives the outcomes of
     * WebViewPresenter requests and can disable or enable its UI.
     */
    interface WebView extends BaseView<WebViewPresenter> {
        void loadWebView(String url);

        void handleAuthenticationResponse(@NonNull String storeId, ResponseType responseType);

        void handleUserNameResponse(String storeId, @Nullable String username);

        void handleUpdateSubscriptionResponse(@NonNull String appId, @NonNull String storeId, boolean subscribed, boolean success);

        void handleLoadIcaResponse(@Nullable String fileUri);

        /**
         * resource is nullable, so the handler must cope with an app id that has no matching
         * Resource.
         */
        void handleLaunchAppResponse(@NonNull String appId, @Nullable Resource resource);

        void handleAjaxResponse(@NonNull String response, @NonNull ResponseType responseStatus, int statusCode, @Nullable String errorMessage, @Nullable Map<String, String> headers);

        void onLaunchSaasAppContent(@NonNull String storeId, @NonNull String appUrl);

        void onLaunchPublishedContent(@NonNull String storeId, @NonNull Resource resource);

        void LogOffSuccessful();

        void disableUI();

        void enableUI();

        void addRemovePinnedApplication(Resource resource, boolean success);
    }
}
