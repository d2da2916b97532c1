/*
 * Shows one opened web window inside a fragment and enforces a per-store Web and SaaS policy on
 * it. onCreate finds the active default store and decides whether picture-in-picture protection
 * applies; onCreateView builds the WebView, attaches it to the BrowserView and starts an
 * off-main-thread policy lookup whose result handlers load the launch URL or the transport
 * message. Each page start looks up the policy for its URL and stores it in webSaaSPolicy, which
 * then gates navigation, clipboard, open/share, downloads, uploads, watermark injection and
 * screen-capture/key-logging protection. Menus, in-page find, downloads and file-chooser results
 * all read and clear shared fields such as currentUrl, pendingDownload and filePathCallback.
 */
package com.pelvaro.client.Receiver.ui.fragments

import app.analytics.AnalyticsTracker
import app.browser.BrowserViewCallback
import io.reactivex.disposables.CompositeDisposable
import downloadutil.DownloadManagerUtil
import flags.FeatureFlags
import app.cache.WebSaaSPolicyDocument
import resources.R
import io.reactivex.Observable
import io.reactivex.Scheduler
import app.ssl.CertificateExceptionList
import app.ssl.SslCertificateHandler
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.pelvaro.appprotection.ProtectionModule
import com.pelvaro.appprotection.ProtectionType
import com.pelvaro.browserview.ui.BrowserView
import com.pelvaro.client.Receiver.appprotection.AppProtection
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.NoDataError
import com.pelvaro.client.Receiver.contracts.BrowserCallbacks
import com.pelvaro.client.Receiver.contracts.PreferencesContract
import com.pelvaro.client.Receiver.contracts.PreferencesStore
import com.pelvaro.client.Receiver.contracts.WebViewCallbacks
import com.pelvaro.client.Receiver.contracts.NtlmLoginDetails
import com.pelvaro.client.Receiver.mvpn.TunnelUtility
import com.pelvaro.client.Receiver.mvpn.TunnelledWebView
import com.pelvaro.client.Receiver.presenters.PresenterModules
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.storage.ConnectionStorage
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.ui.activities.BaseActivity
import com.pelvaro.client.Receiver.ui.activities.IwsWebViewActivity
import com.pelvaro.client.Receiver.ui.downloads.DownloadData
import com.pelvaro.client.Receiver.ui.downloads.WebViewDownloadManager
import com.pelvaro.client.Receiver.ui.utils.AndroidPermissionHelper
import com.pelvaro.client.Receiver.ui.utils.FileUploadHelper
import com.pelvaro.client.Receiver.ui.utils.ScrollableWebview
import com.pelvaro.client.Receiver.ui.WebViewStrings
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.StoreUtil
import com.pelvaro.client.Receiver.util.UrlUtil
import com.pelvaro.client.Receiver.util.WatermarkUtil
import com.pelvaro.common.uihdx.util.PipController
import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Implements the browser, WebView, clipboard, find, download, popup-menu and tunnel callback
 * interfaces itself, so every event lands on this instance and can be checked against the current
 * page's policy.
 */
