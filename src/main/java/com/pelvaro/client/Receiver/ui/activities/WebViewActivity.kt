/*
 * Shows a web page whose address, title and menu flag come from intent extras, and can move that
 * page into picture-in-picture. onCreate inflates the layout into the content frame and styles the
 * action bar. It builds the PIP callback object only when PIP is enabled, then sets up the WebView
 * and loads the URL. The callback's prepareForPip strips padding and margin and registers the
 * finish receiver; onPictureInPictureModeChanged restores the layout, unregisters the receiver and
 * stores hasLauncherTask's result in wasInPipMode. The up button reads that flag before finishing.
 */
package com.pelvaro.client.Receiver.ui.activities

import android.app.ActivityManager
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.net.http.SslError
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import com.pelvaro.client.Receiver.mvpn.TunnelUtility
import com.pelvaro.client.Receiver.util.AppLogger
import com.pelvaro.common.uihdx.util.PipController
import app.factory.ComponentFactory
import databinding.WebViewBinding
import launcher.ActivityLauncher
import app.resources2.ColorIds
import app.resources2.MenuIds
import resources.ResourceIds
import app.resources2.ViewIds

class WebViewActivity : BaseActivity() {

    /**
     * Assigned in setupWebView and later dereferenced with !!, so setupWebView must run before
     * loadUrlFromIntent or any menu handling.
     */
    private var webView: WebView? = null
    private lateinit var binding: WebViewBinding
    private val TAG: String = "WebViewActivity"
    private val PIP_TOP_PADDING_DP = 40
    private val dpRoundingOffset = 0.5f
    private var pipCallbacks: PipController? = null
    private lateinit var contentFrame: FrameLayout

