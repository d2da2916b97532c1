/*
 * Runs as a screen-less activity that takes a pinned shortcut's extras from its launch intent and
 * turns them into a session launch, a store screen, a direct content launch or an error dialog,
 * finishing itself afterwards. onCreate may first wait for Baidu consent, then initAndLaunch
 * checks prerequisites, builds the presenter around a shared CompositeDisposable, copies the
 * extras into fields and asks the presenter to load the store. processIntent relies on those
 * fields already being set by initAndLaunch. onDestroy disposes the subscriptions gathered in the
 * CompositeDisposable.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.LaunchPresenter;
import com.pelvaro.client.Receiver.contracts.LaunchView;
import com.pelvaro.client.Receiver.injection.ActivityInjector;
import com.pelvaro.client.Receiver.injection.SessionInjector;
import com.pelvaro.client.Receiver.repository.android.AndroidNavigator;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.util.ActivityUtils;
import com.pelvaro.client.Receiver.util.AppContextHolder;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.baidu.BaiduAuthHelper;
import client.lib.launch.session.content.resources.ResourceLauncher;
import client.lib.analytics.tracking.events.AnalyticsTracker;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The PinnedAppsLaunchActivity is a "headless-activity" whose primary task is to
 * launch the pinned applications
 */

public class PinnedAppsLaunchActivity extends BaseActivity implements LaunchView {

    private final static String TAG = "PinnedAppLaunchActivity";

    /**
     * Both stay null when the prerequisite check stops initialization, so any code using them
     * after that must allow for null.
     */
    private LaunchPresenter presenter;
    private CompositeDisposable disposables;

    /**
     * Each is filled only from a matching intent extra and stays null when the bundle or that key
     * is absent.
     */
    private String storeShortcutId = null;
    private String resourceUri = null;
    private String resourceContent = null;
    private String pinResourceId = null;

    private void initAndLaunch() {
        // A non-null result ends initialization at once, so no presenter, subscriptions, store
        // load or analytics event happen in that case.
        if (ActivityUtils.checkPrerequisites(AppContextHolder.getContext(), this) != null) {
            return;
        }

        disposables = new CompositeDisposable();

        AppLogger.debug(TAG, "onCreate()");
        presenter = ActivityInjector.createLaunchPresenter(this, disposables);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            storeShortcutId = bundle.getString("STORE_SHORTCUT_ID");
            resourceUri = bundle.getString("RESOURCE_URI_DETAIL");
            resourceContent = bundle.getString("RESOURCE_CONTENT_DETAIL");
            pinResourceId = bundle.getString("PIN_RESOURCE_ID");
        }
        AppLogger.debug(TAG,"the stored ID and app is" + storeShortcutId + resourceUri);

        // The store is loaded only when a shortcut ID was supplied, but the analytics event below
        // is recorded in either case.
        if (storeShortcutId != null)
        presenter.loadStore(storeShortcutId);
        AnalyticsTracker.getInstance().trackEvent("Source_of_Session_launch", "Source_of_Session_Launch",
                "Chrome_Shortcut_Source");
    }


    @Override
    public void openStoreActivity() {
        Intent launcherIntent = new Intent(this, ActivityInjector.getStoreActivityClass());
        AndroidNavigator.startActivity(this, launcherIntent);

        // Finishing keeps this screen-less activity from staying behind the store screen it just
        // opened.
        finish();
    }

    @Override
    public void launchSession(final String launchUrl, String launchId, Resource.ResourceType type, long launchTime) {
        hideProgress();
        SessionInjector.getSessionLauncher().launch(this, launchUrl, launchId, type, launchTime);
        // The activity closes straight after handing the launch to the session launcher, because
        // its work is done.
        closeActivity();
    }

    @Override
    public void showLaunchError(ErrorType error) {
        // The error code is put into the localized message's format placeholder.
        String errorMessage = String.format(
                getString(R.string.ERROR_SESSION_LAUNCH_GENERAL_APP_LAUNCH_ERROR),
                error.getErrorCode());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog cannot be cancelled, the OK button is the only way to dismiss it, and
        // that button finishes the activity.
        builder.setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(String.format(getString(R.string.AUTHMAN_IDS_OK_BUTTON_LABEL)),
                        (dialog, id) -> closeActivity());

        AlertDialog alert = builder.create();
        // If showing the dialog throws, the failure is only logged and nothing here finishes the
        // activity.
        try {
            alert.show();
        } catch (Exception bpe) {
            AppLogger.error(TAG, "No base to show error dialog");
        }
    }


    public void closeActivity() {
        finish();
    }

    /**
     * Hides the progress indicator.
     */
    @Override
    public void hideProgress() {
        setProgressVisible(false);
    }

    /**
     * Shows the progress indicator.
     */
    public void showProgress() {
        setProgressVisible(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When consent is needed, initialization runs only from the consent callback, and the
        // callback returns null because its interface expects a return value.
        if(BaiduAuthHelper.needsConsent(this)) {
            BaiduAuthHelper.requestConsent(this,getSupportFragmentManager(),() -> {
                initAndLaunch();
                return null;
            });
        }else{
            initAndLaunch();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers runs where initialization stopped early or was still waiting for
        // consent.
        if (disposables != null && !disposables.isDisposed())
            disposables.dispose();
    }

    @Override
    public void processIntent() {

        // Intent should have bundle with resource ID of the pin
        // if they are not send show error and exit instead of crash
        if (getIntent() != null) {
            AppLogger.info(TAG, "intentReceived not null");

            // Both the URI and the shortcut ID are needed for a presenter launch. For example, a
            // URI with no shortcut ID falls through to the raw-content branch, and when neither
            // branch matches an error dialog is shown.
            if (resourceUri != null && storeShortcutId != null) {
                showProgress();
                presenter.launchResource(storeShortcutId, resourceUri, pinResourceId);
            } else if (resourceContent != null) {
                ResourceLauncher.getInstance().launch(this, resourceContent);
                closeActivity();
            } else {
                showLaunchError(ErrorType.ERROR_SF_ICA_UNKNOWN_ERROR);
                //Launch Failed
            }
        } else {
            closeActivity();
        }
    }

}
