/*
 * Shows a prompt synchronously from non-UI code: it launches a bare activity, waits for it to
 * resume and builds the prompt on it. onPostResume publishes the instance in a static reference
 * and releases a latch, and onStop clears that reference. showDialog finishes any leftover
 * instance before it launches a new one.
 */
package com.pelvaro.client.Receiver.ui.activities;

import app.resources2.LayoutIds;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.prompt.PromptFactory;

import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.contracts.PromptResponse;
import com.pelvaro.client.Receiver.contracts.PromptResult;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.util.AppLogger;

import launcher.ActivityLauncher;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class DialogActivity extends AppCompatActivity {

    private final static String TAG = "DialogActivity";
    private final static AtomicReference<Activity> activityReference = new AtomicReference<>();
    private final static CountDownLatch activityReadyLatch = new CountDownLatch(1);

    /**
     * Synchronized on the class, so only one caller launches and waits at a time. The caller
     * blocks until the activity resumes, so it has to run off the main thread where the lifecycle
     * callbacks run. It returns null on a 30-second timeout, an interrupt or a missing activity.
     */
    public static synchronized PromptResult showDialog(PromptContract.RequestType requestType, PromptResponse promptResponse) {
        Activity activity;
        if (activityReference.get() != null) {
            AppLogger.severe(TAG, "Stale version of context available");
            activity = activityReference.get();
            activity.finish();
        }

        // Cleared before launching, so the wait loop ends only once the new instance publishes
        // itself in onPostResume.
        activityReference.set(null);

        ActivityLauncher.launchActivity(CitrixApplication.getInstance().getContext(), DialogActivity.class);

        while (activityReference.get() == null) {
            try {
                if (!activityReadyLatch.await(30, TimeUnit.SECONDS)) {
                    AppLogger.warn(TAG, "Timeout Occurred for Activity to start");
                    return null;
                }
            } catch (InterruptedException e) {
                AppLogger.info(TAG, AppLogger.stackTraceOf(e));
                return null;
            }
        }

        activity = activityReference.get();
        if (activity == null) {
            AppLogger.severe(TAG, "Activity is null");
            return null;
        }

        PromptFactory promptFactory = new PromptFactory(activity, activity.getLayoutInflater());
        PromptResult promptResult = promptFactory.createPrompt(requestType, promptResponse);
        // The activity is finished as soon as createPrompt returns, and that result is handed to
        // the caller.
        activity.finish();
        return promptResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.dialogActivity);
        AppLogger.warn(TAG, "onCreate");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Publishing after resume means the activity is in the foreground before a prompt is built
        // on it.
        activityReference.set(this);
        activityReadyLatch.countDown();
        AppLogger.warn(TAG, "onPostResume");
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityReference.set(null);
        AppLogger.warn(TAG, "onStop");
    }

}
