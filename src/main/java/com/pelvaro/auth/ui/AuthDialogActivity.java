/*
 * Hosts one globally reachable activity that background threads launch and block on, then use to
 * show a non-cancelable progress dialog. getOrStartActivity reuses the published instance while it
 * is resumed; otherwise it clears it, installs a new latch, starts the activity and waits.
 * onPostResume publishes the instance and releases the latch, and onDestroy clears it, hides the
 * dialog and calls the dismiss listener.
 */
package com.pelvaro.auth.ui;

import citrix.auth.api.StyleIds;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AuthDialogActivity extends AppCompatActivity {

    /**
     * Non-null only after an onPostResume since the last launch or destroy; read and written from
     * several threads.
     */
    private static final AtomicReference<AuthDialogActivity> currentActivity = new AtomicReference<>();
    /**
     * Replaced before each launch so a waiter never starts with a latch already released by an
     * earlier resume.
     */
    private static volatile CountDownLatch startLatch = new CountDownLatch(1);
    private ProgressDialog progressDialog;
    /**
     * True only between onPostResume and onPause; getOrStartActivity reuses an instance only while
     * this holds.
     */
    private volatile boolean resumed = false;
    private volatile DismissListener dismissListener;

    /**
     * Failures such as an activity missing from the manifest are only logged, so
     * getOrStartActivity sees them as its timeout. FLAG_ACTIVITY_NEW_TASK lets a non-activity
     * context start it.
     */
    public static void launchActivity(Context context, Class<?> clazz) {
        try {
            Intent launchIntent = new Intent(context, clazz);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(launchIntent);
        } catch (Exception e) {
            Log.e("AuthMan", "Failed to start activity! Is it in the application manifest? " + e);
        }
    }

    /**
     * synchronized so two callers cannot launch twice or swap each other's latch. Called on the
     * main thread, the wait would stall the very onPostResume that ends it and return null after
     * 10 seconds.
     */
    public static synchronized AuthDialogActivity getOrStartActivity(Context context) {
        AuthDialogActivity auth = currentActivity.get();
        if (auth != null && auth.resumed) {
            return auth;
        }
        currentActivity.set(null);
        startLatch = new CountDownLatch(1);
        launchActivity(context, AuthDialogActivity.class);
        while (currentActivity.get() == null) {
            try {
                if (!startLatch.await(10, TimeUnit.SECONDS)) {
                    Log.i("AuthDialogActivity", "Timeout Occurred for Activity to start");
                    return null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }
        final AuthDialogActivity activity = currentActivity.get();
        if (activity == null) {
            Log.w("AuthDialogActivity", "Activity is null");
        }
        return activity;
    }

    /**
     * Checks the published instance rather than this one, so nothing is dismissed once the current
     * activity is finishing.
     */
    protected void dismissProgressDialogSafely() {
        if (progressDialog != null && progressDialog.isShowing()) {
            AuthDialogActivity ctx = (AuthDialogActivity) AuthDialogActivity.currentActivity.get();
            if (ctx != null && !ctx.isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * A BadTokenException on the first show, thrown when the window is not attached yet, is
     * ignored.
     */
    protected void showProgressDialog() {
        dismissProgressDialogSafely();
        progressDialog = new ProgressDialog(this, StyleIds.progressDialogTheme);
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException ignore) {
        }
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public interface DismissListener {
        void onDismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference first makes the next getOrStartActivity launch a new instance.
        currentActivity.set(null);
        dismissProgressDialog();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        finish();
        Log.i("AuthDialogActivity", "onStop");
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
        Log.i("AuthDialogActivity", "onPause");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        currentActivity.set(this);
        startLatch.countDown();
        Log.i("AuthDialogActivity", "onPostResume");
        // Set last, so a thread woken by the latch may briefly see this instance as not resumed.
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("AuthDialogActivity", "onStop");
    }
}
