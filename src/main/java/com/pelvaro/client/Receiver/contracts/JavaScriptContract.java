/*
 * Sets up the bridge between a store's web page and the app: the Presenter exposes what the page
 * can ask for, and the View receives the results. The page can ask for the store URL and id,
 * menus, log off, going online, app launch, subscriptions and ajax calls. Several requests return
 * void and are answered later through a View callback that carries the same storeId, appId or
 * callbackId, so a reply can be matched to its request.
 */
package com.pelvaro.client.Receiver.contracts;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.presenters.BasePresenter;
import com.pelvaro.client.Receiver.ui.BaseView;

public interface JavaScriptContract {

    interface View extends BaseView<Presenter> {

        /**
         * Once we get the user name from the presenter, we need to let the view know about it
         * along with storeId, because user name will be sent back with the same storeId
         * @param storeId
         * @param userName
         */
        void updateUserName(@NonNull String storeId, @NonNull String userName);

        void updateSubscriptionCompleted(@NonNull String storeId, @NonNull String resourceId, boolean subscribed, boolean success);

        void goOnlineCompleted(@NonNull String storeId, boolean error);

        void launchAppCompleted(@NonNull String appId, boolean error);

        /**
         * Carries a callbackId and storeId, the same pair that webUiAjaxCall takes, along with the
         * error code, error message and response body.
         */
        void ajaxCallCompleted(@NonNull String callbackId, @NonNull String storeId, int errorCode, @NonNull String errorMessage, @NonNull String response);
    }

    interface Presenter extends BasePresenter {

        @NonNull
        String getCurrentStoreWebUrl();
        @NonNull
        String getCurrentStoreId();
        void showStoreListMenu();

        void showSettingsMenu();

        void logOff();

        void showAboutBox();

        void webUiReady();

        void webUiloading();

        void loadJavaScript(@NonNull String js);

        void webUiGoOnline(@NonNull String storeId, @NonNull String jsessionId);

        @NonNull
        void getUserName(@NonNull String storeId);

        void launchApp(@NonNull String storeId, @NonNull String appId);

        void webUiAjaxCall(@NonNull String url, @NonNull String method, @NonNull String data, @NonNull String callbackId, @NonNull String storeId, @NonNull String headers);

        void showError(@NonNull String errorCode, @NonNull String summary, @NonNull String details, @NonNull String callbackId);

        void updateSubscription(@NonNull String resourceId, @NonNull String storeId, boolean on);

        /**
         * Nullable, so callers must handle an app id that has no file URI.
         */
        @Nullable
        String getFileUri(@NonNull String appId);

        boolean isTabletDevice();
    }
}
