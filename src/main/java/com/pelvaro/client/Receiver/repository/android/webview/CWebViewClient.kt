/*
 * Answers the WebView's HTTP authentication requests, SSL certificate errors and URL-override
 * checks by asking the presenter. The credential and certificate lookups run inside a Completable
 * on the injected IO scheduler, and the outcome is observed on the main-thread scheduler. For SSL
 * errors, a BooleanRef carries the decline decision from the background action to the completion
 * callback. On a decline, that callback clears the WebView's stored SSL decisions and may report
 * the page as loaded. URL-override decisions are answered synchronously.
 */
package com.pelvaro.client.Receiver.repository.android.webview

import io.reactivex.CompletableObserver
import io.reactivex.Completable as RxSingles
import io.reactivex.Scheduler
import org.koin.core.qualifier.named
import io.reactivex.disposables.Disposable as Subscription
import app.browser.BrowserCallback
import app.browser.BrowserWebViewClient
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks
import com.pelvaro.client.Receiver.util.UrlUtil

import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView

import java.net.URL

import kotlin.jvm.internal.Ref

import org.koin.core.KoinComponent
import org.koin.core.inject

class CWebViewClient(private val presenter: WebViewCallbacks, browserCallback: BrowserCallback): BrowserWebViewClient(browserCallback), KoinComponent {

    private val tag = "CWebViewClient"

    /**
     * Both schedulers come from Koin by qualifier name: presenter lookups run on this one, and
     * observers run on mainThreadScheduler.
     */
    private val ioScheduler: Scheduler by inject(named("defaultIOScheduler"))

    private val mainThreadScheduler: Scheduler by inject(named("defaultAndroidMainThread"))

    /**
     * Proceeds only when the presenter returns a non-empty username; a null or empty username
     * cancels the request. The password is passed on as returned, which may be null.
     */
    private fun promptAuthCredentials(client: CWebViewClient, host: String, handler: HttpAuthHandler) {
        val loginDetails = client.presenter.getRenderer(host)
        if (loginDetails.username?.isNotEmpty() == true)
            handler.proceed(loginDetails.username, loginDetails.password)
        else
            handler.cancel()
    }

    /**
     * The presenter returns true to accept the certificate for this host. Otherwise the cancelled
     * flag is set before the handler is cancelled, so onComplete can react to the decline.
     */
    private fun promptSslDecision(
        client: CWebViewClient,
        url: URL,
        certificate: SslCertificate?,
        handler: SslErrorHandler?,
        isActionCancelled: Ref.BooleanRef
    ) {
        if (client.presenter.onSslError(url.host, certificate!!))
            handler?.proceed()
        else {
            isActionCancelled.element = true
            handler?.cancel()
        }
    }

    /**
     * Returns right away; the handler is answered later, after the background lookup finishes.
     */
    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        AppLogger.instance.logError("${tag}_onReceivedHttpAuthRequest", "h = $host r = $realm")
        val client = this
        // fromAction defers the lookup until subscription, so the action runs on ioScheduler. The
        // returned Disposable is ignored in onSubscribe, so nothing cancels the work.
        RxSingles.fromAction { promptAuthCredentials(client, host, handler) }
                .subscribeOn(ioScheduler)
                .observeOn(mainThreadScheduler)
                .subscribe(object : CompletableObserver {
                    override fun onComplete() {
                        AppLogger.instance.logInfo(tag, "onComplete authRequest")
                    }

                    override fun onError(e: Throwable) {
                        AppLogger.instance.logWarning(tag, "error while prompting user : ${e.message}")
                    }

                    override fun onSubscribe(d: Subscription) {
                    }
                })
    }

    override fun onReceivedSslError(webView: WebView?, handler: SslErrorHandler?, sslError: SslError?) {
        handleSSLError(false)
        super.onReceivedSslError(webView, handler, sslError)
        AppLogger.instance.logInfo(tag, "onReceivedSslError:$sslError")
        // These early returns skip the presenter, so no decision from this method reaches the
        // handler.
        if (sslError == null) {
            AppLogger.instance.logWarning(tag, "sslError is empty")
            return
        }
        val urlStr = sslError.url
        val url = UrlUtil.toUrl(urlStr)
        if (url == null) {
            AppLogger.instance.trace(tag, "URL is null:$sslError")
            return
        }
        val certificate = sslError.certificate
        AppLogger.instance.logError(tag, "Error: ${sslError.primaryError}")
        // The lambda writes this flag on the IO thread, and the main-thread observer reads it.
        // Because onComplete runs only after the action ends, the read always sees the final
        // value.
        val isActionCancelled = Ref.BooleanRef()

        val client = this
        RxSingles.fromAction { promptSslDecision(client, url, certificate, handler, isActionCancelled) }
                .subscribeOn(ioScheduler)
                .observeOn(mainThreadScheduler)
                .subscribe(object : CompletableObserver {
                    override fun onComplete() {
                        AppLogger.instance.logInfo(tag, "onComplete ssl error")
                        if (isActionCancelled.element) {
                            webView!!.clearSslPreferences()
                            // Only notify when the failing URL is the one shown, or nothing is shown yet
                            if (url.toString() == webView.url || webView.url.isNullOrEmpty())
                                presenter.onPageLoaded(webView)
                        }
                    }

                    override fun onError(e: Throwable) {
                        AppLogger.instance.logWarning(tag, "error while prompting user : ${e.message}")
                    }

                    override fun onSubscribe(d: Subscription) {
                    }
                })
    }

    override fun shouldOverrideUrlLoading(webView: WebView?, webRequest: WebResourceRequest?): Boolean {
        AppLogger.instance.logError(tag, "shouldOverrideUrlLoading called")
        // A null request passes a null Uri to the presenter, which then decides alone.
        return presenter.shouldOverrideUrl(webRequest?.url)
    }

}
