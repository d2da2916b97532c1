/*
 * Watches page loading for the main screen, logging nearly every WebViewClient callback at warn
 * level and keeping the default behavior except in three places. Resource URLs matching the .ica
 * patterns are also passed to the host's loadUrl. Untrusted-certificate SSL errors are decided by
 * the host's verifyCertificate on a new thread, which then proceeds or cancels. For navigation,
 * redirects are judged by isValidUrl, http and https load in the WebView, and other schemes are
 * sent to ProtocolHandlerActivity.
 */
package com.pelvaro.client.Receiver.repository.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvaro.client.Receiver.contracts.MainScreenView;
import com.pelvaro.client.Receiver.ui.activities.ProtocolHandlerActivity;
import com.pelvaro.client.Receiver.util.UrlUtil;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.net.URL;

public class LoggingWebViewClient extends WebViewClient
{
    public LoggingWebViewClient(MainScreenView callbacks)
    {
        this.callbacks = callbacks;
    }

    /**
     * Host screen consulted for certificate checks, redirect validation and .ica loading; fixed at
     * construction.
     */
    private final MainScreenView callbacks;

    private void handleCertificate(URL url, SslCertificate certificate, SslErrorHandler handler)
    {
        boolean verified = this.callbacks.verifyCertificate(url.getHost(), certificate);
        if (verified)
        {
            handler.proceed();
        }
        else
        {
            handler.cancel();
        }
    }

    //Launches the protocol handler activity for a custom URI scheme
    boolean launchProtocolHandler(Context context, Uri uri) {
        // Stays false when building or starting the intent throws, which lets the caller fall back
        // to default URL handling; every exception type is caught.
        boolean isLaunched = false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // setClass makes the intent explicit, so the URI always reaches
            // ProtocolHandlerActivity rather than any other app that handles ACTION_VIEW.
            intent.setClass(context, ProtocolHandlerActivity.class);
            if (!(context instanceof Activity)) {
                // Android requires this flag when an activity is started from a context that is
                // not an Activity; without it startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Mark this as launched from the web interface
            intent.putExtra("isLaunchedFromWebInterface", true);

            context.startActivity(intent);

            AppLogger.verbose("WebViewClient", "Successfully launched ProtocolHandlerActivity for scheme: " + uri.getScheme());
            isLaunched = true;
        } catch (Exception e) {
            AppLogger.severe("WebViewClient", "Failed to launch ProtocolHandlerActivity for scheme: " + uri, String.valueOf(e));
        }
        return isLaunched;
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean p2)
    {
        AppLogger.warn("WebViewClient", "doUpdateVisitedHistory:"+webView.toString()+" : "+url+" : "+p2);
        super.doUpdateVisitedHistory(webView, url, p2);
    }

