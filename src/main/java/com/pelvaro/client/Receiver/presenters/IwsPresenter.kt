package com.pelvaro.client.Receiver.presenters

import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.view.ActionMode
import android.view.ContextMenu
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebView
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.contracts.BrowserCallbacks
import com.pelvaro.client.Receiver.contracts.NtlmLoginDetails
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks

/** Presenter implementation for InApp Web Store. This presenter caters for Internal Web Store. */
class IwsPresenter(private var view: BrowserCallbacks) : WebViewCallbacks {

    private val playStoreUrl = "https://play.google.com"
    private val playStorePackage = "com.android.vending"
    private val logTag = "IWSPresenter"

    // Set when a non-network url was handed to an installed app
    private var launchedExternally: Boolean = false

    override fun shouldOverrideUrl(uri: Uri?): Boolean {
        val urlString: String? = uri?.toString()

        if (!urlString.isNullOrBlank() && urlString.startsWith(playStoreUrl)) {
            AppLogger.logVerbose(logTag, "playstore url encountered")

            // Open the Play Store unless an external app was just launched
            if (!launchedExternally) {
                AppLogger.logVerbose(logTag, "launching playstore")
                view.launchApp(Intent.ACTION_VIEW, uri, playStorePackage)
            }

            // Flag is back to default
            launchedExternally = false

            // Reload unless a link is being handled
            if (!view.isHandlingLink()) {
                view.reload()
            }
            // Returning true stops the WebView from loading the Play Store URL itself.
            return true
        }

        // Non-network urls are handled here; launch a matching app if one is installed
        if (!urlString.isNullOrBlank() && !URLUtil.isNetworkUrl(urlString)) {
            AppLogger.logVerbose(logTag, "non network url, checking for corresponding app")

            // When no app matches, the URL is still consumed below and never loaded in the
            // WebView.
            launchedExternally = view.isAppInstalled(Intent.ACTION_VIEW, uri, null)

            if (launchedExternally) {
                view.launchApp(Intent.ACTION_VIEW, uri, null)
            }

            // Reload unless a link is being handled
            if (!view.isHandlingLink()) {
                view.reload()
            }

            // Non-network URLs are always consumed, whether or not an app was launched.
            return true
        }

        // Any network URL clears the flag, so the suppression applies only to the URL that comes
        // right after a launch. Returning false lets the WebView load it.
        launchedExternally = false
        return false
    }

    /**
     * Following methods are delegates to the view
     */
    override fun onPageLoaded(window: WebView) {
        view.reload()
    }

    override fun getRenderer(url: String): NtlmLoginDetails? {
        return view.getResourceHandler(url)
    }

    override fun onSslError(url: String, certificate: SslCertificate): Boolean {
        return view.handleSslError(url, certificate)
    }

    override fun onScriptResult(filePathCallback: ValueCallback<*>): Boolean {
        return view.openFileChooser(filePathCallback)
    }

    override fun populateContextMenu(menu: ContextMenu, srcUrl: String?) {
        view.populateContextMenu(menu, srcUrl)
    }

    override fun onActionModeFinished(mode: ActionMode) {
        view.onActionModeStarted(mode)
    }
}
