/*
 * Shows a full-screen legal notice as a dialog fragment, with a heading, a web page loaded from a
 * url, and Ok and Decline buttons. The companion create method packs the layout id, heading and
 * url into the arguments, and onCreate unpacks them. onCreateView then inflates the layout, binds
 * the content and wires the buttons. Ok runs dismissCallback and closes the notice; Decline or the
 * back key opens a confirm dialog, whose cancel button finishes the host activity while its ok
 * button closes only the confirm dialog.
 */
package com.pelvaro.client.baidu

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import ui.AlertDialogFactory

/**
 * Inform the end user about the legal compliance through a Dialog view and at the same time
 * asks the user to confirm or decline the usage of the application.
 * 1. If the user click on Ok then executes the given callback method.
 * 2. If the user click on Decline then exits from the app post a Cancel dialog click.
 */
class LegalComplianceDialogFragment : DialogFragment() {
    /**
     * Filled from arguments in onCreate, and must be set before onCreateView inflates it; it stays
     * 0, the getInt default, when no layout id was passed.
     */
    private var layoutResourceId = 0
    private var heading = ""
    private var url = ""
    /**
     * These lateinit views are assigned in onCreateView, and setupContent and bindButtons must run
     * after that assignment or they throw.
     */
    private lateinit var parentView: View
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Invoked only by the Ok button, before dismiss, and null means Ok just closes the notice. It
     * lives only in this instance and not in arguments, so a recreated fragment starts with null.
     */
    var dismissCallback: (() -> Unit)? = null

    /**
     * Routes the back key to the decline confirmation, so back does not simply close the notice.
     */
    class BackPressDialog : Dialog {
        private val fragment: LegalComplianceDialogFragment

        constructor(
            fragment: LegalComplianceDialogFragment,
            context: FragmentActivity?,
            themeResId: Int,
        ) : super(context!!, themeResId) {
            this.fragment = fragment
        }

        override fun onBackPressed() {
            fragment.showConfirmDialog()
        }
    }

    private fun setupWebView() {
        webView.isVerticalScrollBarEnabled = true
        webView.requestFocus()
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.loadUrl(url)

        // Hides the progress bar once a page finishes loading.
        webView.webViewClient =
            object : WebViewClient() {
                override fun onPageFinished(
                    view: WebView?,
                    url: String?,
                ) {
                    super.onPageFinished(view, url)
                    progressBar.visibility = View.GONE
                }
            }

        // Each progress update shows the bar again and sets it to the 0 to 100 value that WebView
        // reports.
        webView.webChromeClient =
            object : WebChromeClient() {
                override fun onProgressChanged(
                    view: WebView?,
                    newProgress: Int,
                ) {
                    super.onProgressChanged(view, newProgress)
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                }
            }
    }

    private fun setupContent() {
        // Setup Heading
        bindHeading()

        // Setup Web view
        setupWebView()
    }

    private fun bindHeading() {
        parentView.findViewById<TextView>(R.id.heading)!!.text = heading
    }

    private fun bindButtons() {
        parentView.findViewById<TextView>(R.id.ok)!!.setOnClickListener {
            dismissCallback?.invoke()
            dismiss()
        }
        parentView.findViewById<TextView>(R.id.decline)!!.setOnClickListener {
            showConfirmDialog()
        }
    }

    /**
     * Shows a dialog to ask if the user is sure to decline the request
     * If user clicks on cancel then exit of the application
     * else dismiss the dialog.
     */
    private fun showConfirmDialog() {
        // Unlike the notice's own Ok, the ok button here only closes this confirm dialog and
        // leaves the notice open. Cancel closes it and then finishes the host activity; activity
        // is re-checked there because the fragment may be detached by the time it is tapped.
        val (resultView, alertDialog) =
            AlertDialogFactory.createDialog(
                activity!!,
                R.layout.alert_dialog_layout,
            )
        resultView.findViewById<TextView>(R.id.alertMessage)!!.also {
            it.text = getString(R.string.legal_compliance_decline_message)
        }
        resultView.findViewById<TextView>(R.id.alertOk)!!.also {
            it.setOnClickListener {
                alertDialog.dismiss()
            }
        }
        resultView.findViewById<TextView>(R.id.alertCancel)!!.also {
            it.setOnClickListener {
                alertDialog.dismiss()
                if (activity != null) {
                    activity!!.finish()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the fields keep their initial values.
        arguments?.apply {
            layoutResourceId = getInt(LAYOUT_ID_KEY)
            heading = getString(HEADING_KEY) ?: ""
            url = getString(URL_KEY) ?: ""
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle runs before theme is read on the next line, so the dialog is built frameless
        // with LegalComplianceDialogTheme.
        setStyle(STYLE_NO_FRAME, R.style.LegalComplianceDialogTheme)
        return BackPressDialog(this, activity, theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the view is returned for the framework to attach.
        parentView =
            inflater.inflate(layoutResourceId, container, false).apply {
                webView = findViewById<WebView>(R.id.compliance_page_wv)!!
                progressBar = findViewById<ProgressBar>(R.id.webview_progress)!!
            }
        setupContent()
        bindButtons()
        return parentView
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // The window must draw system bar backgrounds for the white status bar colour set next to
        // take effect.
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        dialog?.window?.statusBarColor = Color.WHITE
    }

    companion object {
        /**
         * Build the fragment through this method, since the values travel in arguments and are
         * read back in onCreate, also after recreation.
         */
        fun create(
            layoutId: Int,
            legalComplianceHeading: String,
            legalComplianceURL: String,
        ): LegalComplianceDialogFragment {
            return LegalComplianceDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(
                        LAYOUT_ID_KEY,
                        layoutId,
                    )
                    putString(
                        HEADING_KEY,
                        legalComplianceHeading,
                    )
                    putString(
                        URL_KEY,
                        legalComplianceURL,
                    )
                }
            }
        }
    }
}

/**
 * The same keys are written by create and read by onCreate, so both sides must use these
 * constants.
 */
private const val LAYOUT_ID_KEY = "layoutResourceId"

private const val HEADING_KEY = "legalComplianceHeading"

private const val URL_KEY = "legalComplianceUrl"
