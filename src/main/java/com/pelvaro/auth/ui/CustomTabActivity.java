/*
 * Opens a login URL in a browser Custom Tab and reports the outcome by posting a WebViewResult to
 * AuthWebViewBus. onCreate reads the "weburl" extra and appends a redirect parameter, then
 * prepareAndOpen resolves a browser package, binds its tab service and launches the tab. The
 * redirect comes back through onNewIntent, which extracts the result; a resume while the service
 * is still marked connected is reported as CANCELLED.
 */
package com.pelvaro.auth.ui;

import citrix.auth.api.AuthWebViewBus;
import citrix.auth.api.ColorIds;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomTabActivity extends AppCompatActivity {

    /**
     * Set when the tab service connects and cleared when a redirect arrives, which lets onResume
     * tell a return from the tab without a redirect.
     */
    private boolean serviceConnected;
    private String packageName;
    private String url;
    /**
     * Holds the instance that most recently resumed; getCurrent reads it from any thread.
     */
    private static final AtomicReference<CustomTabActivity> currentActivity = new AtomicReference<>();

    public static synchronized CustomTabActivity getCurrent() {
        return currentActivity.get();
    }

    private void openCustomTab(CustomTabActivity context, CustomTabsIntent customTabs, Uri uri) {
        Log.d("CustomTabActivity", "opening CCTab ");
        // Pinning the intent to the resolved package opens the tab in the same browser whose
        // service was bound.
        customTabs.intent.setPackage(packageName);
        customTabs.launchUrl(context, uri);

    }

    private void sendResponse(AuthWebViewManager.WebViewResponseType response){
        Log.d("CustomTabActivity", "updateResponse " + response);
        AuthWebViewBus.getInstance().postEvent(new AuthWebViewManager.WebViewResult(response));
    }

    /**
     * With no resolvable package, posts CCTAB_NOT_SUPPORTED so the waiting side can fall back to
     * an embedded web view.
     */
    private void prepareAndOpen() {
        packageName = new CustomTabPackageResolver(this).resolve();
        if (packageName != null) {
            Log.i("CustomTabActivity", "preparing CCTab for package: " + packageName);
            bindService(packageName);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(ContextCompat.getColor(this, ColorIds.customTabToolbar));
            openCustomTab(CustomTabActivity.this,builder.build(),Uri.parse(url));
        }else{
            Log.d("CustomTabActivity", "Package name or URL is null, fallback to WebView");
            sendResponse(AuthWebViewManager.WebViewResponseType.CCTAB_NOT_SUPPORTED);
        }
    }

    /**
     * The connection callback only sets the flag; the client it receives is not kept.
     */
    private void bindService(String packageName){
        CustomTabsClient.bindCustomTabsService(this, packageName, new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                Log.d("CustomTabActivity", "onCustomTabsServiceConnected");
                serviceConnected=true;
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                Log.d("CustomTabActivity", "onServiceDisconnected");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null || getIntent().getExtras() == null) {
            Log.d("CustomTabActivity", "CustomTabActivity intent is null");
            sendResponse(AuthWebViewManager.WebViewResponseType.APPLICATION_ERROR_OCCURRED);
        } else {
            url = (String) getIntent().getExtras().getString("weburl");
            if (url != null) {
                // The appended _ri parameter carries a redirect URI on this app's custom scheme; a
                // redirect to it is what arrives in onNewIntent.
                url += "?_ri=citrixauthwebviewdone://example.com/";
                Log.i("CustomTabActivity","Received URL: " );
            }else {
                Log.i("CustomTabActivity", "URL not received");
                sendResponse(AuthWebViewManager.WebViewResponseType.APPLICATION_ERROR_OCCURRED);
            }
        }
        prepareAndOpen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        Log.d("CustomTabActivity","Received Response from CCTab");
        // onNewIntent runs before the onResume that follows it, so clearing the flag here keeps
        // that resume from posting CANCELLED.
        serviceConnected=false;
        String intentUrl=intent.getDataString();
        // Captures the text after "resumeForms:_result=" up to the next ampersand or the end; a
        // data string ending "resumeForms:_result=abc&x=1" posts "abc" as SUCCESS, and anything
        // without the marker posts HTTP_REQUEST_FAILURE.
        Pattern pattern = Pattern.compile("resumeForms:_result=([^&]+)");
        Matcher matcher = pattern.matcher(intentUrl);
        if (matcher.find()) {
            String response= matcher.group(1);
            Log.d("CustomTabActivity","CCTab Response Received Successfully ");
            AuthWebViewBus.getInstance().postEvent(new AuthWebViewManager.WebViewResult(response));
        }
        else{
            Log.d("CustomTabActivity","CCTab Response Not Received");
            sendResponse(AuthWebViewManager.WebViewResponseType.HTTP_REQUEST_FAILURE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity.set(this);
        // Still connected means no redirect came through onNewIntent since the tab opened, so
        // coming back here counts as the user closing the tab.
        if (serviceConnected) {
            sendResponse(AuthWebViewManager.WebViewResponseType.CANCELLED);
        }
    }
}
