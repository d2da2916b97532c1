/*
 * A WebView subclass that holds back every load call until an injected TunnelInitializer reports a
 * state that allows loading. Each load overload stores its arguments in a LoaderHelper variant,
 * replacing any earlier pending one. It then calls loadPendingRequest, which checks the tunnel
 * state and either forwards the request to the matching super load method or leaves it waiting.
 * The listener callbacks onTunnelSuccess and onTunnelFailed run loadPendingRequest again, so a
 * waiting request is sent once the state settles. Tunnelling is turned on by a constructor flag, a
 * styled attribute or setTunnelEnabled, which has effect only before the first load.
 */
package com.pelvaro.client.Receiver.mvpn

import android.content.Context
import android.os.Message
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelvaro.browserview.ui.BrowserWebView
import com.pelvaro.client.Receiver.common.Logger2
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import app.resources2.StyleableAttrs

open class TunnelledWebView : BrowserWebView, TunnelInitializer.TunnelListener, KoinComponent {

    /**
     * Set by the boolean constructor, the styled attribute or setTunnelEnabled. A connect is
     * attempted only when both this flag and mTunnelAvailable are true.
     */
    private var mTunnelEnabled: Boolean = false

    private var mWebViewClient: WebViewClient? = null

    /**
     * Assigned in initTunnel, which every constructor calls, so it exists before any load,
     * callback or destroy uses it.
     */
    private lateinit var tunnelInitializer: TunnelInitializer

    private var mTunnelCallback: TunnelCallback? = null

    /**
     * Holds only the latest load request. A new load call overwrites it even if the previous
     * request was never dispatched, and the shown code never clears it after dispatch.
     */
    private var mLoaderHelper: LoaderHelper? = null

    /**
     * Captured once from TunnelUtility.canTunnel() at construction and not refreshed afterwards.
     */
    private var mTunnelAvailable: Boolean = false

    private val logger: Logger2 by inject()

    /**
     * Boolean value which takes care of calling enableWebViewTunnel only once to enable tunneling
     */
    var tunnelStarted: Boolean = false

    val loaderHelper: LoaderHelper?
        get() = mLoaderHelper

    protected val isTunnelAvailable: Boolean
        get() = mTunnelAvailable

    val tunnelState: TunnelInitializer.TunnelState
        get() = tunnelInitializer.tunnelState

    interface TunnelCallback {
        fun onTunnelExpired()
    }

    interface LoaderHelper

    class LoaderHelperType1(val mUrl: String) : LoaderHelper

    class LoaderHelperType2(
            val mData: String,
            val mimeType: String?,
            val encoding: String?
    ) : LoaderHelper

    class LoaderHelperType3(
            val baseUrl: String?,
            val mData: String,
            val mimeType: String?,
            val encoding: String?,
            val historyUrl: String?
    ) : LoaderHelper

    class LoaderHelperType4(
            val mUrl: String,
            val mAdditionalHttpHeaders: Map<String, String>
    ) : LoaderHelper

    /**
     * HTHandled records that the transport message was already sent. The same helper stays stored
     * and can be dispatched again by a later tunnel callback, so the flag stops a second send.
     */
    class LoaderHelperType5(val webViewTransportResult: Message, var HTHandled: Boolean) :
            LoaderHelper

