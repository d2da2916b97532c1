/*
 * Runs a web authentication and blocks the caller until it finishes, returning a WebViewResult.
 * With the flag from setUserInteractionEnabled off, it hands the request to a shared
 * AuthWebViewActivity. With it on, it starts CustomTabActivity for the URL and waits for a result
 * posted on AuthWebViewBus, falling back to the web view activity when that result says custom
 * tabs are unsupported. The finally block drops the bus subscription and finishes any still-open
 * CustomTabActivity on every exit; dispose only clears session cookies.
 */
package com.pelvaro.auth.ui;

import citrix.auth.api.AuthWebViewBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.pelvaro.auth.AMUrl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * <b>PLATFORM:</b> Android
 *
 * <b>PURPOSE:</b>
 * Implementation of {@link AuthWebViewManager} that authenticates either in a web view activity or,
 * when enabled, in a custom tab.
 *
 * @exclude
 */

public class AuthWebViewManagerImpl implements AuthWebViewManager {

    private Context context;
    private AuthWebViewActivity activity;
    /**
     * Latest result from the bus, written on the main thread and read by the waiting caller after
     * the latch opens.
     */
    private WebViewResult response;
    /**
     * Chooses the flow: false uses the web view activity, true tries a custom tab first.
     */
    private  boolean fidoEnabled;
    private Disposable subscription;

    /**
     * Returns an instance of this class built with the context object given.
     *
     * @param context Context object.
     */
    public AuthWebViewManagerImpl(Context context) {
        // A null context is rejected at once, since every later step needs it.
        if (context == null) {
            throw new IllegalArgumentException("Context parameter is null");
        } else {
            this.context = context;
        }
    }

    private WebViewResult startWebViewActivity(SslTrustChecker checker, AMUrl url, String postBody, String cancelLabel) {
        // The activity is fetched or started on each call and runs the authentication itself,
        // blocking until it returns.
        activity = AuthWebViewActivity.getOrStartActivity(context);
        return activity.authenticate(checker, url, postBody, cancelLabel);
    }

    /**
     * Clears the session cookies.
     */
    @Override
    public void dispose() {
        WebViewRequirementFulfiller.clearSessionCookies(context);
    }

    /**
     * Authenticates the given url for user credentials
     *
     * @param url url for authentication
     * @param postBody data to be posted
     * @param cancelLabel Cancel Button name to be used
     *
     * @return response of the authentication operation
     */
    @Override
    public WebViewResult authenticate(SslTrustChecker checker, AMUrl url, String postBody, String cancelLabel) {
        Log.d("AuthWebView", "AuthWebView authenticate isFidoEnabled : " + fidoEnabled);
        try {
            if (!fidoEnabled) {
                return startWebViewActivity(checker, url, postBody, cancelLabel);
            } else {
                final CountDownLatch latch = new CountDownLatch(1);
                launchCustomTab(url.getCanonicalUrlStr());
                // Results are observed on the main thread and the wait below has no timeout, so
                // this path must be entered off the main thread; the first result releases the
                // latch.
                subscription = AuthWebViewBus.getInstance().getEvents()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(webViewResult -> onWebViewResponse(latch, (WebViewResult) webViewResult));
                latch.await();
                // response is set before countDown, so it is non-null here; an unsupported custom
                // tab falls back to the web view activity with the same arguments.
                if (response.responseType == WebViewResponseType.CCTAB_NOT_SUPPORTED) {
                    return startWebViewActivity(checker, url, postBody, cancelLabel);
                } else {
                    return response;
                }
            }
        } catch (InterruptedException e) {
            Log.e("AuthWebView", "InterruptedException Occurred: " + e.getMessage());
            // Restores the interrupt flag that await cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            return new WebViewResult(e);
        } catch (Exception e) {
            Log.e("AuthWebView", "Exception Occurred: " + e.getMessage());
            return new WebViewResult(e);
        } finally {
            // Runs on every exit so no further bus events reach a finished request and no custom
            // tab is left open.
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
            if ((CustomTabActivity.getCurrent() != null) && !CustomTabActivity.getCurrent().isFinishing()) {
                CustomTabActivity.getCurrent().finish();
            }
        }
    }

    @Override
    public void setUserInteractionEnabled(boolean isFidoEnabled) {
        this.fidoEnabled = isFidoEnabled;
    }

    private void onWebViewResponse(CountDownLatch latch, WebViewResult response) {
        this.response = response;
        latch.countDown();
        Log.d("AuthWebView", "Received WebViewResponse from CustomTabActivity -- " + this.response);
    }

    private void launchCustomTab(String webUrl) {
        Log.i("AuthWebView", "launching CustomTab");
        Intent custom = new Intent(context, CustomTabActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("weburl",webUrl);
        custom.putExtras(bundle);
        // Needed because the stored Context need not be an Activity, and starting an activity from
        // any other context requires a new task.
        custom.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(custom);
    }
}