class OpenWindowFragment :
    Fragment(),
    BrowserCallbacks,
    KoinComponent,
    PopupMenu.OnMenuItemClickListener,
    ClipboardManager.OnPrimaryClipChangedListener,
    TextWatcher,
    WebView.FindListener,
    DownloadListener,
    TunnelledWebView.TunnelCallback,
    BrowserViewCallback {

    /**
     * Each constant pairs with one policy flag in isActionRestricted; the enum carries no data of
     * its own.
     */
    enum class SWAPolicies {
        NAVIGATION, CLIBBOARD, DOWNLOAD, WATERMARK, SCREEN_CAPTURE, KEY_LOGGING
    }

    private val urlKey = "OpenWindowUrl" // URL key to store URL in bundle
    private val messageKey = "WebViewClientMessage" // Message key to store webview client Message in bundle
    private val actionBarEnabledKey = "actionBarEnabled" // Action bar visibility key to store Action bar visibility flag in the bundle
    private val tunnelEnabledKey = "tunnelEnabled" // Bundle key for the MVPN tunnel flag
    private val logTag = "OpenWindowFragment" // Log tag for class
    private val blankUrl = "about:blank"
    /**
     * Request code passed to the file chooser launch; onActivityResult only routes results
     * carrying this code to the stored upload callback.
     */
    private val fileChooserRequestCode = 10

    /**
     * Set of URLs whose certificates passed validation; handleSslError adds or removes entries
     * after each check.
     */
    private val certificateExceptions by inject<CertificateExceptionList>(named(PresenterModules.acceptedCertSiteListKey))
    /**
     * Background scheduler for the policy and watermark loads; their results are delivered on
     * mainScheduler so the WebView and views are only touched on the main thread.
     */
    private val ioScheduler by inject<Scheduler>(named("defaultIOScheduler"))
    private val mainScheduler by inject<Scheduler>(named("defaultAndroidMainThread"))
    private val analyticsTracker by inject<AnalyticsTracker>(named(PresenterModules.defaultAnalyticsHelperKey))
    private val appProtection by inject<AppProtection>(named(PresenterModules.defaultAppProtectionHelperKey))
    private val policyRepository: ConnectionStorage by inject()
    private val storeRepository: IStoreRepository by inject()
    private val sessionHelper: Any by inject()
    /**
     * Decides whether a URL is downloadable, whether it is blocked by the policy document, and
     * which restriction to pass to the download manager.
     */
    private val downloadPolicy: DownloadManagerUtil by inject(named("downloadManagerUtil"))
    private val deviceHelper: Any by inject()
    private val webViewDownloadManager: WebViewDownloadManager by inject(named("webviewDownloadManager"))
    private val permissionHelper: AndroidPermissionHelper by inject(named("androidPermissionHelper"))

    /**
     * Set only when the attached context implements FragmentCallbacks; otherwise it stays null and
     * every onRetry or onDismissRequested call is skipped.
     */
    private var host: FragmentCallbacks? = null
    /**
     * Header saved by populateContextMenu and used as the URL for the context menu actions that
     * follow.
     */
    private var contextMenuHeader: String? = null
    private var menuButton: ImageView? = null
    private var clipboardManager: ClipboardManager? = null
    private var searchActive = false

    /**
     * URL Policy check flag
     */
    private var policyCheckEnabled = false

    /**
     * URL Policy matched flag
     */
    private var urlPolicyMatch = false

    /**
     * Action bar visible flag. Defaulted to true
     */
    private var actionBarEnabled = true

    /**
     * Active default store found in onCreate; its id keys the feature flag check and the policy
     * lookup, and its data feeds the watermark text.
     */
    private var defaultStore: StoreFrontStore? = null
    private var backButton: ImageView? = null
    private var forwardButton: ImageView? = null
    private var searchBar: ConstraintLayout? = null
    private var searchEditText: EditText? = null
    private var searchOpenButton: ImageView? = null
    private var findPreviousButton: ImageView? = null
    private var findNextButton: ImageView? = null
    private var matchCountView: TextView? = null
    private var policyDocument: WebSaaSPolicyDocument? = null
    private var webSaaSPolicy: WebSaaSPolicyDocument.WebSaaSPolicy? = null
    private var dialog: AlertDialog? = null
    private var popupMenu: PopupMenu? = null
    /**
     * True only when the activity is a BaseActivity reporting a tablet; it picks the layout branch
     * in the navigation, search and watermark code.
     */
    private var tabletLayout = false
    /**
     * Download held between startDownload and retryPendingDownload so a permission result can
     * retry it; cleared once enqueued or when permission is denied.
     */
    private var pendingDownload: DownloadData? = null
    /**
     * Upload callback from the WebView, kept from pickFile until onActivityResult delivers the
     * chosen files and clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Starts from the global picture-in-picture flag, is replaced per store in onCreate and forced
     * false for cloud launch URLs; it controls the PiP menu item and stops back navigation from
     * destroying the WebView.
     */
    private var protectionEnabled = FeatureFlags.getInstance().isEnabled(R.string.feature_pip)
    /**
     * Shared map reused for every analytics event; each sender clears it first so parameters never
     * carry over between events.
     */
    private val analyticsParams = LinkedHashMap<String, String>()
    /**
     * Policy kinds that isActionRestricted consults; with all six listed, any one blocked flag on
     * the page restricts open, copy and share.
     */
    private var swaPolicies = setOf(
        SWAPolicies.NAVIGATION,
        SWAPolicies.CLIBBOARD,
        SWAPolicies.DOWNLOAD,
        SWAPolicies.WATERMARK,
        SWAPolicies.SCREEN_CAPTURE,
        SWAPolicies.KEY_LOGGING,
    )

    /**
     * First argument of the page-side watermark function: the tablet layout uses leftRightCenter,
     * phones use centerOnly.
     */
    private val leftRightCenterMode: String = "leftRightCenter"
    private val centerOnlyMode: String = "centerOnly"
    private val watermarkContextId: String = "ctxWatermark"
    private val watermarkSize: Int = 200
    /**
     * Script and IP filled by setWatermarkData; an empty value means that part has not been loaded
     * yet and triggers a load in prefetchWatermarkContent.
     */
    private var watermarkScript: String = ""
    private var watermarkIp: String = ""
    /**
     * Guards against starting a second watermark load while one is still running; reset only when
     * a load delivers its result.
     */
    private var watermarkLoading = false
    /**
     * Last non-blank URL that started loading, or the launch URL; the overflow and options menu
     * actions act on it.
     */
    private var currentUrl: String? = null
    private var browserView: BrowserView? = null
    /**
     * Assigned in onCreateView; onPictureInPictureModeChanged reads it, so that call must not come
     * before the view exists.
     */
    private lateinit var pipImageView: ImageView

    /**
     * WebView hosting the content of the opened window
     */
    private var webView: ScrollableWebview? = null

    /**
     * RX subscriptions that are disposed in onDestroy()
     * @see onDestroy
     */
    private val disposables = CompositeDisposable()

    /**
     * One listener for all navigation buttons, dispatched by view id in onNavigationClick;
     * attached in onResume and detached in onPause.
     */
    private val menuClickListener = View.OnClickListener { view -> onNavigationClick(view) }

    /**
     * Factory method
     */
    companion object {
        /**
         * Arguments go into the fragment's bundle so they survive recreation; the keys come from
         * the new instance's own fields, so writer and reader use the same strings.
         */
        @JvmStatic
        fun newInstance(url: String?, message: Message?, actionBarEnabled: Boolean, tunnelEnabled: Boolean): OpenWindowFragment {
            val fragment = OpenWindowFragment()
            val args = Bundle()
            args.putString(fragment.urlKey, url)
            args.putParcelable(fragment.messageKey, message)
            args.putBoolean(fragment.actionBarEnabledKey, actionBarEnabled)
            args.putBoolean(fragment.tunnelEnabledKey, tunnelEnabled)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Lifecycle Method Overrides
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Safe cast leaves host null for hosts that do not implement FragmentCallbacks instead of
        // throwing.
        host = context as? FragmentCallbacks
    }

    override fun onPause() {
        super.onPause()
        // Pauses the WebView and its timers while the fragment is not in the foreground;
        // pauseTimers applies to all WebViews in the process, which is why destroyWebView resumes
        // them.
        webView?.apply {
            onPause()
            pauseTimers()
        }
        // Detaching the BrowserView callback and the button listeners keeps close and arrow events
        // from reaching a paused fragment.
        browserView?.setBrowserViewCallback(null)
        setNavigationClickListeners(null)
        hideKeyboard()
    }

    override fun onResume() {
        super.onResume()
        webView?.apply {
            onResume()
            resumeTimers()
        }
        // Navigation buttons only respond when the action bar is enabled; otherwise they keep no
        // listener.
        if (actionBarEnabled) {
            setNavigationClickListeners(menuClickListener)
        }
        browserView?.setBrowserViewCallback(this)
        // Refreshes the arrows in case history changed while paused, and clears the search flag.
        updateNavigationButtons()
    }

    override fun onStop() {
        super.onStop()
        hideKeyboard()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and removed in onDestroy; every primary clip change reported while
        // registered sends a copy event from onPrimaryClipChanged.
        clipboardManager = (activity as Context).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager?.addPrimaryClipChangedListener(this)
        if (activity is BaseActivity) {
            tabletLayout = (activity as BaseActivity).isTablet()
        }
        setHasOptionsMenu(true)

        defaultStore = StoreUtil.findActiveDefaultStore(storeRepository)

        // The store flag and the PiP permission must both hold; for example a flag of true with
        // the permission missing leaves protectionEnabled false.
        defaultStore?.apply {
            val value = FeatureFlags.getInstance().isFeatureEnabled(R.string.feature_pip, this.storeId)
            protectionEnabled = if (value) PipController.checkPipPermission(activity as Context) else false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        AppLogger.logError(logTag, "OpenWindowFragment onCreate called")
        // Read before any view work because it decides toolbar visibility and whether navigation
        // listeners are attached.
        actionBarEnabled = requireArguments().getBoolean(actionBarEnabledKey)
        // The WebView callback emitter is created with this fragment as its parameter, so WebView
        // events come back to the BrowserCallbacks overrides here.
        val webViewCommonEmitter = get<WebViewCallbacks>(parameters = { parametersOf(this@OpenWindowFragment) })

        // Inflated with no parent, so the layout params are set explicitly to fill the container.
        val view = inflater.inflate(R.layout.fragment_openwindow, null)
        view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        browserView = view.findViewById(R.id.browser_view)
        pipImageView = view.requireViewById<ImageView>(R.id.pip_image)

        // The WebView comes from a separate layout and is attached into the BrowserView; the
        // non-null assertion below throws if that layout lacks the player id.
        val webviewLayoutInflated = inflater.inflate(R.layout.fragment_iputil_player, null)
        webView = webviewLayoutInflated?.findViewById(R.id.webviewplayer)
        // The tunnel flag and this fragment as tunnel callback are set before the WebView is
        // initialised and before any page is loaded.
        webView?.setTunnelEnabled(requireArguments().getBoolean(tunnelEnabledKey), this)

        webView?.initWebView(webViewCommonEmitter, browserView)
        browserView?.attachWebView(webView!!)

        // Asks the host to run its retry step once the WebView is in place.
        host?.onRetry()

        // Only phone layouts own the small arrow buttons; on tablets they stay null and every call
        // on them is skipped.
        if (!tabletLayout) {
            backButton = view.findViewById(R.id.small_navigation_back)
            forwardButton = view.findViewById(R.id.small_navigation_forward)
        }
        val clientMessage = requireArguments().getParcelable<Message>(messageKey)

        val launchUrl = requireArguments().getString(urlKey)

        // Cloud launch URLs opened in IwsWebViewActivity never offer picture-in-picture, whatever
        // the store flag said.
        if ((activity is IwsWebViewActivity) && launchUrl != null && UrlUtil.isLaunchCloudUrl(launchUrl)) {
            protectionEnabled = false
        }

        // The page is not loaded here; loadPolicies loads it once the policy lookup succeeds or
        // fails, so the policy document is in place before the first page starts.
        loadPolicies(launchUrl, clientMessage)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        browserView?.setToolbarVisible(actionBarEnabled)

        if (tabletLayout) {
            browserView?.setNavigationButtonsVisible(true, false)
            // On tablets the toolbar menu goes through handleMenuItem with analytics enabled, the
            // same path as the options menu.
            browserView?.setToolbarMenu(R.menu.menu_openwindow_small) { openInBrowserOverflow(it) }
        }

        // Views are bound only after the layout exists; this also registers the download listener
        // on the WebView.
        bindViews(view)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // Entering picture-in-picture pauses the activity, which paused the timers in onPause;
        // they are resumed so the page keeps running in the small window.
        webView?.resumeTimers()
        if (isInPictureInPictureMode) {
            searchBar?.visibility = View.GONE
            pipImageView.visibility = View.VISIBLE
        } else {
            searchBar?.visibility = View.VISIBLE
            pipImageView.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        clipboardManager?.removePrimaryClipChangedListener(this)
        // The tunnel is stopped only for fragments created with the tunnel flag.
        if (requireArguments().getBoolean(tunnelEnabledKey))
            TunnelUtility.stopTunnel(activity as Context)
        destroyWebView()
        // Disposing after the WebView is gone drops any policy or watermark result still in
        // flight.
        disposables.dispose()
    }

    /**
     * Context Menu & its items managements
     */
    override fun populateContextMenu(menu: ContextMenu, header: String?) {
        val inflater = activity?.menuInflater
        // The header is kept because onContextItemSelected receives only the menu item, not the
        // link it was opened for.
        contextMenuHeader = header
        menu.setHeaderTitle(header)
        inflater?.inflate(R.menu.menu_webview, menu)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        super.onContextItemSelected(item)
        // Only the open-in-browser item passes sendPopUpEvents, so it is the only context item
        // that sends an analytics event; share and copy pass both flags false and send none.
        return if (item.itemId == R.id.menu_webview_browser) {
            handleMenuItem(item, contextMenuHeader, false, true)
        } else {
            handleMenuItem(item, contextMenuHeader, false, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        // Options menu actions target the current page URL with analytics enabled.
        return handleMenuItem(item, currentUrl, true)
    }

    /**
     * ActionMode Callback Overrides
     */
    override fun onActionModeStarted(actionMode: ActionMode) {
        // Routes every action mode item through the clipboard policy check
        val menu = actionMode.menu
        // Each item's click is first checked against the clipboard policy; the listener returns
        // true and consumes the click when blocked, and false otherwise so the normal action runs.
        if (menu.size() > 0) {
            val actionCallback = MenuItem.OnMenuItemClickListener { isActionRestrictedForClipboard(actionMode) }
            for (i in 0 until menu.size()) {
                val menuItem = menu.getItem(i)
                if (menuItem != null) {
                    menuItem.setOnMenuItemClickListener(actionCallback)
                }
            }
        }
    }

    /**
     * BrowserCallback implementation override
     */
    override fun isHandlingLink(): Boolean {
        // True when the WebView has back history or shows an http/https URL; a fresh about:blank
        // page with no history gives false.
        val url = webView?.url
        return (webView?.canGoBack() ?: false) || (!url.isNullOrEmpty() && URLUtil.isNetworkUrl(url))
    }

    /**
     * Strict validation applies when that setting equals 1; a valid certificate adds the URL to
     * the exception list and a failing one removes it, so an earlier acceptance does not outlive a
     * later failure.
     */
    override fun handleSslError(url: String, certificate: SslCertificate): Boolean {
        val valid = get<SslCertificateHandler>()
            .validateCertificate(url, certificate, get<PreferencesStore>()
                .getSetting(PreferencesContract.SettingType.StrictCertificateValidation) == 1)
        if (valid) {
            certificateExceptions.add(url)
        } else {
            certificateExceptions.remove(url)
        }
        return valid
    }

    override fun getResourceHandler(url: String): NtlmLoginDetails {
        return get<SslCertificateHandler>().findHandler(url)
    }

    override fun openFileChooser(filePathCallback: ValueCallback<*>): Boolean {
        AppLogger.logInfo(logTag, "showFileChooser called")
        // A page that blocks uploads gets a dialog and false; otherwise pickFile always returns
        // true, even when the chooser could not open.
        webSaaSPolicy?.apply {
            if (this.isFileUploadBlocked) {
                showDialog(R.string.upload_blocked_title, R.string.upload_blocked_message)
                return false
            }
        }
        // The WebView hands over an untyped callback; it is cast to the Uri-array form that the
        // chooser result is delivered in.
        @Suppress("UNCHECKED_CAST")
        return pickFile(filePathCallback as ValueCallback<Array<Uri>>)
    }

    /**
     * Does not reload the page: it tears down the WebView and asks the host to dismiss this
     * window, after destroyWebView's own onRetry when the action bar is enabled.
     */
    override fun reload() {
        destroyWebView()
        host?.onDismissRequested()
    }

    /**
     * Resolves the same intent launchApp would start, with MATCH_ALL; a detached fragment has no
     * package manager and reports false.
     */
    override fun isAppInstalled(action: String, url: Uri, packageName: String?): Boolean {
        val intent = createIntent(action, url, packageName)
        val packageManager = context?.packageManager
        val resolvedActivity = packageManager?.resolveActivity(intent, PackageManager.MATCH_ALL)
        AppLogger.logVerbose(logTag, "native app available for url:" + (resolvedActivity != null))
        return resolvedActivity != null
    }

    override fun launchApp(action: String, url: Uri, packageName: String?) {
        val intent = createIntent(action, url, packageName)
        // NEW_TASK starts the native app in its own task rather than on top of this window.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun onPageFinishedUrl(url: String?) {
        // Blank and empty URLs skip the download-match check, leaving urlPolicyMatch as the
        // previous page set it.
        if (!url.isNullOrEmpty() && blankUrl != url) {
            checkSwaPolicy(url)
        }
        // Any finished load closes and clears the find UI so stale matches are not shown.
        updateSearchUi(true)
    }

    override fun onPageStartUrl(url: String?) {
        updateNavigationButtons()
        updateSearchUi(true)
        if (blankUrl != url) {
            currentUrl = url
            // The policy is chosen per URL from the document; with no document it becomes null and
            // nothing is restricted on this page.
            webSaaSPolicy = policyDocument?.getPolicyForUrl(url!!)
            // Watermark data is fetched or injected only for pages whose policy asks for a
            // watermark.
            if (webSaaSPolicy?.isWatermarkBlocked == true) {
                prefetchWatermarkContent()
            }
            // Runs on every non-blank page start; it only ever enables protections and logs the
            // state, with false for both when the policy is null.
            applyWebSaaSProtection(webSaaSPolicy)
        } else {
            // about:blank carries no policy, so restrictions from the previous page do not apply
            // to it.
            webSaaSPolicy = null
        }
    }

    /**
     * Download Handling with Policy Checks
     */
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        // Downloads started by the WebView pass through the same page and document checks as the
        // overflow menu's download item.
        startDownload(url, mimetype, userAgent, contentDisposition, contentLength)
    }

    override fun afterTextChanged(p0: Editable?) {
        // No implementation
    }

    override fun beforeTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
        // No implementation
    }

    /**
     * Every keystroke restarts the asynchronous search for the whole text, and the arrow buttons
     * step through matches backward and forward.
     */
    override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
        webView?.setFindListener(this)
        webView?.findAllAsync(text.toString())
        findPreviousButton?.setOnClickListener { webView?.findNext(false) }
        findNextButton?.setOnClickListener { webView?.findNext(true) }
    }

    override fun onFindResultReceived(activeMatchOrdinal: Int, numberOfMatches: Int, isDoneCounting: Boolean) {
        val text = StringBuilder().apply {
            // The ordinal is zero-based, so the first of three matches shows 1/3; with no matches
            // the raw ordinal is shown, giving 0/0.
            append(if (numberOfMatches > 0) (activeMatchOrdinal + 1) else activeMatchOrdinal)
            append("/")
            append(numberOfMatches.toString())
        }
        // Arrows are enabled only with more than one match; a single match leaves them disabled.
        setFindButtonsEnabled(numberOfMatches > 1)
        matchCountView?.text = text
    }

    /**
     * Closing from the browser chrome dismisses the window through the same teardown as reload.
     */
    override fun onClose() {
        reload()
    }

    override fun onLeftNav() {
        navigate(false)
    }

    override fun onRightNav() {
        navigate(true)
    }

    override fun onTunnelExpired() {
        // The map is cleared first so the expiry event carries only its own key.
        analyticsParams.clear()
        analyticsParams.put("WebView_Vpn_Session_Expired", "WebView_Vpn_Session_Expired")
        getAnalytics().trackEvent("WebView_Vpn_Session_Expired", analyticsParams)

        // The dialog cannot be cancelled; its button and the back key both close the window
        // through reload.
        showDialog(
            R.string.vpn_session_expired_title,
            R.string.vpn_session_expired_message,
            R.string.vpn_session_expired_button,
            true
        )
    }

    /**
     * Handles the back key; returns true when the key was consumed
     */
    fun onBackPressedInternal(): Boolean {
        updateSearchUi(true)
        webView?.let {
            // A blank page is stepped back and the WebView made visible; the later checks still
            // run afterwards.
            if (blankUrl == it.url) {
                webView!!.goBack()
                webView?.visibility = View.VISIBLE
            }
        }
        if (actionBarEnabled) {
            webSaaSPolicy?.apply {
                if (this.isToolbarBlocked) {
                    AppLogger.logVerbose(logTag, "Navigation is not allowed for the current page, can not press back button")
                    showDialog(R.string.navigation_blocked_title, R.string.navigation_blocked_message)
                    return true
                }
            }
            if (webView?.canGoBack() == true) {
                webView!!.goBack()
                return true
            }
            if (!protectionEnabled) {
                destroyWebView()
            }
        } else if (!protectionEnabled) {
            destroyWebView()
        }
        return false
    }

    /**
     * Private Class Methods
     */

    private fun updateNavigationButtons() {
        // The arrows mirror the WebView history; only phone layouts own them, so on tablets this
        // only clears searchActive.
        backButton?.let { backBtn ->
            backBtn.isEnabled = webView?.canGoBack()!!
        }
        forwardButton?.let { forwardBtn ->
            forwardBtn.isEnabled = webView?.canGoForward()!!
        }
        searchActive = false
    }

    // WebView management
    private fun destroyWebView() {
        // Timers are resumed before destroying because onPause paused them for every WebView in
        // the process; the chrome client is dropped first so no more callbacks arrive.
        webView?.apply {
            resumeTimers()
            webChromeClient = null
            clearSslPreferences()
            destroy()
        }

        // Nulling the field turns every later webView call into a no-op instead of touching a
        // destroyed view.
        webView = null

        // With the action bar enabled the host's retry step runs after teardown.
        if (actionBarEnabled) {
            host?.onRetry()
        }
    }

    private fun loadContent(url: String?, message: Message?) {
        AppLogger.logVerbose(logTag, "Loading content in WebView")
        // A transport message from a window-creation request wins over the URL; only when there is
        // no such message does the URL load and become currentUrl.
        if (message != null && message.obj is WebView.WebViewTransport) {
            webView?.loadWebViewTransportMessage(message)
        } else if (url != null) {
            currentUrl = url
            webView?.loadUrl(url)
        }
    }

    private fun loadPolicies(url: String?, message: Message?) {
        // The store's policy lookup runs on the IO scheduler and its result is handled on the main
        // thread; both handlers load the content, so a missing policy only means the page runs
        // with no policy document. The subscription is kept in disposables so onDestroy drops a
        // late result.
        disposables.add(Observable
            .create<WebSaaSPolicyDocument> { emitter ->
                if (defaultStore != null) {
                    policyRepository.getSession(defaultStore!!.storeId)?.let {
                        emitter.onNext(it)
                    } ?: run {
                        AppLogger.logWarning("MVPN-Workspace", "Web and SaaS policy not found in dB")
                        emitter.onError(NoDataError())
                    }
                }
                emitter.onComplete()
            }
            .subscribeOn(ioScheduler)
            .observeOn(mainScheduler)
            .subscribe({
                AppLogger.logVerbose(logTag, "Successfully retreived Web and SaaS policy document")
                setPolicyDocument(it)
                loadContent(url, message)
            }, {
                AppLogger.logWarning(logTag, "Couldn't fetch Web and SaaS policy document for the store, error : $it")
                loadContent(url, message)
            }))
    }

    /**
     * Watermark Handler Managements
     */
    private fun prefetchWatermarkContent() {
        // Loads only when the IP or the script is still missing and no load is running; once both
        // are present later pages inject straight away without reloading.
        if ((watermarkIp.isEmpty() || watermarkScript.isEmpty()) && !watermarkLoading) {
            watermarkLoading = true
            WatermarkUtil.loadWatermark(requireContext(), watermarkScript)
                .subscribeOn(ioScheduler)
                .observeOn(mainScheduler)
                .subscribe {
                    // Stores the loaded script and IP, injects into the current page, then clears
                    // the loading guard.
                    setWatermarkData(it.first, it.second)
                    injectWatermark()
                    setWatermarkLoading(false)
                }.let {
                    disposables.add(it)
                }
        } else {
            injectWatermark()
        }
    }

    /**
     * Injects only when the current page's policy asks for a watermark and a script has been
     * loaded; the script is evaluated before the page function that draws it.
     */
    fun injectWatermark() {
        webSaaSPolicy?.apply {
            if (this.isWatermarkBlocked && watermarkScript.isNotEmpty()) {
                webView?.evaluateJavascript(watermarkScript, null)
                showWatermarkOnLoad()
            }
        }
    }

    /**
     * Empty values are ignored so an earlier non-empty script or IP is not overwritten by a load
     * that returned nothing.
     */
    fun setWatermarkData(jsContent: String, ipAdresss: String) {
        if (ipAdresss.isNotEmpty()) {
            this@OpenWindowFragment.watermarkIp = ipAdresss
        }
        if (jsContent.isNotEmpty()) {
            this@OpenWindowFragment.watermarkScript = jsContent
        }
    }

    fun setWatermarkLoading(loading: Boolean) {
        this@OpenWindowFragment.watermarkLoading = loading
    }

    /**
     * Builds a call to the page function with mode, context id, store text, IP and size; on a
     * tablet it reads showWatermarkOnLoadDomCompeleted('leftRightCenter', 'ctxWatermark', text,
     * ip, 200), with size unquoted as a number.
     */
    fun showWatermarkOnLoad() {
        val watermarkStr: String = WatermarkUtil.escapeBackslashes(defaultStore)
        if (tabletLayout) {
            webView?.let { wv ->
                val watermarkContent: String =
                    String.format("showWatermarkOnLoadDomCompeleted('%s', '%s', '%s', '%s', %d)", leftRightCenterMode, watermarkContextId, watermarkStr, watermarkIp, watermarkSize)
                wv.evaluateJavascript(watermarkContent, null)
            }

        } else {
            webView?.let { wv ->
                val watermarkContent: String =
                    String.format("showWatermarkOnLoadDomCompeleted('%s', '%s', '%s', '%s', %d)", centerOnlyMode, watermarkContextId, watermarkStr, watermarkIp, watermarkSize)
                wv.evaluateJavascript(watermarkContent, null)
            }
        }
    }

    /**
     * App Protection Managements
     */
    fun applyWebSaaSProtection(webSaaSPolicy: WebSaaSPolicyDocument.WebSaaSPolicy?) {
        // Null for a null policy; true only when the page blocks screen capture and the anti
        // screen capture feature flag is on, which also enables the protection.
        val screencaptureBlocked = webSaaSPolicy?.run {
            if (this.isScreenCaptureBlocked) {
                if (FeatureFlags.getInstance().isEnabled(R.string.feature_anti_screen_capture)) {
                    appProtection.enableProtection(ProtectionModule.WEB_SAAS_APP_SCREEN, ProtectionType.ANTI_SCREEN_CAPTURE)
                    return@run true
                }
            }
            false
        }

        // Blocking key logging turns on three protections for the module: key logging, developer
        // options and accessibility.
        val logBlocked = webSaaSPolicy?.run {
            if (this.isLoggingBlocked) {
                if (FeatureFlags.getInstance().isEnabled(R.string.feature_anti_key_logging)) {
                    appProtection.enableProtection(ProtectionModule.WEB_SAAS_APP_SCREEN, ProtectionType.ANTI_KEY_LOGGING)
                    appProtection.enableProtection(ProtectionModule.WEB_SAAS_APP_SCREEN, ProtectionType.DEVELOPER_OPTIONS)
                    appProtection.enableProtection(ProtectionModule.WEB_SAAS_APP_SCREEN, ProtectionType.ACCESSIBILITY)
                    return@run true
                }
            }
            false
        }

        // Missing results count as false, so a page with no policy logs both protections as off.
        AndroidUtil.logAppProtectionEvent("Protection_For_Web_SaaS_App",
                AndroidUtil.getAppProtectionState(screencaptureBlocked ?: false, logBlocked ?: false))
    }

    /**
     * Action Bar and Navigation Implementations
     */
    private fun bindViews(parentView: View) {
        searchBar = parentView.findViewById(R.id.search_bar)
        if (tabletLayout) {
            // Tablets keep the search bar hidden; it is shown on demand by the search menu item.
            searchBar?.visibility = View.GONE
        }
        searchEditText = parentView.findViewById<View>(R.id.search) as? EditText
        findPreviousButton = parentView.findViewById<View>(R.id.previous) as? ImageView
        findNextButton = parentView.findViewById<View>(R.id.next) as? ImageView
        matchCountView = parentView.findViewById<View>(R.id.match_count) as? TextView
        searchOpenButton = parentView.findViewById<View>(R.id.open_search) as? ImageView
        menuButton = parentView.findViewById(R.id.menu)
        findPreviousButton?.setImageDrawable(context?.getDrawable(R.drawable.ic_drawer_file_upward))
        findNextButton?.setImageDrawable(context?.getDrawable(R.drawable.ic_drawer_file_downward))
        backButton?.setImageDrawable(context?.getDrawable(R.drawable.ic_small_navigation_arrow_backward))
        forwardButton?.setImageDrawable(context?.getDrawable(R.drawable.ic_small_navigation_arrow_forward))
        // The download listener is set only here, after the views are bound.
        webView?.setDownloadListener(this)
    }

    private fun setNavigationClickListeners(clickListener: View.OnClickListener?) {
        // Passing null detaches all four buttons at once; onPause uses this.
        menuButton?.setOnClickListener(clickListener)
        backButton?.setOnClickListener(clickListener)
        forwardButton?.setOnClickListener(clickListener)
        searchOpenButton?.setOnClickListener(clickListener)
    }

    private fun hideKeyboard() {
        // Uses the application's input method service with this fragment's window token; without a
        // view the token is null.
        val inputMethodManager = CitrixApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Only one dialog shows at a time: the previous one is dismissed first. With closeFragment the
     * dialog cannot be cancelled and both its button and the back key close the window through
     * reload.
     */
    private fun showDialog(titleId: Int, messageId: Int, positiveId: Int = android.R.string.ok, closeFragment: Boolean = false) {
        dialog?.dismiss()
        val fragment: OpenWindowFragment = this

        val listener = DialogInterface.OnKeyListener { _di: DialogInterface, _i: Int, _event: KeyEvent ->
            if (_i == KeyEvent.KEYCODE_BACK && closeFragment) {
                _di.dismiss()
                fragment.reload()
                fragment.dialog = null
                return@OnKeyListener true
            }
            return@OnKeyListener false
        }

        // A title or message of -1 skips the dialog entirely.
        if (messageId != -1 && titleId != -1) {
            dialog = AlertDialog.Builder(activity as Context)
                    .setMessage(messageId)
                    .setTitle(titleId)
                    .setCancelable(!closeFragment)
                    .setPositiveButton(positiveId) { _dialog, i ->
                        _dialog.dismiss()
                        if (closeFragment) {
                            fragment.reload()
                        }
                        fragment.dialog = null
                    }
                    .setOnKeyListener(listener)
                    .show()
        }
    }

    /**
     * Focuses the field, shows the count, switches the phone toolbar to find mode, opens the box
     * and starts listening for typed text.
     */
    private fun startSearch() {
        searchEditText?.requestFocus()
        matchCountView?.visibility = View.VISIBLE
        if (!tabletLayout) {
            updateSearchUi(false)
        }
        showSearchBox()
        searchEditText?.addTextChangedListener(this)
    }

    private fun showSearchBox() {
        searchBar?.visibility = View.VISIBLE
        searchActive = true
        val imm = CitrixApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Forces the keyboard open and resizes the window so the search bar stays above it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        activity?.window?.setSoftInputMode(
            WindowManager
                .LayoutParams
                .SOFT_INPUT_ADJUST_RESIZE)
    }

    /**
     * Tablets always clear and hide the search bar whatever the argument. On phones false swaps
     * the navigation buttons for the find controls, and true restores navigation, clears the text
     * and count, disables the arrows and hides the keyboard.
     */
    private fun updateSearchUi(hideSearchBox: Boolean) {
        if (tabletLayout) {
            searchEditText?.let { et ->
                et.setText("")
            }
            hideKeyboard()
            searchBar?.visibility = View.GONE
        } else {
            if (!hideSearchBox) {
                searchEditText?.let { searchEditText_ ->
                    searchEditText_.visibility = View.VISIBLE
                    searchEditText_.requestFocus()
                }
                backButton?.visibility = View.GONE
                searchOpenButton?.visibility = View.VISIBLE
                forwardButton?.visibility = View.GONE
                menuButton?.visibility = View.GONE
                findPreviousButton?.visibility = View.VISIBLE
                findNextButton?.visibility = View.VISIBLE
                matchCountView?.visibility = View.VISIBLE

            } else {
                searchEditText?.let { searchEditText_ ->
                    searchEditText_.setText("")
                    searchEditText_.visibility = View.GONE
                }
                backButton?.visibility = View.VISIBLE
                searchOpenButton?.visibility = View.GONE
                forwardButton?.visibility = View.VISIBLE
                menuButton?.visibility = View.VISIBLE
                findPreviousButton?.visibility = View.GONE
                findNextButton?.visibility = View.GONE
                matchCountView?.let { matchCount ->
                    matchCount.text = ""
                    matchCount.visibility = View.GONE
                }
                setFindButtonsEnabled(false)
                hideKeyboard()
            }
        }
    }

    /**
     * Applies the same enabled state to both find arrows.
     */
    private fun setFindButtonsEnabled(isEnabled: Boolean) {
        if (!isEnabled) {
            findPreviousButton?.let {
                it.isEnabled = false
            }
            findNextButton?.let {
                it.isEnabled = false
            }
        } else {
            findPreviousButton?.let {
                it.isEnabled = true
            }
            findNextButton?.let {
                it.isEnabled = true
            }
        }
    }

    private fun onNavigationClick(view: View?) {
        // Dispatches by view id; the open-search button closes search mode and returns the toolbar
        // to navigation.
        when (view?.id) {
            R.id.small_navigation_back -> onLeftNav()
            R.id.small_navigation_forward -> onRightNav()
            R.id.menu -> showOverflowMenu(view!!)
            R.id.open_search -> {
                updateSearchUi(true)
                searchActive = false
            }
        }
    }

    /**
     * A page that blocks the toolbar shows a dialog and sends no event; otherwise it moves through
     * history and tracks the direction. The arrows are refreshed in both cases.
     */
    private fun navigate(isRightNav: Boolean) {
        var textForAnalytics: String? = null
        var labelForAnalytics: String? = null
        var hasAppHandled = false
        webSaaSPolicy?.apply {
            if (this.isToolbarBlocked) {
                AppLogger.logVerbose(logTag, "Navigation is not allowed for the current page, cannot navigate forward")
                showDialog(R.string.navigation_blocked_title, R.string.navigation_blocked_message)
                hasAppHandled = true
            }
        }

        if (!hasAppHandled) {
            if (isRightNav) {
                textForAnalytics = WebViewStrings.actionNavForward
                labelForAnalytics = WebViewStrings.actionNavForward
                webView?.goForward()
            } else {
                textForAnalytics = WebViewStrings.actionNavBack
                labelForAnalytics = WebViewStrings.actionNavBack
                webView?.goBack()
            }
        }

        updateNavigationButtons()

        if (!textForAnalytics.isNullOrEmpty()) {
            analyticsParams.clear()
            // The label is non-null here because it is set together with the event text.
            analyticsParams.put(WebViewStrings.navActionType, labelForAnalytics!!)
            getAnalytics().trackEvent(textForAnalytics, analyticsParams)

        }
    }

    /**
     * Runs the item's action and returns false for unknown items so other handlers can take them.
     * An event is sent only when the item has event text, a flag asks for one, and the item is not
     * copy; for example share from the options menu is tracked, while share from a context menu is
     * not.
     */
    private fun handleMenuItem(item:MenuItem?, url:String?, enableAnalytics:Boolean=false, sendPopUpEvents:Boolean = false):Boolean {
        var returnBoolean=true
        var analyticsActionText:String? = null
        var analyticsLabel:String? = null
        var ignoreAnalytics=false
        when (item?.itemId) {
            R.id.menu_webview_browser ->{
                openInBrowserChecked(url)
                analyticsActionText = if(sendPopUpEvents) WebViewStrings.actionOpenInContent else WebViewStrings.actionOpen
                analyticsLabel = WebViewStrings.labelOpen
            }
            R.id.menu_webview_share -> {
                shareLink(url)
                analyticsActionText = WebViewStrings.actionShare
                analyticsLabel = WebViewStrings.labelShare
            }
            R.id.menu_webview_copy -> {
                copyLink(url)
                // Copy sends no event here; a successful copy changes the primary clip, and
                // onPrimaryClipChanged tracks it.
                ignoreAnalytics=true
                analyticsActionText = WebViewStrings.actionCopy
                analyticsLabel = WebViewStrings.labelCopy
            }
            R.id.small_navigation_search -> {
                searchBar?.visibility = View.VISIBLE
                startSearch()
            }
            // Picture-in-picture can only be requested through IwsWebViewActivity; other hosts
            // just log.
            R.id.menu_enter_pip->{
                if(activity is IwsWebViewActivity) {
                    (activity as IwsWebViewActivity).enterPipIfSupported(true)
                }
                else{
                    AppLogger.logError(logTag,"Parent activity does not have PiP enabled")
                }
            }
            else -> {
                returnBoolean=false
            }
        }

        if (!analyticsActionText.isNullOrEmpty() && ((enableAnalytics || sendPopUpEvents) && !ignoreAnalytics)) {
            analyticsParams.clear()
            analyticsParams.put(WebViewStrings.actionType,analyticsLabel!!)
            getAnalytics().trackEvent(analyticsActionText, analyticsParams)
        }
        return returnBoolean
    }

    /**
     * Overflow Menu and Menu Items
     */
    private fun showOverflowMenu(view: View) {
        // A fresh popup is built on each tap after dismissing the old one; the download item shows
        // only when the finished page matched the download policy, and the PiP item only when
        // protection is enabled.
        popupMenu?.dismiss()
        popupMenu = PopupMenu(context, view)
        popupMenu?.setOnMenuItemClickListener(this)
        popupMenu?.inflate(R.menu.menu_openwindow)

        if (urlPolicyMatch) {
            popupMenu?.menu?.findItem(R.id.download_manager)?.apply {
                this.isVisible = true
            }
        }

        if(protectionEnabled){
            popupMenu?.menu?.findItem(R.id.menu_enter_pip)?.apply{
                this.isVisible = true
            }
        }

        popupMenu?.show()
    }

    /**
     * Handles the overflow popup. Unlike handleMenuItem it always tracks open, share and copy,
     * whether or not the action was allowed, and its download item downloads the current page with
     * empty mime type, user agent and disposition and an unknown length of -1.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {

        var returnBoolean=true
        var analyticsActionText:String? = null
        var analyticsLabel:String? = null

        when (item?.itemId) {
            R.id.menu_webview_browser ->{
                openInBrowserChecked(currentUrl)
                analyticsActionText = WebViewStrings.actionOpen
                analyticsLabel = WebViewStrings.labelOpen
            }
            R.id.menu_webview_share ->{
                shareLink(currentUrl)
                analyticsActionText = WebViewStrings.actionShare
                analyticsLabel = WebViewStrings.labelShare
            }
            R.id.menu_webview_copy -> {
                copyLink(currentUrl)
                analyticsActionText = WebViewStrings.actionCopy
                analyticsLabel = WebViewStrings.labelCopy
            }
            R.id.small_navigation_search -> { startSearch() }
            R.id.download_manager->{
                startDownload(currentUrl,"","","",-1)
            }
            R.id.menu_enter_pip->{
                if(activity is IwsWebViewActivity) {
                    (activity as IwsWebViewActivity).enterPipIfSupported(true)
                }
                else{
                    AppLogger.logError(logTag,"Parent activity does not have PiP enabled")
                }
            }
            else -> {
                returnBoolean=false
            }
        }

        if (!analyticsActionText.isNullOrEmpty()) {
            analyticsParams.clear()
            analyticsParams.put(WebViewStrings.actionType,analyticsLabel!!)
            getAnalytics().trackEvent(analyticsActionText, analyticsParams)
        }
        return returnBoolean
    }

    private fun openInBrowserOverflow(item: MenuItem): Boolean {
        return handleMenuItem(item, currentUrl, true)
    }

    /**
     * Refused when any policy kind is blocked on the page; a page that only asks for a watermark
     * still cannot be opened in an external browser.
     */
    private fun openInBrowserChecked(url:String?){
        if (!isActionRestricted()) {
            openInBrowser(url)
        }else{
            AppLogger.logVerbose(logTag, "Open In Browser is not allowed for the current page")
            showDialog(R.string.action_blocked_title, R.string.open_in_browser_blocked_message)
        }
    }

    /**
     * Same policy gate as open; an allowed but empty URL is ignored.
     */
    private fun copyLink(url:String?){
        if(!isActionRestricted()) {
            if (url?.isNotEmpty() == true) {
                copyUrl(url)
            }
        }else{
            AppLogger.logVerbose(logTag, "Copy is not allowed for the current page")
            showDialog(R.string.clipboard_blocked_title, R.string.clipboard_blocked_message)
        }
    }

    private fun openInBrowser(url:String?){
        if(url?.isNotEmpty() == true) {
            val intent = Intent(Intent.ACTION_VIEW)
            // Hands the URL to whatever app handles ACTION_VIEW for it.
            intent.setData(Uri.parse(url))
            activity?.startActivity(intent)
        }
    }

    private fun copyUrl(url:String?){
        if (url?.isNotEmpty() == true) {
            val clipboard = (activity as Context).getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Plain-text clip labelled Url holding only the link.
            val clip = ClipData.newPlainText("Url", url)
            clipboard.setPrimaryClip(clip)
        }
    }

    /**
     * Tracks a copy event for every primary clip change reported, whether the copy came from the
     * menus or from page text.
     */
    override fun onPrimaryClipChanged() {
        val actionText = WebViewStrings.actionCopy
        val copyLabel = WebViewStrings.labelCopy
        analyticsParams.clear()
        analyticsParams.put(WebViewStrings.actionType,copyLabel)
        getAnalytics().trackEvent(actionText, analyticsParams)
    }

    private fun getAnalytics(): AnalyticsTracker {

        return analyticsTracker
    }

    /**
     * Same policy gate as open and copy, with its own message.
     */
    private fun shareLink(url:String?){
        if(!isActionRestricted()) {
            shareUrl(url)
        }else{
            AppLogger.logVerbose(logTag, "Share is not allowed for the current page")
            showDialog(R.string.action_blocked_title, R.string.share_blocked_message)
        }
    }

    private fun shareUrl(url:String?){
        if (url?.isNotEmpty() == true) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, url)
            intent.type = "text/plain"
            // A null chooser title lets the system use its default.
            startActivity(Intent.createChooser(intent, null))
        }
    }

    /**
     * SWA policy verifications
     */
    fun setPolicyDocument(d1:WebSaaSPolicyDocument?){
        // Set from the policy lookup; per-page policies are resolved from it in onPageStartUrl and
        // downloads are checked against it.
        this@OpenWindowFragment.policyDocument = d1
    }

    /**
     * True when the page has a policy and any listed kind is blocked. For example a policy
     * blocking only screen capture still makes open, copy and share return true. No policy means
     * false.
     */
    fun isActionRestricted(): Boolean {
        webSaaSPolicy?.let { policy ->
            swaPolicies.forEach { item ->
                if (item == SWAPolicies.NAVIGATION && policy.isToolbarBlocked) {
                    return true
                } else if (item == SWAPolicies.CLIBBOARD && policy.isClipboardBlocked) {
                    return true
                } else if (item == SWAPolicies.DOWNLOAD && policy.isDownloadBlocked) {
                    return true
                } else if (item == SWAPolicies.WATERMARK && policy.isWatermarkBlocked) {
                    return true
                } else if (item == SWAPolicies.SCREEN_CAPTURE && policy.isScreenCaptureBlocked) {
                    return true
                } else if (item == SWAPolicies.KEY_LOGGING && policy.isLoggingBlocked) {
                    return true
                }
            }
        }
        return false
    }

    private fun checkSwaPolicy(url: String) {
        // Reset on each finished page so a match does not carry over to the next one.
        urlPolicyMatch = false
        if (policyCheckEnabled && downloadPolicy.isDownloadable(url)) {
            urlPolicyMatch = true
        }
    }

    /**
     * WebSaas Policy and other verfications
     */
    fun startDownload(url: String?, mimeType: String?, userAgent: String?, contentDisposition: String?, contentLength: Long) {
        webSaaSPolicy?.apply {
            if (this.isDownloadBlocked) {
                AppLogger.logVerbose(logTag, "Download is not allowed for the current page")
                showDialog(R.string.download_blocked_title, R.string.download_blocked_message)
                return
            }
        }

        if (!downloadPolicy.isDownloadBlocked(url, policyDocument)) {
            pendingDownload = DownloadData(url, mimeType, userAgent, contentDisposition, contentLength)
            retryPendingDownload()
        } else {
            AppLogger.logVerbose(logTag, "Download is not allowed for the current page")
            showDialog(R.string.download_blocked_title, R.string.download_blocked_message)
        }
    }

    /**
     * Enqueues the stored download with the restriction the policy document gives for its URL,
     * then clears it so a repeated call does nothing.
     */
    fun retryPendingDownload() {
        pendingDownload?.let {
            webViewDownloadManager.enqueueDownload(
                    it.url,
                    it.mimeType,
                    it.userAgent,
                    it.contentDisposition,
                    requireContext(),
                    storeRepository,
                    downloadPolicy.getDownloadRestriction(it.url, policyDocument),
                    it.contentLength
            )
            pendingDownload = null
        }
    }

    /**
     * Upload Files managements
     */

    private fun pickFile(filePathCallback: ValueCallback<Array<Uri>>): Boolean {
        try {
            val fileUploadHelper: FileUploadHelper = get(named("handleIntentUtils"))
            fileUploadHelper.launchFileChooser(fileChooserRequestCode) { intent, requestCode ->
                startActivityForResult(intent, requestCode)
            }
            this.filePathCallback = filePathCallback
        } catch (e: ActivityNotFoundException) {
            AppLogger.logError(logTag, "Error while showing file chooser: " + e.message)
            filePathCallback.onReceiveValue(null)
        }
        return true
    }

    private fun createIntent(action: String, url: Uri, packageName: String?): Intent {
        val intent = Intent(action)
        intent.data = url
        // A package is set only when a non-empty name is given; otherwise the system picks a
        // matching app.
        if (packageName != null && packageName.isNotEmpty()) {
            intent.setPackage(packageName)
        }
        return intent
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only chooser results go to the stored callback, which is cleared afterwards so a later
        // result cannot reuse it; other codes go to the superclass.
        if (requestCode == fileChooserRequestCode) {
            val fileUploadHelper: FileUploadHelper = get(named("handleIntentUtils"))
            @Suppress("UNCHECKED_CAST")
            fileUploadHelper.handleActivityResult(resultCode, data, filePathCallback as ValueCallback<Array<Uri>?>?)
            filePathCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Permissions Handling
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is inspected; granted retries the pending download, while
        // denied or empty results drop it.
        if (requestCode == permissionHelper.requestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                retryPendingDownload()
            } else {
                pendingDownload = null
            }
        }
    }

    /**
     * Ends the text-selection action mode and returns true so the clicked item does nothing when
     * the page blocks the clipboard; returns false otherwise.
     */
    fun isActionRestrictedForClipboard(actionMOde: ActionMode): Boolean {
        webSaaSPolicy?.apply {
            if (this.isClipboardBlocked) {
                AppLogger.logVerbose(logTag, "Clipboard option is not allowed for the current web page")
                showDialog(R.string.clipboard_blocked_title, R.string.clipboard_blocked_message)
                actionMOde.finish()
                return true
            }
        }
        return false
    }
}
