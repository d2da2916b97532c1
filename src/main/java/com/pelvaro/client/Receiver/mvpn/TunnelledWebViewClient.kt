/*
 * Wraps an optional WebViewClient so that a WebView routed through the tunnel keeps the wrapped
 * client's behaviour, with one callback handled locally. Each override calls the same method on
 * the delegate. When the delegate is null, Unit-returning callbacks do nothing, Boolean-returning
 * ones fall back to the base WebViewClient answer, and interception returns null. The only state
 * is the delegate and a lazily injected logger, which only the SSL error path uses. That path asks
 * TunnelUtility whether the error came from interception, then either proceeds or hands the error
 * on.
 */
package com.pelvaro.client.Receiver.mvpn

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Message
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.pelvaro.client.Receiver.common.Logger2

import org.koin.core.KoinComponent
import org.koin.core.inject

// Forwards every callback to the wrapped client, if any.
internal open class TunnelledWebViewClient(private val delegate: WebViewClient?) : WebViewClient(), KoinComponent {
    /**
     * The deprecated code-based variant is still forwarded, so delegates written for older API
     * levels keep receiving it. The elvis to Unit turns the nullable call result into the Unit
     * this override must return.
     */
    @Suppress("DEPRECATION")
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) = delegate?.onReceivedError(view, errorCode, description, failingUrl) ?: Unit

    /**
     * With no delegate this yields null, which tells the WebView to load the resource itself.
     */
    @Suppress("DEPRECATION")
    override fun shouldInterceptRequest(
        view: WebView?,
        url: String?,
    ): WebResourceResponse? = delegate?.shouldInterceptRequest(view, url)

    /**
     * super runs only when the delegate is null. A delegate's false answer is returned as is, not
     * combined with the base result.
     */
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String?,
    ): Boolean = delegate?.shouldOverrideUrlLoading(view, url) ?: super.shouldOverrideUrlLoading(view, url)

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) = delegate?.onReceivedError(view, request, error) ?: Unit

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? = delegate?.shouldInterceptRequest(view, request)

    /**
     * Same fallback rule as the URL-string variant; both overloads are forwarded separately, so a
     * delegate sees whichever one the WebView calls.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean = delegate?.shouldOverrideUrlLoading(view, request) ?: super.shouldOverrideUrlLoading(view, request)

    override fun doUpdateVisitedHistory(
        view: WebView?,
        url: String?,
        isReload: Boolean,
    ) {
        delegate?.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onFormResubmission(
        view: WebView?,
        dontResend: Message?,
        resend: Message?,
    ) = delegate?.onFormResubmission(view, dontResend, resend) ?: Unit

    override fun onLoadResource(
        view: WebView?,
        url: String?,
    ) = delegate?.onLoadResource(view, url) ?: Unit

    override fun onPageCommitVisible(
        view: WebView?,
        url: String?,
    ) = delegate?.onPageCommitVisible(view, url) ?: Unit

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) = delegate?.onPageFinished(view, url) ?: Unit

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) = delegate?.onPageStarted(view, url, favicon) ?: Unit

    override fun onReceivedClientCertRequest(
        view: WebView?,
        request: ClientCertRequest?,
    ) = delegate?.onReceivedClientCertRequest(view, request) ?: Unit

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?,
    ) = delegate?.onReceivedHttpAuthRequest(view, handler, host, realm) ?: Unit

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?,
    ) = delegate?.onReceivedHttpError(view, request, errorResponse) ?: Unit

    override fun onReceivedLoginRequest(
        view: WebView?,
        realm: String?,
        account: String?,
        args: String?,
    ) = delegate?.onReceivedLoginRequest(view, realm, account, args) ?: Unit

    /**
     * Resolved through Koin on first access, so a missing Logger2 binding shows up only when an
     * SSL error arrives, not at construction.
     */
    private val logger: Logger2 by inject()

    // SSL errors caused by the tunnel's own interception are accepted; all others go to the wrapped client.
    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?,
    ) {
        if (error != null) {
            // The check needs a non-null SslError, which is why a null error skips it and goes
            // straight to the delegate.
            val sslErrorFromMITM = TunnelUtility.isMitmSslError(error)
            logger.logVerbose("MVPN-Workspace", "onReceivedSslError in TunnelledWebViewClient, isSSSErrorFromMITM : $sslErrorFromMITM")
            when (sslErrorFromMITM) {
                // Proceeding here means the delegate never sees this error; with a null handler
                // the call is skipped.
                true -> handler?.proceed()
                // If there is also no delegate, this class calls neither proceed nor cancel on the
                // handler.
                false -> delegate?.onReceivedSslError(view, handler, error)
            }
        } else {
            delegate?.onReceivedSslError(view, handler, error)
        }
    }

    /**
     * The boolean tells the WebView whether the lost renderer was handled; without a delegate the
     * base class supplies the answer.
     */
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?,
    ): Boolean = delegate?.onRenderProcessGone(view, detail) ?: super.onRenderProcessGone(view, detail)

    override fun onSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        callback: SafeBrowsingResponse?,
    ) = delegate?.onSafeBrowsingHit(view, request, threatType, callback) ?: Unit

    override fun onScaleChanged(
        view: WebView?,
        oldScale: Float,
        newScale: Float,
    ) = delegate?.onScaleChanged(view, oldScale, newScale) ?: Unit

    override fun onTooManyRedirects(
        view: WebView?,
        cancelMsg: Message?,
        continueMsg: Message?,
    ) = delegate?.onTooManyRedirects(view, cancelMsg, continueMsg) ?: Unit

    @Suppress("DEPRECATION")
    override fun onUnhandledKeyEvent(
        view: WebView?,
        event: KeyEvent?,
    ) = delegate?.onUnhandledKeyEvent(view, event) ?: Unit

    /**
     * As with the other Boolean callbacks, the base answer applies only when no client was
     * wrapped.
     */
    override fun shouldOverrideKeyEvent(
        view: WebView?,
        event: KeyEvent?,
    ): Boolean = delegate?.shouldOverrideKeyEvent(view, event) ?: super.shouldOverrideKeyEvent(view, event)
}
