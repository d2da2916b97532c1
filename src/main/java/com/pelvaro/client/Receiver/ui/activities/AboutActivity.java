/*
 * Shows an about screen: it inflates its content into the base activity's content frame, fills the
 * about text with the build number and an optional release version, and wires hidden tap gestures.
 * Repeated taps on the about text within a configured period throw a runtime exception to force a
 * crash. When the legacy store is disabled, tapping the version number starts a background thread
 * that re-applies configuration from the first stored config URI. The reply then replaces that
 * view's text with a confirmation on the UI thread.
 */
package com.pelvaro.client.Receiver.ui.activities;

import app.receiver.ReceiverConfigHolder;

import app.resources2.ColorIds;
import app.resources2.LayoutIds;
import resources.ResourceIds;
import app.resources2.ViewIds;

import app.factory.ServiceLocator;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.usecases.UseCaseExecutor;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.ReceiverUtils;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.PackageUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationUpdateResult;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettingsKt;
import com.pelvaro.client.Receiver.util.autoconfig.external.PlatformServicesProviderImpl;
import com.pelvaro.client.Receiver.util.autoconfig.utils.ServiceFactory;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AboutActivity extends BaseActivity {

    private static final String TAG = "AboutActivity";

    /**
     * Substitutes the build number plus an optional parenthesized release version into the
     * aboutTextFormat resource. It is static, so any Context can call it.
     */
    public static String getAboutText(Context context) {
        String buildNumber = AndroidUtil.getBuildNumber();
        String baseAboutText = context.getResources().getString(ResourceIds.aboutTextFormat);
        // Stays empty when isEnabledByDefault is false, so the result is then just the build
        // number.
        String versionNo = "";

        if (AndroidUtil.isEnabledByDefault()) {
            // Splits the release version on dots and pads it to three parts, so a short version
            // such as "24" still has indices 0 to 2: "24", "0", "0".
            List<String> str = Stream.of(AndroidUtil.getReleaseVersion().split("\\.")).collect(Collectors.toList());
            for (int i = str.size(); i < 3; i++) {
                str.add("0");
            }
            int version;
            int feature;
            int patch;
            // With multi-window support the patch is included. Release "24.3.1" gives 24, 3 and 1,
            // formatted as " (2403.01) ", and "24.3" pads to " (2403.00) ". A non-numeric part
            // makes parseInt throw NumberFormatException, which is not caught here.
            if (AndroidUtil.isMultiWindowSupported()) {
                version = Integer.parseInt(str.get(0));
                feature = Integer.parseInt(str.get(1));
                patch = Integer.parseInt(str.get(2));
                versionNo = String.format(Locale.getDefault(), " (%02d%02d.%02d) ", version, feature, patch);
            } else {
                version = Integer.parseInt(str.get(0));
                feature = Integer.parseInt(str.get(1));
                versionNo = String.format(Locale.getDefault(), " (%02d%02d)", version, feature);
            }
        }
        // Example: build number "123" with versionNo " (2403.01) " gives "123 (2403.01) ".
        String versionNumber = buildNumber + versionNo;
        return String.format(baseAboutText, versionNumber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The about layout is inflated into the content frame supplied by the base layout, so that
        // frame must exist by this point.
        FrameLayout contentLayout = (FrameLayout) findViewById(ViewIds.contentFrame);
        getLayoutInflater().inflate(LayoutIds.aboutContent, contentLayout);

        ImageView logoImage = (ImageView) findViewById(ViewIds.logoImage);
        // The logo is visible only when isNotReceiverPackage returns false.
        logoImage.setVisibility(!PackageUtil.Companion.isNotReceiverPackage(this) ?
                View.VISIBLE : View.GONE);

        configureBackToolbar("white");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Color and title are applied only when a support action bar exists.
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(ColorIds.actionBarBackground)));
            actionBar.setTitle(ResourceIds.aboutTitle);
        }
        TextView aboutTextView = (TextView) findViewById(ViewIds.aboutText);
        String text = getAboutText(this);
        if (text != null) {
            aboutTextView.setText(text);
        }

        setupCrashTrigger(aboutTextView);
        TextView acknowledgement = (TextView) findViewById(ViewIds.acknowledgementText);
        acknowledgement.setMovementMethod(LinkMovementMethod.getInstance());
        TextView policies = (TextView) findViewById(ViewIds.policiesText);
        policies.setMovementMethod(LinkMovementMethod.getInstance());
        // setup auto config test event handler
        if (ReceiverUtils.isLegacyStoreDisabled()) {
            // The version number view is passed on and later receives the "Config Settings
            // Updated" text.
            final TextView versionNumberTextView = (TextView) findViewById(ViewIds.versionNumberText);
            versionNumberTextView.setOnClickListener((x) -> onVersionClick(versionNumberTextView, x));
        }
    }

    /**
     * A zero or negative configured count leaves the about text without a click listener.
     */
    private void setupCrashTrigger(TextView crashTrigger) {
        final int totalClicks = ReceiverConfigHolder.getSettings().getCrashTestClickCountValue();
        if (totalClicks <= 0) {
            return;
        }

        crashTrigger.setOnClickListener(new View.OnClickListener() {
            // The click state lives in the anonymous listener, so each call starts a fresh count,
            // and the period is read once when the listener is created.
            private final long CLICK_THRESHOLD = ReceiverConfigHolder.getSettings().getCrashTestClickPeriodMillisecondsValue();
            private int _clickCount = 1;
            private long _lastTapTime = 0;

            @Override
            public void onClick(View v) {
                long currentTime = System.currentTimeMillis();

                // _lastTapTime is set only when a new run starts, so the period is measured from
                // the first tap of the run, not from the previous tap. Because it starts at 0, the
                // first tap normally starts a run.
                if (currentTime - _lastTapTime > CLICK_THRESHOLD) {
                    _lastTapTime = currentTime;
                    _clickCount = 1;
                }

                // The post-increment compares before counting. With totalClicks 3, the taps in one
                // run see 1, 2 and 3, and the third throws. With totalClicks 1, the first tap
                // throws.
                if (_clickCount++ >= totalClicks)
                    throw new RuntimeException("Crashlytics Test Crash");
            }
        });
    }


    private void onVersionClick(TextView aboutTextView, View view) {
        // Keeps the store lookup and the update off the UI thread. Exceptions that escape the
        // thread are only logged by handleUncaughtException.
        Thread thread = new Thread(() -> fetchConfiguration(aboutTextView));
        thread.setUncaughtExceptionHandler((x, y) -> handleUncaughtException(x, y));
        thread.start();
    }

    private void fetchConfiguration(TextView aboutTextView) {
        // Does nothing unless store policies apply and at least one config URI is stored, and only
        // the first URI is used.
        if (WorkspaceNonUISettingsKt.shdApplyConfigStorePolicies()) {
            List<URI> configurationUriList = StoreRepositoryImpl.getInstance().getAllConfigUris();
            if (configurationUriList.size() > 0) {
                String configURI = configurationUriList.get(0).toString();
                final AboutActivity activity = this;
                // Both the work and the response callback run immediately on the calling thread,
                // so the whole update stays on the thread started in onVersionClick.
                UseCaseHandler useCaseHandler = ServiceLocator.wrapUseCase(new UseCaseExecutor() {
                    @Override
                    public void execute(Runnable callback) {
                        callback.run();
                    }

                    @Override
                    public void onResponse(Runnable callback) {
                        callback.run();
                    }

                });
                // The reply is not inspected; onConfigUpdated posts the text change through
                // runOnUiThread.
                ServiceFactory.getService(PlatformServicesProviderImpl.newInstance(this.getApplicationContext()), useCaseHandler).updateConfiguration(
                        this.getApplicationContext(),
                        configURI,
                        (result) -> activity.onConfigUpdated(aboutTextView, result),
                        true);
            }
        }
    }

    private void onConfigUpdated(TextView aboutTextView, ConfigurationUpdateResult updateResult) {
        runOnUiThread(() -> setConfigUpdatedText(aboutTextView));
    }

    private static void setConfigUpdatedText(TextView aboutTextView) {
        aboutTextView.setText("Config Settings Updated");
    }

    /**
     * Logs only the throwable's toString, without a stack trace.
     */
    private static void handleUncaughtException(Thread t, Throwable throwable) {
        AppLogger.info(TAG, throwable.toString());
    }

}
