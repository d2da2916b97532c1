/*
 * Shows a full-screen WebView dialog for a sign-in page and reports the result through
 * resultSubject. newInstance packs the start and redirect URLs into arguments, which onCreate
 * copies into fields before onViewCreated loads the page. SsoWebViewClient watches each
 * navigation. When one reaches the redirect endpoint, it emits that full URL and dismisses the
 * dialog. If the dialog is cancelled, by the user or by the two-minute timeout, onCancel emits an
 * error whose message is the state parsed from the start URL. The pending timeout is removed when
 * the view is destroyed or the dialog dismissed.
 */
package com.pelvaro.client.Receiver.ui.fragments

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment
import app.analytics.AnalyticsTracker
import app.resources2.LayoutIds
import app.resources2.ViewIds
import styles.StyleIds
import com.pelvaro.client.Receiver.util.AndroidUtil
import com.pelvaro.client.Receiver.util.AppLogger
import io.reactivex.subjects.PublishSubject
import java.util.HashMap
import java.util.concurrent.TimeUnit

class AzureADSSODialogFragment : DialogFragment() {
    private val logTag = "AzureADSSODialogFragment"

    /**
     * Callers subscribe here and get either one redirect URL through onNext or a cancellation
     * through onError. After onError the subject is terminal and emits nothing more.
     */
    val resultSubject: PublishSubject<String> = PublishSubject.create()
    private var redirectUrl: String? = null
    private var url: String? = null
    lateinit var webView: WebView

    /**
     * Two minutes, which is 120000 ms.
     */
    private val timeoutMillis: Long = (TimeUnit.MINUTES.toMillis(2))
    private val timeoutHandler = Handler(Looper.getMainLooper())
    // Cancels the dialog when sign-in has not finished in time.
    private val timeoutRunnable = Runnable {
        AppLogger.logInfo(logTag, "SELVEVIO: Auth dialog cancellable invoked")
        val hostActivity = activity
        // The dialog is cancelled only while the host activity is alive, the dialog is showing and
        // the fragment is attached. Cancelling then runs onCancel and emits the error.
        if (hostActivity != null && !hostActivity.isFinishing()) {
            val currentDialog = dialog
            if (currentDialog != null && currentDialog.isShowing() && isAdded) {
                currentDialog.cancel()
            }
        }
        // The timeout event is tracked even when none of the cancel conditions held.
        val eventMap: MutableMap<String, String> = HashMap()
        eventMap["Param1"] = "SELVEVIO_TIMEOUT"
        AnalyticsTracker.getInstance().trackEvent("SELVEVIO", eventMap)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(LayoutIds.azureAdSsoDialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.requireViewById<WebView>(ViewIds.ssoWebView)
        // Read again from arguments into a local that shadows the field, so an empty URL dismisses
        // at once instead of loading.
        val url = arguments?.getString(ARG_URL)
        if (!url.isNullOrEmpty()) {
            setupWebView()
            loadUrl(url)
        } else {
            AppLogger.logInfo(logTag, "SELVEVIO: url is null, dismissing dialog");
            dismiss();
        }
        // Posted in both branches, so the timeout starts when the view is created.
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        timeoutHandler.removeCallbacks(timeoutRunnable)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        timeoutHandler.removeCallbacks(timeoutRunnable)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.javaScriptEnabled = true //enables Javascript to be run
        // Relies on onCreate having already copied redirectUrl from arguments; a null redirect
        // makes the client never intercept.
        webView.webViewClient = SsoWebViewClient(redirectUrl, resultSubject, this)
    }

    private fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The error message is the state from the start URL, or null if none is found.
        val errorMsg = parseStateFromUrl()
        resultSubject.onError(Throwable(errorMsg))
        AppLogger.logInfo(logTag, "SELVEVIO: dialog cancelled")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            url = it.getString(ARG_URL)
            redirectUrl = it.getString(ARG_REDIRECT_URL)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The style has to be set before super.onCreateDialog builds the dialog, or the no-frame
        // theme would not apply to it.
        setStyle(DialogFragment.STYLE_NO_FRAME, StyleIds.dialogTheme)
        return super.onCreateDialog(savedInstanceState)
    }

    class SsoWebViewClient(private val redirectUrl: String?, accessCodeSubject: PublishSubject<String>, azureADSSODialogFragment: AzureADSSODialogFragment) : WebViewClient() {
        private val logTag = "OverloadingWebViewClient"

        private val resultSubject: PublishSubject<String> = accessCodeSubject
        private val fragment: DialogFragment = azureADSSODialogFragment
        /**
         * Returning true stops the WebView from loading the redirect itself. Returning false lets
         * every other navigation load normally.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url != null && !redirectUrl.isNullOrEmpty() && AndroidUtil.isSameUrlEndpoint(url, redirectUrl) && resultSubject != null) {
                AppLogger.logError(logTag, "SELVEVIO: Auth is success, sending code to WSUI")
                resultSubject.onNext(url)
                fragment?.dismiss()
                return true
            }
            return false
        }
    }

    fun parseStateFromUrl(): String? {
        var state: String? = null
        try {
            if (url != null) {
                // Captures the shortest text between "&state=" and the next double-quote
                // character. For "...&state=xyz\"..." the result is xyz, and a URL without a quote
                // after the state gives null.
                val pattern = """&state=(.*?)""""
                val re = Regex(pattern)
                val res = re.find(url!!)
                if (res != null) {
                    state = res.groups[1]?.value
                }
            }
        } catch (e: Exception) {
            AppLogger.logError(logTag, "exception occurred in extracting state from url")
        }
        return state
    }

    companion object {
        private const val ARG_URL = "arg_url"
        private const val ARG_REDIRECT_URL = "arg_redirect_url"

        const val MAX_ATTEMPTS = 8;

        /**
         * Holds the most recent instance made by newInstance and is overwritten on each call.
         * Reading it before any call throws.
         */
        lateinit var mDialogFragment: AzureADSSODialogFragment

        @JvmStatic
        fun newInstance(url: String, redirectUrl: String): AzureADSSODialogFragment {
            val fragment = AzureADSSODialogFragment()
            val args = Bundle()
            args.putString(ARG_URL, url)
            args.putString(ARG_REDIRECT_URL, redirectUrl)
            fragment.arguments = args
            mDialogFragment = fragment
            return mDialogFragment
        }
    }
}