    @Override
    public void onFormResubmission(WebView webView, Message dontResend, Message resend)
    {
        // The default handling sends dontResend, so form data is not posted again.
        AppLogger.warn("WebViewClient", "onFormResubmission:"+webView.toString()+" : "+dontResend.toString()+" : "+resend.toString());
        super.onFormResubmission(webView, dontResend, resend);
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
        AppLogger.warn("WebViewClient", "onLoadResource() called");
        // && binds tighter than ||, so a URL matches if it contains launch.ica, or start.ica, or
        // both .ica and /LaunchIca/. For example, .../LaunchIca/app.ica matches through the last
        // clause, while .../files/report.ica matches none.
        if (url.contains("launch.ica") || url.contains("start.ica") || url.contains(".ica") && url.contains("/LaunchIca/")) {
            // This is an ICA file
            this.callbacks.loadUrl(url);
        }
        // super runs for matching URLs too, so the WebView's own load carries on alongside the
        // loadUrl call.
        super.onLoadResource(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url)
    {
        AppLogger.warn("WebViewClient", "onPageCommitVisible:"+view.toString()+" : "+url);
        super.onPageCommitVisible(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        AppLogger.warn("WebViewClient", "onPageFinished:"+view.toString()+" : "+url);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        AppLogger.warn("WebViewClient", "onPageStarted:"+view.toString()+" : "+url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request)
    {
        AppLogger.warn("WebViewClient", "onReceivedClientCertRequest:"+view.toString()+" : "+request.toString());
        // The default handling cancels the request, so no client certificate is sent.
        super.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        AppLogger.warn("WebViewClient", "onReceivedError:"+view.toString()+" : "+request.toString()+" : "+error.toString());
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
        AppLogger.warn("WebViewClient", "onReceivedHttpAuthRequest:"+view.toString()+" : "+handler.toString()+": "+host+" : "+realm);
        // The default handling cancels the authentication request.
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
    {
        AppLogger.warn("WebViewClient", "onReceivedHttpError:"+view.toString()+" : "+request.toString()+" : "+errorResponse.toString());
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args)
    {
        AppLogger.warn("WebViewClient", "onReceivedLoginRequest:"+view.toString()+" : "+realm+" : "+account);
        super.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        AppLogger.warn("WebViewClient", "onReceivedSslError:"+view.toString()+" : "+handler.toString()+" : "+error.toString());
        URL url = UrlUtil.toUrl(error.getUrl());
        // When the error URL cannot be converted, the method logs and returns without calling
        // super or the handler.
        if (url == null)
        {
            AppLogger.severe("WebViewClient", "URL is null:"+view.toString()+" : "+handler.toString()+" : "+error.toString());
            return;
        }

        SslCertificate certificate = error.getCertificate();
        int sslError = error.getPrimaryError();

        // Only SSL_UNTRUSTED, a certificate from an authority the device does not recognize, is
        // checked by the host. Every other primary error goes to the default, which cancels the
        // load.
        if (sslError == SslError.SSL_UNTRUSTED)
        {
            // The lambda captures url, certificate and handler, so the decision is made on the new
            // thread after this callback has already returned.
            new Thread(() -> LoggingWebViewClient.this.handleCertificate(url, certificate, handler)).start();
        }
        else
        {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale)
    {
        AppLogger.warn("WebViewClient", "onScaleChanged:"+view.toString()+" : "+oldScale+" : "+newScale);
        super.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event)
    {
        AppLogger.warn("WebViewClient", "onUnhandledKeyEvent:"+view.toString()+" : "+event.toString());
        super.onUnhandledKeyEvent(view, event);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
    {
        AppLogger.warn("WebViewClient", "shouldInterceptRequest:"+view.toString()+" : "+request.toString());
        // super returns null, which lets the WebView fetch the resource itself.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
    {
        AppLogger.warn("WebViewClient", "shouldOverrideKeyEvent:"+view.toString()+" : "+event.toString());
        return super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        final Uri uri = request.getUrl();
        // Returning true stops the WebView from loading anything for a request with no URI.
        if (uri == null) {
            AppLogger.verbose("WebViewClient", "Null URI encountered");
            return true;
        }

        if (request.isRedirect())
        {
            // The current page URL and the redirect target go to isValidUrl, and its result is
            // returned unchanged. True keeps the WebView from following the redirect, and false
            // lets it load.
            return this.callbacks.isValidUrl(view.getUrl(), uri.toString());
        }
        else
        {
            String scheme = uri.getScheme();
            if (scheme == null || scheme.isEmpty()) {
                AppLogger.verbose("WebViewClient", "URI has no scheme: " + uri);
                // False lets the WebView try a URI that has no scheme by itself.
                return false;
            }

            // Handle http/https URLs normally
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // The comparison ignores case, so HTTPS or Http URLs also stay in the WebView.
                return false;
            }

            // Handle custom schemes
            if (!launchProtocolHandler(view.getContext(), uri)) {
                // Any other scheme, such as mailto:, is sent to ProtocolHandlerActivity. Only when
                // launching fails does the request fall back to WebViewClient's default.
                return super.shouldOverrideUrlLoading(view, request);
            }

            // True after a successful launch tells the WebView not to load the URI itself.
            return true;
        }
    }
}
