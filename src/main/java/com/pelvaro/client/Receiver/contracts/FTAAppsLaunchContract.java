/*
 * Sets up a view and presenter pair for launching apps from an action, a store name and an app
 * name. launchFTAApps returns nothing, so the view learns the outcome through its error-dialog,
 * file-downloaded, UI-toggle and exit callbacks.
 */
package com.pelvaro.client.Receiver.contracts;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.presenters.BasePresenter;
import com.pelvaro.client.Receiver.ui.BaseView;

public interface FTAAppsLaunchContract {

    interface View extends BaseView<Presenter> {

        void showFTAErrorDialog(ErrorType errType);

        void onICAFileDownloaded(@NonNull String fileName, @NonNull String fileUri, @NonNull String status);

        void disableUI();

        void enableUI();

        void exitFTAAppLauncher();
    }

    interface Presenter extends BasePresenter {

        void launchFTAApps(String action, String storeName, String appName);
    }
}
