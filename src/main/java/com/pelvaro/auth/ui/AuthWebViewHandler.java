/*
 * Runs a blocking web sign-in: a caller thread calls authenticate, which posts WebView
 * construction to the UI handler and then waits on a one-shot latch for up to 180 seconds. The
 * page script, the cancel button, the WebView error callbacks and the SSL trust check all report
 * through setResult, which keeps only the first result and releases the latch. setup must be
 * called first so that the parent view and the handler exist. Whatever the outcome, authenticate
 * posts removal of the WebView from the parent. The result and the latch are volatile because the
 * UI, JavaScript-bridge and SSL worker threads write them while the waiting caller reads them.
 */
package com.pelvaro.auth.ui;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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
import com.pelvaro.auth.R;
import com.pelvaro.auth.impl.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AuthWebViewHandler
{
    /**
     * Found inside the inflated layout on the handler's thread, and later removed from m_parent by
     * disconnectUI.
     */
    private WebView m_webView;

    /**
     * Handler for the thread that owns m_parent; all view creation and removal is posted to it.
     */
    private volatile Handler mHandler;
    /**
     * Created once per authenticate call; setResult counts it down to wake the waiting caller.
     */
    private volatile CountDownLatch m_latch;
    /**
     * The first reported result; once it is non-null, later setResult calls are ignored.
     */
    private volatile AuthWebViewManager.WebViewResult m_result;

    /**
     * Set by authenticate and consulted on a worker thread for each SSL error.
     */
    private AuthWebViewManager.SslTrustChecker m_sslFailureCallback;

    /**
     * Name under which the interop object is exposed to page script, so the page calls it as
     * window.external followed by the method name.
     */
    private static final String JAVASCRIPT_API_NAME = "external";

    /**
     * Upper bound on how long authenticate blocks; when it passes, the caller gets
     * TIMEOUT_OCCURRED.
     */
    private static final int MAXIMUM_DISPLAY_TIME_SECONDS = 180;

    private ViewGroup m_layout;
    private volatile ViewGroup m_parent;

    /**
     * Must run before authenticate, which throws IllegalStateException without a parent and posts
     * its work to this handler.
     */
    public void setup(ViewGroup parent, Handler handler)
    {
        mHandler = handler;
        m_parent = parent;
    }

    /**
     * Because setResult keeps only the first result, a cancel after a result changes nothing,
     * while a cancel before one wakes authenticate with CANCELLED.
     */
    public void cancel()
    {
        // If the UI was cancelled, the user is not going to get a success/failure callback so indicate as much.
        // This is racy but its benign if a success/failure comes in after a cancel occurs
        setResult(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.CANCELLED));
    }

    /**
     * Blocks the calling thread, so it must not run on the handler's thread: the posted WebView
     * setup could not run during the wait, and the call would end in a timeout. Null post data
     * loads the start URL with GET, and non-null post data sends it as a POST.
     */
    public AuthWebViewManager.WebViewResult authenticate(AuthWebViewManager.SslTrustChecker sslFailureCallback, AMUrl startUrl, String formEncodedPostDataString, String cancelText)
    {
        Utils.amLog("WebViewRequirementFulfillerImpl.authenticate starts.");
        try
        {
            if (startUrl == null)
            {
                throw new IllegalArgumentException("startUrl");
            }
            if (m_parent == null)
            {
                throw new IllegalStateException("m_parent is not set");
            }
            if (sslFailureCallback == null)
            {
                throw new IllegalArgumentException("sslFailureCallback");
            }

            m_sslFailureCallback = sslFailureCallback;
            // Created before the setup is posted, so a result reported from the UI thread always
            // finds a latch to count down.
            m_latch = new CountDownLatch(1);
            setupWebViewControlAndNavigateToFirstPage(startUrl, formEncodedPostDataString, cancelText);
            // await returns false only when 180 seconds pass with no result; the timeout result is
            // returned directly and m_result is not set.
            if (!m_latch.await(MAXIMUM_DISPLAY_TIME_SECONDS, TimeUnit.SECONDS)) {
                return new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.TIMEOUT_OCCURRED);
            }

            // Non-null here, because setResult assigns m_result before it counts the latch down.
            AuthWebViewManager.WebViewResult ret = getResult();

            Utils.amLog("WebViewRequirementFulfillerImpl returning result %s", ret.result);

            return ret;
        }
        catch (Exception e)
        {
            // Failed argument checks, an interrupted wait and any other exception all end here and
            // are returned as an error result instead of being thrown.
            Utils.amLog("WebViewRequirementFulfillerImpl failed with an exception: " + e.getMessage());
            return new AuthWebViewManager.WebViewResult(e);
        }
        finally
        {
            // Runs on every exit path, including timeout and error. The removal is posted, so the
            // WebView may stay attached for a short time after this returns.
            disconnectUI();
            Utils.amLog("WebViewRequirementFulfillerImpl finishes.");
        }
    }

    /**
     * Static and independent of any handler instance; it clears session cookies only and leaves
     * persistent cookies in place.
     */
    public static void clearSessionCookies(Context context)
    {
        int CookieRemovalChangeNumber = 22; // API 22, Android Lollipop MR1
        // From API 22, removeSessionCookies runs with no completion callback, and flush then
        // writes the change to storage.
        if (android.os.Build.VERSION.SDK_INT >= CookieRemovalChangeNumber)
        {
            Utils.amLog("clearSessionCookies cookies API " + android.os.Build.VERSION.SDK_INT + " >= " + String.valueOf(CookieRemovalChangeNumber));
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            Utils.amLog("clearSessionCookies cookies API " + android.os.Build.VERSION.SDK_INT + " < " + String.valueOf(CookieRemovalChangeNumber));
            // Older devices remove session cookies through the sync manager.
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            // On older APIs the removal is bracketed by startSync and stopSync, and the final sync
            // forces the change to be written.
            cookieSyncMngr.startSync();

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();

            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * The removal is posted because authenticate's finally block runs on the caller thread, while
     * the views belong to the handler's thread. Nothing happens if setup was never called.
     */
    protected void disconnectUI()
    {
        if(m_parent != null) {
            if(mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(m_parent != null){
                            m_parent.removeView(m_webView);
                        }
                    }
                });
            }
        }
    }

    /**
     * Turns the platform SslCertificate into a java.security X509Certificate by saving it to a
     * Bundle and parsing the stored encoded bytes with an X.509 CertificateFactory. Returns null
     * when the bundle holds no bytes or parsing fails.
     */
    public static X509Certificate getX509CertFromSslError(final SslError error) {
        Bundle bundle = SslCertificate.saveState(error.getCertificate());
        byte[] b = bundle.getByteArray("x509-certificate");
        X509Certificate x509 = null;
        if (b != null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                java.security.cert.Certificate cert = cf.generateCertificate(new ByteArrayInputStream(b));
                // The cast holds because an X.509 CertificateFactory produces X509Certificate
                // instances.
                x509 = (X509Certificate) cert;
            } catch (CertificateException ex) {
                // catch and forget
                Utils.amLog("getX509CertFromSslError Failed to get certificate from SslError: %s", ex);
            }
        }
        return x509;
    }

    // This function does not explicitly throw exceptions; failures are reported through setResult.
    private void setupWebViewControlAndNavigateToFirstPage(final AMUrl startUrl, final String formEncodedPostData, final String cancelText)
    {
        // The WebView is built and loaded on the handler's thread.
        mHandler.post(new Runnable() {
            // Runs on the handler's thread. Any exception here, such as a missing layout view,
            // becomes an error result, so authenticate wakes at once instead of waiting for the
            // timeout.
            @Override
            public void run() {
                try {
                    Context ctx = m_parent.getContext();
                    LayoutInflater inflater = LayoutInflater.from(ctx);
                    // Passing true attaches the layout to m_parent, and inflate then returns
                    // m_parent itself.
                    m_layout = (ViewGroup) inflater.inflate(R.layout.webview_layout, m_parent, true);

                    Button cancelButton = (Button) m_layout.findViewById(R.id.AuthManWebViewCancelButton);
                    // The cancel button is optional; without it, the attempt ends only through the
                    // page, an error callback or the timeout.
                    if (cancelButton != null) {
                        cancelButton.setText(cancelText);
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AuthWebViewHandler.this.setResult(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.CANCELLED));
                            }
                        });
                    }

                    m_webView = (WebView) m_layout.findViewById(R.id.AuthManWebView);

                    WebSettings settings = m_webView.getSettings();
                    // JavaScript must be on so that the page can reach the interop object
                    // registered below.
                    settings.setJavaScriptEnabled(true);
                    settings.setAllowFileAccess(false);
                    settings.setSaveFormData(false);

                    JavaScriptInterop internalJSHandler = new JavaScriptInterop();

                    // Registered before the first load, so even the first page can call it.
                    m_webView.addJavascriptInterface(internalJSHandler, JAVASCRIPT_API_NAME);

                    InternalWebViewClient clientHandlers = new InternalWebViewClient();
                    m_webView.setWebViewClient(clientHandlers);

                    InternalWebChromeClient clientHandlers2 = new InternalWebChromeClient();
                    m_webView.setWebChromeClient(clientHandlers2);

                    // Non-null data is sent as a UTF-8 POST body; for example, "user=a&pin=1" is
                    // posted as those same bytes.
                    if (formEncodedPostData != null)
                    {
                        byte[] postData = formEncodedPostData.getBytes(Charset.forName("UTF-8"));
                        m_webView.postUrl(startUrl.getCanonicalUrlStr(), postData);
                    }
                    else
                    {
                        m_webView.loadUrl(startUrl.getCanonicalUrlStr());
                    }
                }
                catch (Exception ex)
                {
                    setResult(new AuthWebViewManager.WebViewResult(ex));
                }
            }
        });
    }

    /**
     * Object exposed to page script. The WebView calls its method on a background thread, and the
     * string the page passes becomes the success result.
     */
    private class JavaScriptInterop
    {
        // This function is called by JavaScript in the web page.
        @JavascriptInterface
        public void citrixExitWebview(String authData)
        {
            setResult(new AuthWebViewManager.WebViewResult(authData));
        }
    }

    private class InternalWebChromeClient extends WebChromeClient
    {
        /**
         * Returning false tells the WebView that no new window was created, so the page stays in
         * the single WebView.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Do not support multiple windows in the WebView used by Auth Manager
            return false;
        }

        /**
         * A window.close() from page script ends the attempt with JAVA_SCRIPT_CLOSED_WINDOW.
         */
        @Override
        public void onCloseWindow (WebView window)
        {
            // The page closed its window; end the auth attempt
            setResult(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.JAVA_SCRIPT_CLOSED_WINDOW));
        }
    }

    private class InternalWebViewClient extends WebViewClient
    {
        /**
         * Loads every link in this same WebView, and returning true keeps the system from handing
         * the link to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        /**
         * This callback also fires for subresources, so a failed load of any resource ends the
         * attempt with HTTP_REQUEST_FAILURE.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
            setResult(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.HTTP_REQUEST_FAILURE));
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse){
            // HTTP errors are ignored intentionally and left to the web page to present to the user.
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error)
        {
            // This operation may take time if the user is prompted; worker thread for this reason
            Utils.amLog("WebView onReceivedSslError (%s) for certificate (%s) ", error.getPrimaryError(), error.getCertificate().toString());
            // The check may block, so each SSL error gets a new thread, and that thread calls
            // proceed or cancel on the handler once the check returns.
            if (m_sslFailureCallback != null)
            {
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Starts as false, so an exception from certificate parsing or from the
                        // checker cancels the load.
                        boolean requestPermitted = false;

                        try {
                            X509Certificate certificate = getX509CertFromSslError(error);
                            requestPermitted = m_sslFailureCallback.isTrusted(view, error, certificate);
                        } catch (Exception ex) {
                            Utils.amLog("Failed to read X509Certificate from SSLError in onReceivedSslError due to: %s", ex);
                        }

                        // On refusal the result is set before cancel, so SSL_TRUST_FAILURE stays
                        // the recorded outcome and no error callback that follows can replace it.
                        if (requestPermitted) {
                            handler.proceed();
                        } else {
                            setResult(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.SSL_TRUST_FAILURE));
                            handler.cancel();
                        }
                    }

                });
                t.start();
            }
            else
            {
                // Reached only when no trust checker was set; every SSL error is then rejected.
                handler.cancel();
                setResult(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.SSL_TRUST_FAILURE));
            }
        }

        /**
         * Client certificates are never supplied; the request is left unanswered and the attempt
         * ends with CLIENT_CERTIFICATE_REQUESTED.
         */
        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            // Client certificates are not supported; a request for one ends the auth attempt.
            setResult(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.CLIENT_CERTIFICATE_REQUESTED));
        }
    }

    /**
     * Keeps the first result only; for example, if the page reports success and the user then taps
     * cancel, success remains. A result that arrives before authenticate creates the latch is
     * stored but counts nothing down.
     */
    private void setResult(AuthWebViewManager.WebViewResult result) {
        if (m_result == null) {
            m_result = result;
            if (m_latch != null) {
                m_latch.countDown();
            }
        }
    }

    private AuthWebViewManager.WebViewResult getResult() {
        return m_result;
    }
}
