/*
 * Tracks page loads in a WebView and tells the callback once, when navigation seems to have
 * settled. A navigation the client intercepts is counted and then loaded in the same view. Each
 * page start makes sure at least one navigation is counted. Each page finish lowers the count and
 * starts a two-second timer on the main thread. The counter and the finished flag are volatile
 * fields shared by the WebView callbacks and the timer.
 */
package app.customtab

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelvaro.authmanagerlite.AMLKoinComponent
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableCompletableObserver
import java.util.concurrent.TimeUnit
import kotlin.math.max
import logging.Logger2

class AuthWebViewClient(val navigationFinishedCallback: NavigationFinishedCallback) : WebViewClient(), AMLKoinComponent {

    @Volatile
    private var pendingNavigations = 0

    @Volatile
    var isNavigationFinished = false
    /**
     * Resolved from the Koin root scope on first use only.
     */
    private val lazyLogger: Logger2 by lazy {
        getKoin().rootScope.get(Logger2::class, null, null)
    }
    private val logTag = "WebviewNavigation"

    // Reports the end of navigation once nothing is pending two seconds after the last page finished
    private fun delayNavigationFinished() {
        Log.i(logTag, "!@ delayNavigationFinished starts...")
        Completable.timer(2, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableCompletableObserver() {
                    override fun onComplete() {
                        // Checked when the timer fires, not when it was started, so a navigation
                        // begun within the two seconds keeps the count above zero and holds off
                        // the callback.
                        if (pendingNavigations == 0 && !isNavigationFinished) {
                            lazyLogger.info(logTag, "!@ finished delayNavigationFinished..." )
                            navigationFinishedCallback.onNavigationFinished()
                            // Set after the callback so no later timer can report again.
                            isNavigationFinished = true
                        }
                    }

                    override fun onError(e: Throwable) {
                        lazyLogger.error(logTag, "!@ error delayNavigationFinished " + e)
                    }
                })
    }
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        pendingNavigations--
        if (!isNavigationFinished) delayNavigationFinished()
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Example: an initial load that was never intercepted starts at 0, is raised to 1, and its
        // finish brings it back to 0 rather than −1; a count of 2 stays 2.
        pendingNavigations = max(pendingNavigations, 1)
    }

    override fun shouldOverrideUrlLoading(view: WebView, urlNewString: String): Boolean {
        // Counted before loading so the following onPageStarted sees it; returning true stops the
        // WebView from loading the URL a second time itself.
        pendingNavigations++
        view.loadUrl(urlNewString)

        return true
    }
}
