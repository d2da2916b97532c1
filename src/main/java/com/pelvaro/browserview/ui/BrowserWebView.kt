/*
 * Extends WebView so that every loadUrl call, with or without extra headers, also reports the URL
 * to a registered BrowserCallback after the load is handed to WebView. The constructors only pass
 * their arguments on to the matching WebView constructors. BrowserView registers itself through
 * setBrowserCallback; with no callback set, loads go ahead without any notification.
 */
package com.pelvaro.browserview.ui

import app.browser.BrowserCallback

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

open class BrowserWebView : WebView {

    private var browserCallback: BrowserCallback? = null

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {}

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        privateBrowsing: Boolean
    ) : super(context, attrs, defStyleAttr, privateBrowsing)

    /**
     * The callback runs only after the call to WebView returns.
     */
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        browserCallback?.onUrlLoading(url)
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        super.loadUrl(url, additionalHttpHeaders)
        browserCallback?.onUrlLoading(url)
    }

    /**
     * Passing null stops further notifications.
     */
    fun setBrowserCallback(callback: BrowserCallback?) {
        browserCallback = callback
    }
}
