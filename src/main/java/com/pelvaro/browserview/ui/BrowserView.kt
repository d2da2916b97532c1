/*
 * A LinearLayout that inflates browser_view and shows a BrowserWebView in its content frame, with
 * a toolbar that tracks the page: address text, a progress bar, a padlock, a refresh item and, if
 * a resource enables them, back and forward buttons. The web view reports page start, progress,
 * finish, URL loads, errors and SSL errors through the BrowserCallback methods here. Those methods
 * switch between a loading state (progress bar shown; refresh item and divider hidden) and a
 * loaded state. An error covers the page with about:blank and the error view, and retry or refresh
 * undoes that. attachWebView must run before any callback or click that uses webView, since that
 * property is lateinit.
 */
package com.pelvaro.browserview.ui

import logging.Logger2
import loggers.Logger2Impl
import app.browser.BrowserCallback
import app.browser.BrowserViewCallback
import resources.R

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.http.SslError
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

class BrowserView : LinearLayout, View.OnClickListener, Toolbar.OnMenuItemClickListener, BrowserCallback,
    BrowserErrorView.ErrorViewCallback {
    private val logger: Logger2 = Logger2Impl()
    private val tag = "BrowserView"
    internal lateinit var toolbarFooter: FrameLayout
    private lateinit var contentView: FrameLayout
    internal lateinit var webView: BrowserWebView
    internal lateinit var errorView: BrowserErrorView
    internal lateinit var addressBar: TextView
    internal var alertDialog: AlertDialog? = null
    /**
     * Starts true and changes only through setSecured; the padlock image and the title of the page
     * info dialog both read it.
     */
    private var secured = true
    internal lateinit var toolbar: Toolbar
    private var backButton: ImageView? = null
    private var forwardButton: ImageView? = null
    internal lateinit var progressBarFrame: View
    internal lateinit var progressBar: ProgressBar
    internal lateinit var refreshButton: MenuItem
    internal lateinit var padLockIcon: ImageView
    /**
     * Set from a boolean resource in inflateContent before the views are bound, so
     * bindToolbarViews wires the back and forward buttons only when it is true; otherwise both
     * stay null and every use of them is skipped.
     */
    private var navigationEnabled = false
    internal lateinit var closeButton: View
    internal lateinit var dividerView: View
    /**
     * When false, back and forward clicks leave the web view alone and only notify
     * browserViewCallback.
     */
    private var handleNavigation = true
    /**
     * Receives every toolbar menu item except refresh.
     */
    private var menuItemListener: Toolbar.OnMenuItemClickListener? = null

    private var browserViewCallback: BrowserViewCallback? = null


    constructor(context: Context?) : super(context) {
        initialize(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initialize(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initialize(context)
    }

    private fun showLoadedState() {
        refreshButton.isVisible = true
        progressBarFrame.visibility = View.GONE
        dividerView.visibility = View.VISIBLE
    }

    /**
     * Order matters: inflateContent sets navigationEnabled and attaches the layout, and
     * bindToolbarViews then looks up views that exist only after inflation; requireViewById throws
     * if an id is missing.
     */
    private fun initialize(context: Context?) {
        inflateContent(context)
        bindToolbarViews()
    }

    private fun bindToolbarViews() {
        toolbar = requireViewById(R.id.toolbar)
        toolbarFooter = requireViewById(R.id.toolbar_footer_view)
        closeButton = toolbar.requireViewById<ImageView>(R.id.close_button)
        addressBar = toolbar.requireViewById(R.id.url)
        progressBarFrame = requireViewById(R.id.progress_bar_layout)
        progressBar = requireViewById(R.id.progress_horizontal)
        refreshButton = toolbar.menu.findItem(R.id.refresh)
        toolbar.setOnMenuItemClickListener(this)
        toolbar.requireViewById<ImageView>(R.id.close_button).setOnClickListener(this)
        if (navigationEnabled) {
            forwardButton = toolbar.findViewById(R.id.forwardBtn)
            backButton = toolbar.findViewById(R.id.backwardBtn)
            backButton?.setOnClickListener(this)
            forwardButton?.setOnClickListener(this)
        }

        addressBar = toolbar.requireViewById(R.id.url)
        progressBarFrame = requireViewById(R.id.progress_bar_layout)
        progressBar = requireViewById(R.id.progress_horizontal)
        // The progress bar stays hidden until the first real page start calls showProgressBar.
        progressBarFrame.visibility = GONE
        padLockIcon = requireViewById(R.id.padlock)
        padLockIcon.setOnClickListener(this)
        dividerView = requireViewById(R.id.divider)
        dividerView.visibility = View.VISIBLE
    }

    private fun inflateContent(context: Context?) {
        navigationEnabled = context?.resources?.getBoolean(R.bool.enableForwardAndBackForBrowserView) ?: false
        // Because this view is passed as the root, the layout is attached to it and the call
        // returns this view, so the lookups below search the inflated children.
        val browserView = inflate(context, R.layout.browser_view, this)
        contentView = browserView.requireViewById(R.id.contentLayout)
        errorView = browserView.requireViewById(R.id.errorView)
        errorView.setCallback(this)
    }

    private fun isSecured() = secured

    /**
     * showError loads about:blank over a failed page, so if it is still current, going back
     * returns to the failed page's history entry and the error view is swapped for the web view;
     * any other URL is just reloaded.
     */
    private fun reloadOrGoBack() {
        if ("about:blank" == webView.url) {
            webView.goBack()
            errorView.visibility = View.GONE
            webView.visibility = View.VISIBLE
        } else {
            webView.reload()
        }
    }

    /**
     * Progress is reset to 0 so the bar does not carry over the previous page's value, and the
     * divider is hidden while the bar takes its place.
     */
    private fun showProgressBar() {
        progressBarFrame.visibility = VISIBLE
        dividerView.visibility = View.GONE
        progressBar.progress = 0
    }

    /**
     * The title comes from the secured flag and the message is the current URL; the dialog is kept
     * in alertDialog until OK dismisses it and clears the field.
     */
    private fun showPageInfoDialog() {
        val secure = isSecured()
        val url = webView.url
        val title = if (secure) {
            R.string.connection_is_secure
        } else {
            R.string.connection_is_not_secure
        }
        alertDialog = AlertDialog.Builder(context).setTitle(title).setMessage(url)
            .setPositiveButton(R.string.OK, object :
                DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                    dialogInterface.dismiss()
                    alertDialog = null
                }
            }).show()
    }
    /**
     * The image change is posted to the padlock view, so it runs on the UI thread.
     */
    private fun setPadlockImage(secured: Boolean) {
        val imageRes = if (secured) {
            R.drawable.ic_action_secure_padlock
        } else {
            R.drawable.ic_action_unlocked_white
        }
        padLockIcon.post(object : Runnable {
            override fun run() {
                padLockIcon.setImageResource(imageRes)
            }
        })
    }

    /**
     * Enables each button from canGoBack or canGoForward; does nothing when navigation is disabled
     * or a button is null.
     */
    private fun updateNavigationButtons(webView: BrowserWebView) {
        if (navigationEnabled) {
            backButton?.let { button -> button.isEnabled = webView.canGoBack() }
            forwardButton?.let { button -> button.isEnabled = webView.canGoForward() }
        }
    }

    /* BrowserCallback and BrowserErrorView.ErrorViewCallback implementation */

    override fun showError(errorDescription: String) {
        // Loading about:blank hides the failed content, and reloadOrGoBack relies on that URL
        // being current to undo the error later.
        logger.error(tag, "onReceivedError in BrowserView, errorDescription : " + errorDescription)
        webView.loadUrl("about:blank")
        errorView.visibility = View.VISIBLE
        webView.visibility = View.GONE
        errorView.setErrorView(errorDescription)
    }

    override fun onSslError(error: SslError) {
        // Does not change secured itself; the padlock shows whatever setSecured last stored.
        logger.error(tag, "onReceivedSSLError in BrowserView")
        setPadlockImage(isSecured())
    }

    override fun setSecured(flag: Boolean) {
        secured = flag
    }

    override fun onPageStarted(url: String?) {
        // A real page puts its URL in the address bar and switches to the loading state, while an
        // about:blank start, as from showError, goes straight to the loaded state so no progress
        // bar stays over the error view; the callback is told in both cases.
        updateNavigationButtons(webView)
        if ("about:blank" != url) {
            addressBar.text = url
            showProgressBar()
            refreshButton.isVisible = false
        } else {
            showLoadedState()
        }
        browserViewCallback?.onPageStartUrl(url)
    }

    override fun onRetry() {
        logger.debug(tag, "Refresh button clicked from error view")
        reloadOrGoBack()
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // For example, 40 only moves the bar; only exactly 100 switches to the loaded state.
        progressBar.progress = newProgress
        if (newProgress == 100) showLoadedState()
    }

    override fun onUrlLoading(url: String?) {
        // about:blank is never written to the address bar, so after an error the failed URL stays
        // visible.
        if (url != "about:blank") {
            addressBar.text = url
        }
    }

    override fun onPageFinished(url: String?) {
        // Runs after the page finishes, so the buttons and the padlock reflect the final history
        // and secured flag.
        updateNavigationButtons(webView)
        setPadlockImage(isSecured())
        browserViewCallback?.onPageFinishedUrl(url)
    }

    /**
     * Adds the view to the content frame and registers this view as its callback, so its page
     * events flow back here.
     */
    fun attachWebView(webView: BrowserWebView) {
        contentView.addView(webView)
        this.webView = webView
        webView.setBrowserCallback(this)
    }

    /**
     * Changes visibility only; when the resource disabled navigation both buttons are null and
     * nothing changes.
     */
    fun setNavigationButtonsVisible(enableNavigationView: Boolean, handleNavigation: Boolean) {
        //Both 'forward' and 'back' button are control using same setting
        val visibility = if (enableNavigationView) View.VISIBLE else View.GONE
        this.handleNavigation = handleNavigation
        backButton?.visibility = visibility
        forwardButton?.visibility = visibility
    }

    /**
     * The toolbar's own listener stays this view, so clicks on the added items reach listener
     * through onMenuItemClick.
     */
    fun setToolbarMenu(resId: Int, listener: Toolbar.OnMenuItemClickListener) {
        toolbar.inflateMenu(resId)
        menuItemListener = listener
    }

    fun setBrowserViewCallback(callback: BrowserViewCallback?) {
        browserViewCallback = callback
    }

    /* OnClickListener implementation */
    override fun onClick(view: View?) {
        // A null view or an id not listed here does nothing.
        when (view?.id) {
            R.id.close_button -> browserViewCallback?.onClose()
            R.id.padlock -> showPageInfoDialog()
            R.id.backwardBtn -> {
                if (handleNavigation) {
                    webView.goBack()
                    updateNavigationButtons(webView)
                }
                // The callback is notified even when handleNavigation is false, so the owner can
                // handle navigation itself.
                browserViewCallback?.onLeftNav()
            }

            R.id.forwardBtn -> {
                if (handleNavigation) {
                    webView.goForward()
                    updateNavigationButtons(webView)
                }
                browserViewCallback?.onRightNav()
            }
        }
    }

    /* Toolbar.OnMenuItemClickListener implementation */

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Refresh is handled here and consumed; other items go to menuItemListener, and the result
        // is false when none is set.
        if (item.itemId == R.id.refresh) {
            logger.debug(tag, "Refresh button clicked from Menu")
            reloadOrGoBack()
            return true
        }
        return if (menuItemListener != null) {
            menuItemListener!!.onMenuItemClick(item)
        } else {
            false
        }
    }

    /**
     * The toolbar and its footer are always shown or hidden together.
     */
    fun setToolbarVisible(flag: Boolean) {
        val vis = if (flag) VISIBLE else GONE
        toolbar.visibility = vis
        toolbarFooter.visibility = vis
    }
}
