/*
 * Hands the WebView's file-chooser request to the presenter: it logs the callback and parameters,
 * passes the callback on unchanged, and returns the presenter's Boolean as the WebView's answer.
 */
package com.pelvaro.client.Receiver.repository.android.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import app.browser.BrowserCallback
import app.browser.BrowserChromeClient
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks
import com.pelvaro.util.LogFacade as LogUtil

import org.koin.core.KoinComponent

class CWebViewChromeClient(private val presenter: WebViewCallbacks, browserCallback: BrowserCallback) :
    BrowserChromeClient(browserCallback), KoinComponent {
    private val tag = "CWebViewChromeClient"

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        LogUtil.log(tag, "onShowFileChooser:$filePathCallback : $fileChooserParams")
        // Under the WebChromeClient contract, returning true means the presenter now owns
        // filePathCallback and must eventually invoke it; returning false leaves the request
        // unhandled.
        return presenter.onScriptResult(filePathCallback)
    }
}
