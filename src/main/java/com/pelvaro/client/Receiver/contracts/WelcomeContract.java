package com.pelvaro.client.Receiver.contracts;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.presenters.BasePresenter;
import com.pelvaro.client.Receiver.ui.BaseView;

/**
 * Contract for the welcome screen, shown before or while stores are added.
 */
public interface WelcomeContract {

    /**
     * It represents the various UseCases that can be run from this screen
     */
    enum UseCases {
        LAUNCH_DEMO_ACTIVITY,
        LAUNCH_ADDSTORE_ACTIVITY,
        LAUNCH_DEMO,
        /**
         * LAUNCH_SESSION is the last use case and has no trailing comma.
         */
        LAUNCH_SESSION
    }

    /**
     * This interface has methods pertaining to Bucket of View/Activity
     */
    interface View extends BaseView<Presenter> {

        void showAppBusy(boolean busy);

        void registeredDemo();

        void storeLoaded(boolean status, @NonNull String storeId);
    }

    /**
     * This interface has methods pertaining to Bucket of Presenter
     */
    interface Presenter extends BasePresenter {

        boolean isAnyStorePresent();

        /**
         * Registers a demo account; completion is reported through View.registeredDemo.
         */
        void registerDemo(String name, String mail, String password);

        void launchSession(String userName);

        /**
         * Web variant of launchSession, taking the same user name argument.
         */
        void launchWebSession(String userName);
    }
}
