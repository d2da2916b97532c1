/*
 * Hosts a WebView inside a parent ViewGroup supplied through attach and blocks the caller of
 * authenticate until the page finishes, returning a WebViewResult. authenticate checks its inputs,
 * arms a one-count latch and posts view setup to the attached UI handler. The WebViewClient,
 * WebChromeClient, JavaScript bridge, cancel button and cancel() report through deliverResult,
 * which keeps only the first result and releases the latch. SSL errors are settled on a background
 * thread by the supplied SslTrustChecker, and client-certificate requests are answered with a
 * KeyChain alias the user picks. attach must be called before authenticate, and the web view is
 * removed from the parent when authenticate returns.
 */
package com.pelvaro.auth.ui;

import shared.LayoutIds;
import citrix.auth.api.ViewIds;

import com.pelvaro.auth.ui.AuthWebViewManager.SslTrustChecker;
import com.pelvaro.auth.ui.AuthWebViewManager.WebViewResponseType;
import com.pelvaro.auth.ui.AuthWebViewManager.WebViewResult;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.impl.AuthUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * <b>PLATFORM:</b> Android
 *
 * <b>PURPOSE:</b>
 *
 * This implementation renders a WebView inside the parent view it is attached to and reports the
 * authentication result.
 * <p>
 * The callback {@link SslTrustChecker#isTrusted(WebView, SslError, X509Certificate)} is invoked given
 * an SSL Failure is encountered during authentication.
 * </p>
 *
 * @see AuthWebViewManager#authenticate
 * @exclude
 */
public class WebViewRequirementFulfiller {

    /**
     * UI-thread handler set by attach; all view work is posted to it.
     */
    private volatile Handler handler;
    private WebView webView;
    private volatile ViewGroup parentView;
    private SslTrustChecker sslCallback;
    /**
     * Used as the host for the KeyChain alias picker and as the context for key lookups.
     */
    private AuthWebViewActivity activity;

    /**
     * Created fresh by each authenticate; deliverResult counts it down only when it is set.
     */
    private volatile CountDownLatch latch;
    /**
     * First delivered result; deliverResult ignores every later one.
     */
    private volatile WebViewResult result;

    /**
     * Set by inflation; since the layout is attached to the parent, this is the parent view
     * itself.
     */
    private ViewGroup contentView;

    public WebViewRequirementFulfiller(AuthWebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * <b>PLATFORM: Android</b>
     * <p>
     * A method which clears session cookies.
     * </p>
     *
     * @param context Context to access its values and resources.
     */
    public static void clearSessionCookies(Context context) {
        AuthUtils.logDebug("clearSessionCookies cookies API " + Build.VERSION.SDK_INT + " >= " + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
        // A null callback means no completion notice is wanted; flush persists the removal.
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().flush();
    }

    private WebViewResult getResult() {
        return result;
    }

    /**
     * KeyChain lookups block, so they run here on a worker thread instead of the UI thread.
     */
    private class ClientCertProceeder implements Runnable {
        private final Context context;
        private final ClientCertRequest request;
        private final String alias;
        public ClientCertProceeder(Context context, ClientCertRequest request, String alias) {
            this.context = context;
            this.request = request;
            this.alias = alias;
        }
        public void run() {
            final PrivateKey key;
            final X509Certificate[] chain;
            try {
                key = KeyChain.getPrivateKey(context, alias);
                chain = KeyChain.getCertificateChain(context, alias);
            } catch (InterruptedException e) {
                // An interrupted or failed key lookup ignores the request, so the page continues
                // as if no certificate were offered.
                request.ignore();
                return;
            } catch (KeyChainException e) {
                request.ignore();
                return;
            }
            request.proceed(key, chain);
        }
    }

    private class ViewClientImpl extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors described as "net::ERR_FAILED" are passed over; any other load error,
            // including one for a subresource, ends the authentication with HTTP_REQUEST_FAILURE.
            if (!error.getDescription().equals("net::ERR_FAILED")) {
                deliverResult(new WebViewResult(WebViewResponseType.HTTP_REQUEST_FAILURE));
            }
        }

        /**
         * Left empty so HTTP error statuses do not end the authentication; the page keeps control.
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is loaded in this same view, keeping the whole flow inside it.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            AuthUtils.logDebugFormatted("WebView onReceivedSslError (%s) for certificate (%s) ",
                    error.getPrimaryError(), error.getCertificate().toString());
            // The trust check runs off the UI thread so isTrusted may block; proceed or cancel is
            // then called from that worker thread.
            if (sslCallback!=null) {
                // the trust check runs on a separate thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean ok;
                        try {
                            // The certificate may be null when it cannot be read; the checker
                            // still receives the SslError.
                            final X509Certificate cert = getX509CertFromSslError(error);
                            ok = sslCallback.isTrusted(view, error, cert);
                        } catch (Exception e) {
                            AuthUtils.logDebugFormatted("Failed to read X509Certificate from SSLError in onReceivedSslError due to: %s", e);
                            ok = false;
                        }
                        if (ok) {
                            handler.proceed(); // certificate accepted by the trust checker
                        } else {
                            deliverResult(new WebViewResult(WebViewResponseType.SSL_TRUST_FAILURE));
                            handler.cancel();
                        }
                    }
                }).start();
            } else {
                // Without a checker the connection is refused and the caller gets
                // SSL_TRUST_FAILURE.
                handler.cancel();
                deliverResult(new WebViewResult(WebViewResponseType.SSL_TRUST_FAILURE));
            }
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, final ClientCertRequest request) {
            AuthUtils.logDebugFormatted("Received cert request for host %s", request.getHost());
            // Opens the system certificate picker for the requesting host and port, with no key
            // types, issuers or preselected alias given.
            KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback() {
                @Override
                public void alias(String alias) {
                    if(alias==null) {
                        AuthUtils.logDebug("Cert Not Selected");
                        // No alias chosen: the request proceeds without a client certificate.
                        request.proceed(null,null);
                        return;
                    }
                    AuthUtils.logDebugFormatted("Cert Selected with Alias %s", alias);
                    // Each selection gets its own single-thread executor to fetch the key and
                    // chain.
                    java.util.concurrent.Executors.newSingleThreadExecutor().execute(new ClientCertProceeder(activity, request, alias));
                }

            }, null, null, request.getHost(), request.getPort(), null);
        }
    }

    /**
     * Registered under the name "external", so page script calls its method with a string that
     * becomes the result data.
     */
    private class JsBridge {
        @JavascriptInterface
        public void citrixExitWebview(final String data) {
            deliverResult(new WebViewResult(data));
        }
    }

    private class ChromeClientImpl extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Declining every new-window request keeps all content in this one view.
            return false;
        }

        @Override
        public void onCloseWindow(WebView window) {
            // A script closing the window ends the authentication with JAVA_SCRIPT_CLOSED_WINDOW.
            deliverResult(new WebViewResult(WebViewResponseType.JAVA_SCRIPT_CLOSED_WINDOW));
        }
    }

    /**
     * Given the {@link SslError} returned during an SSL failure, return an X509Certificate representing the
     * certificate that caused the failure.
     *
     * @param error An SSLError Object.
     * @return An X509Certificate representing the certificate with the error, or null if it cannot be read.
     */
    public static X509Certificate getX509CertFromSslError(final SslError error) {
        // Reads the encoded certificate bytes that the saved-state bundle holds under this key;
        // missing bytes or a parse failure yield null.
        final Bundle certBundle = SslCertificate.saveState(error.getCertificate());
        final byte[] bytes = certBundle.getByteArray("x509-certificate");
        if (bytes != null) {
            try {
                return (X509Certificate)CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(bytes));
            } catch (CertificateException e) {
                AuthUtils.logDebugFormatted("getX509CertFromSslError Failed to get certificate from SslError: %s", e);
            }
        }
        return null;
    }

    /**
     * First result wins: a later error or cancel cannot replace a page's exit data; a result
     * delivered before the latch is armed is still kept.
     */
    private void deliverResult(WebViewResult r) {
        if (result==null) {
            result = r;
            if (latch != null){
                latch.countDown(); // go back to the caller of authenticate
            }
        }
    }

    /**
     * View setup is posted to the UI handler while the calling thread waits on the latch.
     */
    private void loadWebView(final AMUrl startUrl, final String postBody, final String cancelText) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Context context = parentView.getContext();
                    LayoutInflater inflater = LayoutInflater.from(context);
                    // With attachToRoot true, inflate returns the parent itself, so the lookups
                    // below search the whole parent.
                    contentView=(ViewGroup)inflater.inflate(LayoutIds.auth_webview_form,
                            parentView,true);
                    final Button cancel = (Button) contentView.findViewById(ViewIds.webview_button);

                    // The cancel button is optional; when present it ends the authentication with
                    // CANCELLED.
                    if (cancel != null) {
                        cancel.setText(cancelText);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deliverResult(new WebViewResult(WebViewResponseType.CANCELLED));
                            }
                        });
                    }
                    webView = (WebView)contentView.findViewById(ViewIds.webview_view);
                    WebSettings webSettings = webView.getSettings();
                    // JavaScript must be on for the bridge and the page scripts; file access and
                    // form-data saving are turned off.
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setAllowFileAccess(false);
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setAppCacheEnabled(true);
                    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                    webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
                    webSettings.setSaveFormData(false);

                    final JsBridge jsBridge = new JsBridge();
                    webView.addJavascriptInterface(jsBridge, "external");
                    final ViewClientImpl viewClient = new ViewClientImpl();
                    webView.setWebViewClient(viewClient);
                    final ChromeClientImpl chromeClient = new ChromeClientImpl();
                    webView.setWebChromeClient(chromeClient);
                    // A non-null body is sent as a POST of its UTF-8 bytes, for example "a=1" as
                    // three bytes; otherwise the URL is loaded with GET.
                    if (postBody != null) {

                        byte[] bytes = postBody.getBytes(Charset.forName("UTF-8"));

                        webView.postUrl(startUrl.getCanonicalUrlStr(), bytes);
                    }else {
                        webView.loadUrl(startUrl.getCanonicalUrlStr());
                    }
                } catch (Exception e) {
                    // Any failure during setup releases the caller with that exception as the
                    // result.
                    deliverResult(new WebViewResult(e));
                }
            }
        });
    }

    public WebViewResult authenticate(final SslTrustChecker sslCallback,
                                   final AMUrl startUrl, final String postBody, final String cancelText) {
        AuthUtils.logDebug("WebViewRequirementFulfillerImpl.authenticate starts.");
        try {
            // Argument and state checks throw into the outer catch, which returns the exception as
            // a result while finally still runs.
            if (startUrl==null) {
                throw new IllegalArgumentException("startUrl");
            }
            if (parentView== null) {
                throw new IllegalStateException("m_parent is not set");
            }
            if (sslCallback==null) {
                throw new IllegalArgumentException("sslFailureCallback");
            }
            this.sslCallback =sslCallback;

            // Armed before the view is loaded so no result from the page can arrive before it
            // exists.
            latch = new CountDownLatch(1);
            loadWebView(startUrl, postBody, cancelText);
            try {
                // Waits with no timeout until some path calls deliverResult.
                latch.await();
            } catch (InterruptedException e) {
                AuthUtils.logDebug("WebViewRequirementFulfillerImpl interrupted exception on latch: " + e.getMessage());
            }
            WebViewResult r = getResult();
            AuthUtils.logDebugFormatted("WebViewRequirementFulfillerImpl returning result %s", r.responseType);
            return r;
        } catch (Exception e) {
            AuthUtils.logDebug("WebViewRequirementFulfillerImpl failed with an exception: " + e.getMessage());
            return new WebViewResult(e);
        } finally {
            // Runs on every exit so the web view never stays in the parent after authenticate
            // returns.
            this.removeWebView();
            AuthUtils.logDebug("WebViewRequirementFulfillerImpl finishes.");
        }
    }

    /**
     * <b>PLATFORM: Android</b>
     * <p>
     * Cancels the authentication on the current startURL
     */
    public void cancel() {
        deliverResult(new WebViewResult(WebViewResponseType.CANCELLED));
    }

    protected void removeWebView() {
        // Without attach there is no handler or parent, so nothing is removed; the removal itself
        // is posted to the UI thread.
        if (this.parentView != null && handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(parentView!=null) {
                        parentView.removeView(webView);
                    }
                }
            });
        }
    }

    /**
     * <b>PLATFORM: Android</b>
     * <p>
     * Attaches the object to the supplied ViewGroup object
     *
     * @param parent the ViewGroup the web view is rendered into
     * @param handler handler of the UI thread
     */
    public void attach(final ViewGroup parent, Handler handler) {
        // Must be called before authenticate; the handler has to belong to the thread that owns
        // the parent view.
        this.handler = handler;
        this.parentView =parent;
    }
}