    /**
     * Takes the enable flag directly instead of reading it from styled attributes, so it must be
     * assigned before initTunnel checks it.
     */
    constructor(context: Context, enableTunnel: Boolean): super(context) {
        mTunnelEnabled = enableTunnel
        initTunnel(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs, 0, 0)
        initTunnel(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs, defStyleAttr, 0)
        initTunnel(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, privateBrowsing: Boolean)
            : super(context, attrs, defStyleAttr, privateBrowsing) {
        readAttributes(context, attrs, defStyleAttr, 0)
        initTunnel(context)
    }

    private fun initTunnel(context: Context) {
        mTunnelAvailable = TunnelUtility.canTunnel()
        // Koin resolves the initializer by name and receives the context and this view, which
        // implements TunnelInitializer.TunnelListener.
        tunnelInitializer = get(
                qualifier = named("tunnelInitializerName"),
                parameters = { parametersOf(context, this) }
        )

        if (mTunnelAvailable && mTunnelEnabled) {
            logger.logError("MVPN-Workspace", "TunnelledWebView.init(), Tunnel started from constructor")
            tunnelInitializer.connect()
        }

    }

    /**
     * With a null attrs the method returns early and the flag keeps its prior value, false by
     * default. The TypedArray is recycled in finally even if reading throws.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        if (attrs == null) return
        val a = context.theme.obtainStyledAttributes(attrs, StyleableAttrs.attrIdsC, defStyleAttr, defStyleRes)
        try {
            mTunnelEnabled = a.getBoolean(StyleableAttrs.styleableCountD, false)
        } finally {
            a.recycle()
        }
    }

    /**
     * The wrapper, not the caller's client, is kept, because enableWebViewTunnelIfRequired is
     * later given mWebViewClient. If no client was ever set, null is passed there.
     */
    override fun setWebViewClient(client: WebViewClient) {
        logger.logError("MVPN-Workspace", "TunnelledWebView.setWebViewClient(), Setting TunnelledWebViewClient")
        mWebViewClient = TunnelledWebViewClient(client)
        super.setWebViewClient(mWebViewClient!!)
    }

    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        logger.logError("MVPN-Workspace", "TunnelWebView.loadData(), creating LoaderHelperType2")
        mLoaderHelper = LoaderHelperType2(data, mimeType, encoding)
        loadPendingRequest()
    }

    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        logger.logError("MVPN-Workspace", "TunnelWebView.loadDataWithBaseURL(), creating LoaderHelperType3")
        mLoaderHelper = LoaderHelperType3(baseUrl, data, mimeType, encoding, historyUrl)
        loadPendingRequest()
    }

    override fun loadUrl(url: String) {
        logger.logError("MVPN-Workspace", "TunnelledWebView.loadUrl(), creating LoaderHelperType1")
        mLoaderHelper = LoaderHelperType1(url)
        loadPendingRequest()
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        logger.logError("MVPN-Workspace", "TunnelWebView.loadUrl(), creating LoaderHelperType4")
        mLoaderHelper = LoaderHelperType4(url, additionalHttpHeaders)
        loadPendingRequest()
    }

    /**
     * Picks the super call from the runtime type of the stored helper. Calling super matters
     * because this class's own load overrides would store the request again and re-enter
     * loadPendingRequest. A null helper matches no branch, so nothing happens.
     */
    private fun dispatchLoadRequest() {
        if (mLoaderHelper is LoaderHelperType1) {
            super.loadUrl((mLoaderHelper as LoaderHelperType1).mUrl)
        } else if (mLoaderHelper is LoaderHelperType2) {
            super.loadData((mLoaderHelper as LoaderHelperType2).mData, (mLoaderHelper as LoaderHelperType2).mimeType, (mLoaderHelper as LoaderHelperType2).encoding)
        } else if (mLoaderHelper is LoaderHelperType3) {
            super.loadDataWithBaseURL((mLoaderHelper as LoaderHelperType3).baseUrl, (mLoaderHelper as LoaderHelperType3).mData, (mLoaderHelper as LoaderHelperType3).mimeType, (mLoaderHelper as LoaderHelperType3).encoding, (mLoaderHelper as LoaderHelperType3).historyUrl)
        } else if (mLoaderHelper is LoaderHelperType4) {
            super.loadUrl((mLoaderHelper as LoaderHelperType4).mUrl, (mLoaderHelper as LoaderHelperType4).mAdditionalHttpHeaders)
        } else if (mLoaderHelper is LoaderHelperType5) {
            val mLoaderHelperType5: LoaderHelperType5 = mLoaderHelper as LoaderHelperType5

            // The message's obj must be a WebView.WebViewTransport. This view is attached to it
            // and the message is sent to its target at most once.
            if (mLoaderHelperType5.webViewTransportResult.obj != null && !mLoaderHelperType5.HTHandled) {
                (mLoaderHelperType5.webViewTransportResult.obj as WebView.WebViewTransport).webView = this
                mLoaderHelperType5.HTHandled = true
                mLoaderHelperType5.webViewTransportResult.sendToTarget()
            }
        }
    }

    /**
     * Dispatches the pending load request when the tunnel state allows it; otherwise the request
     * waits until a tunnel callback dispatches it again.
     */
    private fun loadPendingRequest() {
        if (mLoaderHelper == null) {
            logger.logError("MVPN-Workspace",
                    "TunnelledWebView.load(), Not loading, mLoaderHelper is null")
            return
        }

        // Read at call time, so the same request can be refused now and dispatched later when a
        // tunnel callback runs this method again.
        val tunnelState = tunnelInitializer.tunnelState

        logger.logVerbose("MVPN-Workspace",
                "TunnelledWebView.load(), tunnelState : $tunnelState, canTunnel : $mTunnelAvailable")

        when (tunnelState) {
            TunnelInitializer.TunnelState.TUNNELLED -> {
                // Tunnelling is enabled before dispatch so that the first request already goes
                // through the tunnel.
                enableWebViewTunnelIfRequired(this, mWebViewClient)
                dispatchLoadRequest()
            }
            // FAILED still loads, just without the tunnel. Any other state leaves the request
            // stored until onTunnelSuccess or onTunnelFailed fires.
            TunnelInitializer.TunnelState.NOT_REQUIRED,
            TunnelInitializer.TunnelState.FAILED -> dispatchLoadRequest()
            else -> {}
        }
    }

    fun setTunnelEnabled(enable: Boolean, tunnelCallback: TunnelCallback?) {
        // The callback is stored even when the method then returns early, so expiry notices still
        // reach it.
        mTunnelCallback = tunnelCallback

        // Once any request is stored, the enable flag is frozen and no connect is started.
        if (mLoaderHelper != null) {
            logger.logWarning("MVPN-Workspace",
                    "setTunnelEnabled shouldn't be called after LoaderHelper has been initialized")
            return
        }

        mTunnelEnabled = enable
        if (enable && mTunnelAvailable) {
            //TODO Tunnel scenario: Create tunnel if required
            //TODO What if the tunnel is already created?
            tunnelInitializer.connect()
        }
    }

    /**
     * Enables tunneling for the given WebView. Called from loadPendingRequest while tunnelled;
     * does nothing once tunneling has been enabled.
     */
    fun enableWebViewTunnelIfRequired(webView: WebView?, webViewClient: WebViewClient?) {
        if (tunnelStarted) {
            logger.logError("MVPN-Workspace",
                    "TunnelWebView.enableWebViewTunnelIfRequired(), Tunnelling is already enabled for the WebView")
            return
        }

        logger.logError("MVPN-Workspace",
                "TunnelWebView.enableWebViewTunnelIfRequired(), Enabling WebView for tunnelling")
        // tunnelStarted becomes true only if enableWebViewTunnel returns true, so a failed attempt
        // is retried on the next tunnelled load.
        tunnelStarted = TunnelUtility.enableWebViewTunnel(context!!, webView!!, webViewClient)
    }

    override fun destroy() {
        super.destroy()
        // The initializer is disposed after the WebView itself has been destroyed.
        tunnelInitializer.dispose()
    }

    override fun onTunnelSuccess() {
        logger.logVerbose("MVPN-Workspace", "TunnelWebView : Tunnel is successfully established")
        loadPendingRequest()
    }

    override fun onTunnelFailed() {
        logger.logWarning("MVPN-Workspace", "TunnelWebView : Tunnel couldn't be established")
        loadPendingRequest()
    }

    /**
     * Expiry is only passed on to the registered TunnelCallback. Nothing is reloaded here, and
     * nothing happens when no callback was set.
     */
    override fun onSessionExpired() {
        logger.logVerbose("MVPN-Workspace", "TunnelWebView : Tunnel is expired")
        if (mTunnelCallback != null) {
            mTunnelCallback!!.onTunnelExpired()
        }
    }

    /**
     * Treats a WebViewTransport message like any other load. This view is handed back through the
     * message only once the tunnel state allows loading, and it replaces any pending URL or data
     * request.
     */
    fun loadWebViewTransportMessage(message: Message) {
        logger.logError("MVPN-Workspace", "TunnelWebView.loadWebViewTransportMessage()," +
                "creating LoaderHelperType5")

        mLoaderHelper = LoaderHelperType5(message, false)
        loadPendingRequest()
    }
}
