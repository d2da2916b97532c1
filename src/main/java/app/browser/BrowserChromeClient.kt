package app.browser

import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * This class is used to receive callbacks from WebView on loading progress
 *
 * @param browserCallback receives callbacks from WebView
 */
open class BrowserChromeClient(
    private val browserCallback: BrowserCallback
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, progress: Int) {
        super.onProgressChanged(view, progress)

        browserCallback.onProgressChanged(view, progress)
    }
}
