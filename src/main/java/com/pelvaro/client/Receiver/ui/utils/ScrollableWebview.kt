package com.pelvaro.client.Receiver.ui.utils

import android.content.Context
import android.util.AttributeSet
import com.pelvaro.browserview.ui.BrowserView
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks
import com.pelvaro.client.Receiver.mvpn.TunnelledWebView
import com.pelvaro.client.Receiver.repository.android.webview.CWebViewChromeClient
import com.pelvaro.client.Receiver.repository.android.webview.CWebViewClient

/**
 * The web view of a window that a web app opens: tunnelled when asked, its page events going to
 * the presenter and to the browser chrome (address bar, progress, navigation) around it.
 */
class ScrollableWebview : TunnelledWebView {
    constructor(context: Context) : super(context, false)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun initWebView(callbacks: WebViewCallbacks, browserView: BrowserView?) {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        browserView?.let {
            webViewClient = CWebViewClient(callbacks, it)
            webChromeClient = CWebViewChromeClient(callbacks, it)
        }
    }
}
