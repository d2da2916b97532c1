package app.browser

import android.net.http.SslError
import android.webkit.WebView

/**
 * What the in-app browser's web view and clients report to the view that hosts them.
 */
interface BrowserCallback {
    fun onPageStarted(url: String?)

    fun onPageFinished(url: String?)

    fun onProgressChanged(view: WebView?, newProgress: Int)

    fun onUrlLoading(url: String?)

    fun setSecured(flag: Boolean)

    fun onSslError(error: SslError)

    fun showError(errorDescription: String)
}
