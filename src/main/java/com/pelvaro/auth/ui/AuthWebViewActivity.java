/*
 * Hosts a full-screen white container that a WebViewRequirementFulfiller draws into, and lets a
 * background thread run a web login through it. getOrStartActivity starts the activity and blocks
 * until onPostResume has built the container, attached the helper with a main-thread Handler and
 * published the instance. authenticate delegates to the helper and finishes the activity whatever
 * the outcome, and onDestroy cancels the helper.
 */
package com.pelvaro.auth.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.auth.AMUrl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AuthWebViewActivity extends AppCompatActivity {

    private static final AtomicReference<AuthWebViewActivity> currentActivity = new AtomicReference<>();
    private static volatile CountDownLatch startLatch = new CountDownLatch(1);
    /**
     * Created with the activity as its context before any view exists; it receives its container
     * only in onPostResume.
     */
    private volatile WebViewRequirementFulfiller webViewHelper = new WebViewRequirementFulfiller(this);
    private LinearLayout container;

    private static void launchActivity(Context context, Class<?> clazz) {
        try {
            Intent launchIntent = new Intent(context, clazz);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(launchIntent);
        } catch (Exception e) {
            Log.e("AuthWebViewActivity", "Failed to start activity! Is it in the application manifest? " + e);
        }
    }

    /**
     * Unlike the dialog activity, never reuses a published instance; returns null if no resume
     * arrives within 10 seconds or the wait is interrupted.
     */
    public static synchronized AuthWebViewActivity getOrStartActivity(Context context) {
        currentActivity.set(null);
        startLatch = new CountDownLatch(1);
        launchActivity(context, AuthWebViewActivity.class);
        while (currentActivity.get() == null) {
            try {
                if (!startLatch.await(10, TimeUnit.SECONDS)) {
                    Log.i("AuthWebViewActivity", "Timeout Occurred for Activity to start");
                    return null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }
        final AuthWebViewActivity activity = currentActivity.get();
        if (activity == null) {
            Log.w("AuthWebViewActivity", "Activity is null");
        }
        return activity;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webViewHelper.cancel();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // On later resumes the same container is only set again as content, so the helper stays
        // attached to one view and the latch is left alone.
        if (container == null) {
            // Create the container view once and hand it to the web view helper
            container = new LinearLayout(AuthWebViewActivity.this);
            container.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            container.setLayoutParams(layoutParams);
            setContentView(container);
            webViewHelper.attach(container, new Handler(getMainLooper()));
            // Published only after attach, so a thread released from the latch can call
            // authenticate on a ready helper.
            currentActivity.set(this);
            startLatch.countDown();
        } else {
            setContentView(container);
        }
    }

    /**
     * Blocks the calling thread until the helper returns; the finally block finishes the activity
     * whether it returns or throws.
     */
    public AuthWebViewManager.WebViewResult authenticate(AuthWebViewManager.SslTrustChecker sslTrustChecker, AMUrl amUrl, String userAgent, String scheme) {
        try {
            return webViewHelper.authenticate(sslTrustChecker, amUrl, userAgent, scheme);
        } finally {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
