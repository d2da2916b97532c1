/*
 * Defines the contract for running a web-based login and reporting a single outcome. authenticate
 * takes an SslTrustChecker that decides whether a certificate error may be accepted and returns a
 * WebViewResult; user interaction can be toggled during the run, and dispose releases the
 * implementation.
 */
package com.pelvaro.auth.ui;

import android.net.http.SslError;
import android.webkit.WebView;

import com.pelvaro.auth.AMUrl;

import java.security.cert.X509Certificate;

public interface AuthWebViewManager {
    enum WebViewResponseType {
        SUCCESS,
        CANCELLED,
        TIMEOUT_OCCURRED,
        SSL_TRUST_FAILURE,
        CLIENT_CERTIFICATE_REQUESTED,
        APPLICATION_ERROR_OCCURRED,
        HTTP_REQUEST_FAILURE,
        JAVA_SCRIPT_CLOSED_WINDOW,
        CCTAB_NOT_SUPPORTED
    }

    interface SslTrustChecker {
        boolean isTrusted(WebView webView, SslError sslError, X509Certificate certificate);
    }

    /**
     * Each constructor fixes the response type: a string gives SUCCESS, an exception gives
     * APPLICATION_ERROR_OCCURRED, and a bare type leaves both result and error null.
     */
    class WebViewResult {
        public final String result;
        public final WebViewResponseType responseType;
        public final Exception error;

        public WebViewResult(String result) {
            this.responseType = WebViewResponseType.SUCCESS;
            this.result = result;
            this.error = null;
        }

        public WebViewResult(Exception error) {
            this.responseType = WebViewResponseType.APPLICATION_ERROR_OCCURRED;
            this.result = null;
            this.error = error;
        }

        public WebViewResult(WebViewResponseType typeId) {
            this.responseType = typeId;
            this.result = null;
            this.error = null;
        }
    }

    WebViewResult authenticate(SslTrustChecker trustChecker, AMUrl webUrl, String scheme, String referer);
    void setUserInteractionEnabled(boolean enabled);
    void dispose();
}
