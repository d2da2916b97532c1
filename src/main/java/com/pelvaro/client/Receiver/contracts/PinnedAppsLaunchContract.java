/*
 * Sets up the view and presenter for launching a pinned app named by app, store and user name.
 * launchPinnedApps returns nothing, so the view learns the outcome through showPinErrorDialog,
 * onICAFileDownloaded, the enable and disable UI calls, and exitPinnedAppLauncher.
 */
package com.pelvaro.client.Receiver.contracts;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.presenters.BasePresenter;
import com.pelvaro.client.Receiver.ui.BaseView;

public interface PinnedAppsLaunchContract {

    interface View extends BaseView<Presenter> {

        void showPinErrorDialog(ErrorType errType);

        void onICAFileDownloaded(@NonNull String fileName, @NonNull String fileUri);

        void disableUI();

        void enableUI();

        void exitPinnedAppLauncher();
    }

    interface Presenter extends BasePresenter {

        void launchPinnedApps(@NonNull String appName, @NonNull String storeName, @NonNull String userName);
    }
}
