/*
 * Routes a help request one of two ways. With the support bundle feature flag on, it opens a
 * separate support activity. Otherwise it collects logs into the app's external files directory,
 * and openUri then emails the resulting file. The static helpers let other screens send the
 * feedback email and show the rating dialog, which is gated by a stored count and flag in
 * multiprocess preferences.
 */
package com.pelvaro.client.Receiver.ui.activities;

import sharedresources.SharedStringIds;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.analytics.AnalyticsTracker;
import app.factory.ComponentFactory;
import flags.FeatureFlags;
import app.multiprocess.MultiprocessSharedPreferences;
import app.resources2.LayoutIds;
import resources.ResourceIds;

import com.pelvaro.client.Receiver.contracts.FeedbackPresenter;
import com.pelvaro.client.Receiver.contracts.UriHandlerView;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.android.webview.DeviceInfo;
import com.pelvaro.client.Receiver.ui.dialogs.RatingDialogFragment;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.common.uihdx.util.PlatformUtils;

import java.io.File;
import java.util.HashMap;

import launcher.ActivityLauncher;

public class FeedbackActivity extends BaseActivity implements UriHandlerView {

    /**
     * Read once, when the class is initialized, from the application context.
     */
    public static final String SUPPORT_EMAIL = CitrixApplication.getAppContext().getString(ResourceIds.supportEmailAddress);
    FeedbackPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.feedbackActivity);
        presenter = ComponentFactory.createFeedbackPresenter(this);

        if (FeatureFlags.getInstance().isEnabled(ResourceIds.supportBundleFeature)) {
            // Only launches carrying the shortcut extra record the shortcut analytics event.
            if (getIntent().getStringExtra("shortcut_extra") != null) {
                HashMap<String, Object> AttributeObjectMap = new HashMap<>();
                AttributeObjectMap.put(" Static_shortcut_type", "Shortcut_RequestHelp");
                AnalyticsTracker.getInstance().trackEvent(" Static_shortcut_event", AttributeObjectMap);
            }

            AppLogger.warn("FeedbackActivity", "Support bundle feature enabled. Starting support activity");
            openSupportActivity();
        } else {
            AppLogger.warn("FeedbackActivity", "Support bundle feature disabled. Requesting help from support.");
            exportLogs();
        }
    }

    void exportLogs() {
        File directory = getExternalFilesDir(null);

        // getExternalFilesDir returns null when shared storage is unavailable; the user then sees
        // a toast and the activity stays open.
        if (directory == null) {
            Toast.makeText(this, getString(SharedStringIds.storageUnavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        presenter.collectLogs(directory.getAbsolutePath());
    }

    private void openSupportActivity() {
        Intent intent = new Intent(this, ComponentFactory.getSupportActivityClass());
        ActivityLauncher.startActivity(this, intent);
        // Finished right after starting the support activity, so this screen does not stay on the
        // back stack.
        finish();
    }

    /**
     * Returns true only when some activity can handle the send intent, in which case a chooser is
     * started; otherwise nothing launches. A null address array leaves out EXTRA_EMAIL, and an
     * attachment adds the stream plus read permission for the receiving app.
     */
    public static boolean sendFeedbackEmail(Activity activity, PackageManager packageManager, String chooserTitle, String[] emailAddresses, String emailSubject, String emailBody, Uri attachment) {
        boolean updated = false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");

        if (emailAddresses != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);

        if (attachment != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }

        if (intent.resolveActivity(packageManager) != null) {
            ActivityLauncher.startActivity(activity, Intent.createChooser(intent, chooserTitle));
            updated = true;
        }
        return updated;
    }

    public static void showRatingPrompt(final Activity activity, boolean forceShowRatingPopup, String version) {

        AppLogger.warn("FeedbackActivity", "entry");

        // show popup when NPS is enabled and the launch count is reached, or when forced
        MultiprocessSharedPreferences sharedPreferences = MultiprocessPreferenceHelper.getPreferences(activity, "nps_data");
        int count = sharedPreferences.getInt("NPSCount", 0);

        // check whether rating popup is enabled
        boolean enable = sharedPreferences.getBoolean("NPSEnable", false);

        AppLogger.warn("FeedbackActivity", "launch count=" + count);
        AppLogger.warn("FeedbackActivity", "nps enable=" + enable);

        // Example: count 25 with NPSEnable true shows the dialog, while count 19 shows it only
        // when forced. ARC devices never get it, even when forced.
        if (((count >= 20) && enable) || forceShowRatingPopup) {
            if (!PlatformUtils.isArcDevice(activity.getApplicationContext())) {
                AppLogger.warn("FeedbackActivity", "start to showRatingDialog");
                final FragmentTransaction fragmentTransaction =
                        activity.getFragmentManager().beginTransaction();

                // A dialog already shown under the same tag is dismissed first, so only one rating
                // dialog is visible.
                Fragment existingRatingDialog = activity.getFragmentManager().findFragmentByTag("ratingDialog");
                if (existingRatingDialog instanceof DialogFragment) {
                    DialogFragment eDialog = (DialogFragment) existingRatingDialog;
                    AppLogger.warn("FeedbackActivity", "remove existing ratingDialog");
                    eDialog.dismiss();
                }

                AppLogger.warn("FeedbackActivity", "prepare to show popup window.");
                RatingDialogFragment ratingFragment = RatingDialogFragment.newInstance();
                ratingFragment.show(fragmentTransaction, "ratingDialog");
                // Clearing NPSEnable keeps the automatic prompt from returning until the flag is
                // set again, and the given version is stored next to it.
                sharedPreferences.putBoolean("NPSEnable", false);
                sharedPreferences.putString("NPSReceiverVersion", version);
            }
        }

        AppLogger.warn("FeedbackActivity", "end.");
    }

    @Override
    public void openUri(Uri attachmentUri) {
        if (attachmentUri == null) {
            finish();
        }

        // Converts the attachment's path into a shareable file URI through
        // PlatformUtils.getFileUri.
        Uri fileUri = attachmentUri != null ? PlatformUtils.getFileUri(this, attachmentUri.getPath()) : null;

        if (fileUri == null) {
            finish();
        }

        DeviceInfo deviceInfo = DeviceInfo.getInstance(getBaseContext());
        String deviceInfoMsg = deviceInfo.buildDeviceInfo(true);
        String featureRequestGuidelines = getBaseContext().getString(SharedStringIds.featureRequestGuidelines);
        String chooseApplication = getBaseContext().getString(SharedStringIds.chooseApplication);
        String feedbackSubject = getBaseContext().getString(SharedStringIds.feedbackSubject);
        String feedbackBody = "Here are my ideas for improving Citrix Workspace on Android : \n\n"
                + deviceInfoMsg + "\n\n" + featureRequestGuidelines;

        boolean isEmailSent = sendFeedbackEmail(
                this,
                getPackageManager(),
                chooseApplication,
                new String[]{SUPPORT_EMAIL},
                feedbackSubject,
                feedbackBody,
                fileUri);

        // Without an email client the user gets a toast; the activity finishes either way.
        if (!isEmailSent) {
            Toast.makeText(this, getString(ResourceIds.noEmailClient), Toast.LENGTH_LONG).show();
        }

        finish();
    }
}
