package app.browser

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import logging.Logger2
import loggers.Logger2Impl
import java.net.MalformedURLException
import java.net.URL

/**
 * This class is used to receive callbacks from WebView on loading failures
 *
 * @param browserCallback receives callbacks from WebView
 */
open class BrowserWebViewClient(val browserCallback: BrowserCallback) : WebViewClient() {

    private var handleSSLError = false
    private var pageUrl: String? = null
    var untrustedHosts = HashSet<String>()

    private val logger: Logger2 = Logger2Impl()
    private val tag = "BrowserWebViewClient"

    internal fun getPageUrl() = pageUrl

    fun handleSSLError(handleSSLError: Boolean) {
        this.handleSSLError = handleSSLError
    }

    /**
     * Extracts host from given URL. Returns an empty string if the URL is malformed.
     */
    private fun extractHost(url: String?): String = try {
        URL(url).host
    } catch (exception: MalformedURLException) {
        ""
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        browserCallback.onPageFinished(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        pageUrl = url

        // The connection counts as secured only for a non-HTTP URL whose host
        // has not had an SSL error before
        val host = extractHost(url)
        val isConnectionSecured = !URLUtil.isHttpUrl(url) && !untrustedHosts.contains(host)

        logger.debug(tag, "onPageStarted, isConnectionSecured : $isConnectionSecured")

        browserCallback.setSecured(isConnectionSecured)
        browserCallback.onPageStarted(url!!)
    }

    // Called when an error has occurred while loading the WebView (such as network error).
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)

        logger.error(tag, "onReceivedError, error: ${error?.description}")

        // Sometimes the error event might be sent by WebView for the page or it's content
        // So, we notify the receiver only if the error belongs to the page
        if (pageUrl != null && pageUrl == request?.url?.toString()) {
            browserCallback.showError(error?.description.toString())
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)

        logger.error(tag, "onReceivedError, error: ${errorResponse?.statusCode}")

        // Sometimes the error event might be sent by WebView for the page or it's content
        // So, we notify the receiver only if the error belongs to the page
        if (pageUrl != null && pageUrl == request?.url?.toString()) {
            browserCallback.showError(errorResponse?.statusCode.toString())
        }
    }

    /**
     * Called when an SSL error has occurred while loading the WebView.
     * If [handleSSLError] is true, it will automatically proceed to load the page (not trusted)
     * and update [untrustedHosts]
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if (error == null) return

        error.url?.let {
            val host = extractHost(it)

            logger.error(
                tag,
                "onReceivedSslError for host : $host, handleSSLError : $handleSSLError, primaryError : ${error.primaryError}"
            )

            // Update untrusted host list
            untrustedHosts.add(host)

            // Since error has occurred, the connection is not secured
            // So, we need to notify the receiver about it
            browserCallback.setSecured(false)
            browserCallback.onSslError(error)

            if (handleSSLError && handler != null) {
                handler.proceed()
            }
        }
    }
}