    /**
     * Registered in prepareForPip and unregistered when PIP ends; while registered, a broadcast
     * with this action closes the activity.
     */
    var finishPipReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "finish_pip_activity") {
                finish()
            }
        }
    }
        private set

    /** Track PIP state for proper task navigation **/
    private var wasInPipMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        contentFrame = requireViewById(ViewIds.contentFrame)
        binding = WebViewBinding.inflate(layoutInflater, contentFrame, true)

        configureBackToolbar("white")
        setupActionBar()

        // When PIP is disabled pipCallbacks stays null, so every pipCallbacks?. call later does
        // nothing.
        if (isPipEnabled) {
            setupPipCallbacks()
        }

        // Order matters: loadUrlFromIntent needs the WebView configured, including its client that
        // clears the error view.
        setupWebView()
        loadUrlFromIntent()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // The menu is inflated only when the extra exists and is true; returning true still shows
        // an empty menu otherwise.
        if (intent != null && intent.hasExtra("IS_OVERFLOW_ICON_SHOW") && intent.getBooleanExtra(
                "IS_OVERFLOW_ICON_SHOW",
                false
            )
        ) {
            menuInflater.inflate(MenuIds.webViewMenu, menu)
        }

        return true
    }

    /**
     * Returns true only for the add-store item, which opens the activity class supplied by
     * ComponentFactory.
     */
    override fun handleMenuItem(menuOption: Int): Boolean {
        if (menuOption == ViewIds.addStoreItem) {
            ActivityLauncher.start(this@WebViewActivity, Intent(this@WebViewActivity, ComponentFactory.getAddStoreActivityClass()))
            return true
        }
        return false
    }

    private fun setupPipCallbacks() {
        pipCallbacks = object : PipController {

            override fun getPipView(): View {
                return binding.webView
            }

            override fun getScreenshotView(): ImageView {
                return binding.imageView
            }

            override fun setPipParams(params: PictureInPictureParams) {
                enterPictureInPictureMode(params)
            }

            override fun prepareForPip() {
                supportActionBar?.hide()
                binding.container.setPadding(0, 0, 0, 0)
                // The cast requires the content frame to sit in a CoordinatorLayout; reassigning
                // layoutParams makes the zero margin take effect.
                val params = contentFrame.layoutParams as CoordinatorLayout.LayoutParams
                params.topMargin = 0
                contentFrame.layoutParams = params

                // Not exported, so only broadcasts sent from this app reach the receiver.
                registerReceiver(finishPipReceiver, IntentFilter("finish_pip_activity"),
                    Context.RECEIVER_NOT_EXPORTED
                )
            }

            override val captureOffsetY: Int get() {
                return 0
            }
        }
    }

    private fun setupWebView() {
        webView = findViewById(ViewIds.webView)
        webView?.webViewClient = WebPageClient()
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
    }

    fun loadUrlFromIntent() {
        // The error view stays visible until onPageFinished clears it, so it remains shown when no
        // URL extra is present.
        setErrorVisible(true)

        if (intent != null && intent.hasExtra("URL")) {
            val url = intent.getStringExtra("URL")
            webView!!.loadUrl(url!!)
        }
    }

    fun setupActionBar() {
        supportActionBar?.setBackgroundDrawable(
            ColorDrawable(getResources().getColor(ColorIds.actionBarColor))
        )

        if (intent != null && intent.hasExtra("TITLE")) {
            supportActionBar?.setTitle(intent.getStringExtra("TITLE"))
        }
    }

    /**
     * Returns false, letting the default back or leave handling run, when the title matches the
     * excluded title or PIP is disabled. Returns true only when PipController reports an app
     * already in PIP, after hiding the PIP view.
     */
    fun tryEnterPip(): Boolean {
        val title = intent.getStringExtra("TITLE")
        if (title == getString(ResourceIds.pipExcludedTitle) || !isPipEnabled) return false
        if (PipController.isAnyAppInPipMode(this)) {
            pipCallbacks?.hidePipView()
            return true
        }
        return false
    }

    override fun onStop() {
        super.onStop()
    }

    public override fun onUserLeaveHint() {
        // A true result suppresses the default onUserLeaveHint.
        if (!tryEnterPip()) super.onUserLeaveHint()
    }

    override fun onBackPressed() {
        if (!tryEnterPip()) super.onBackPressed()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration
    ) {
        // Entering PIP marks the app-wide PIP flag and shows the screenshot image.
        if (isInPictureInPictureMode) {
            PipController.setAppInPipMode(this, true)
            binding.imageView.visibility = View.VISIBLE
        } else {
            supportActionBar?.show()
            val density = resources.displayMetrics.density
            // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 40 dp at density
            // 1.33125 gives 53.25 + 0.5 = 53.75, so 53 px.
            val paddingPx = (PIP_TOP_PADDING_DP * density + dpRoundingOffset).toInt()
            binding.container.setPadding(0, paddingPx, 0, 0)
            val params = contentFrame.layoutParams as CoordinatorLayout.LayoutParams
            // The dpi ratio is integer-divided before scaling, e.g. 480 dpi gives 480 / 160 = 3,
            // so the margin is 3 * 112 = 336 px.
            val paddingDpi = 112
            params.topMargin =
                (resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) * paddingDpi
            contentFrame.layoutParams = params

            val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
            if (toolbar != null) toolbar.visibility = View.VISIBLE

            PipController.setAppInPipMode(this, false)
            binding.imageView.visibility = View.GONE

            pipCallbacks?.trackPipEvent("Web_App")
            // Without callbacks the flag stays false, so the up button never moves the launcher
            // task.
            wasInPipMode = if (pipCallbacks != null) {
                val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                pipCallbacks!!.hasLauncherTask(am)
            } else false

            // unregisterReceiver throws when the receiver was never registered, for example if
            // prepareForPip did not run, so a failure here is only logged.
            try {
                unregisterReceiver(finishPipReceiver)
            } catch (ex: Exception) {
                AppLogger.warn(TAG, "unregisterReceiver failed : $ex")
            }

            // A CREATED state at this point means the activity is no longer started as PIP ends,
            // so the whole task is finished and removed.
            if (lifecycle.currentState == Lifecycle.State.CREATED) finishAndRemoveTask()
        }
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    override fun onDestroy() {
        // Clears the app-wide PIP flag so a later tryEnterPip does not see this destroyed window
        // as still in PIP.
        PipController.setAppInPipMode(this, false)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // Up goes back through web history first. Only when there is no history does it finish,
        // first moving the launcher task forward if PIP is enabled and wasInPipMode is set.
        if (itemId == android.R.id.home) {
            if (webView!!.canGoBack()) {
                webView!!.goBack()
            } else {
                if (isPipEnabled && wasInPipMode && pipCallbacks != null) {
                    val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                    pipCallbacks!!.moveLauncherTaskToFront(am)
                }
                finish()
            }
            return true
        }
        if (itemId == ViewIds.addStoreItem) return handleMenuItem(item.itemId)
        return super.onOptionsItemSelected(item)
    }

    inner class WebPageClient : WebViewClient() {
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            if (error != null) {
                val isSSLErrorFromMITM = TunnelUtility.isMitmSslError(error)
                AppLogger.error(TAG,"onReceivedSslError in WebOnlineHelpClient, isSSLErrorFromMITM : $isSSLErrorFromMITM")
                if (isSSLErrorFromMITM) {
                    handler?.proceed()
                } else {
                    super.onReceivedSslError(view, handler, error)
                }
            } else {
                super.onReceivedSslError(view, handler, error)
            }
        }

        /**
         * Every navigation is reloaded in this same WebView, and returning true stops the system
         * from opening another app.
         */
        override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
            webView.loadUrl(request.url.toString())
            return true
        }

        /**
         * Any finished page, redirects included, hides the error view shown by loadUrlFromIntent.
         */
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            setErrorVisible(false)
        }
    }

    companion object
}
