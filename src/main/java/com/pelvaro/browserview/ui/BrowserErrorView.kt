package com.pelvaro.browserview.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import resourceIds.DrawableResIds
import resourceIds.LayoutResIds
import resourceIds.StringResIds
import resourceIds.ViewResIds
import logging.Logger2
import loggers.Logger2Impl

/**
 * Custom view that is used to show the Error state of a web view. It currently shows two image state
 *
 * 1. When there is no Internet connection. In this state, User is allowed to retry this action.
 * 2. When there is some web error code.
 *
 * No interaction with User as part of error state other than allowing them to retry requesting the same action.
 */
class BrowserErrorView : LinearLayout, View.OnClickListener {

    /**
     * Used to interact with the WebView error screen
     */
    interface ErrorViewCallback {
        /**
         * Called when User wants to retry the action when app failed to connect with Internet
         */
        fun onRetry()
    }

    private var callback: ErrorViewCallback? = null
    internal lateinit var errorImageView: ImageView
    internal lateinit var errorTitleView: TextView
    internal lateinit var errorDescriptionView: TextView
    internal lateinit var errorRetryView: TextView
    internal lateinit var errorCodeView: TextView
    private val logger: Logger2 = Logger2Impl()
    private val tag : String = "BrowserErrorView"

    constructor(context: Context?) : super(context) {
        initViews(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initViews(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defstyle: Int) : super(
        context,
        attrs,
        defstyle
    ) {
        initViews(context)
    }

    private fun initViews(context: Context?) {
        // The layout is inflated with this view as its root, so it fills this LinearLayout and
        // every constructor ends with the same children bound.
        val root: View = inflate(context, LayoutResIds.browser_error_view, this)
        errorImageView = root.requireViewById(ViewResIds.error_view_image)
        errorTitleView = root.requireViewById(ViewResIds.error_view_title)
        errorDescriptionView = root.requireViewById(ViewResIds.error_view_description)
        errorCodeView = root.requireViewById(ViewResIds.error_view_code_button)
        errorRetryView = root.requireViewById(ViewResIds.error_view_retry_button)
        errorRetryView.setOnClickListener(this)
    }

    /**
     * Used to set the callback of the error view
     * @param errorViewCallback is [ErrorViewCallback]
     */
    internal fun setCallback(errorViewCallback: ErrorViewCallback) {
        this.callback = errorViewCallback
    }

    /**
     * Called to perform some action based on button click of retry button
     * @param v is [View]
     */
    override fun onClick(v: View?) {
        // The id is checked because this view is the click listener, and only the retry button is
        // registered with it.
        if (v?.id == ViewResIds.error_view_retry_button) {
            // With no callback set, a tap on retry does nothing.
            callback?.onRetry()
        }
    }

    /**
     * Set error item based on [errorDescription]
     * @param errorDescription is error description in plain text
     */
    internal fun setErrorView(errorDescription: String) {
        logger.log(tag , "setErrorView called for error description : $errorDescription")
        // Retry is hidden and the code line shown by default, so every branch starts from the same
        // state no matter what the previous error showed.
        errorRetryView.visibility = View.GONE
        errorCodeView.visibility = View.VISIBLE
        // The match is on the exact Chromium error string; any other text, including an empty one,
        // goes to the generic branch.
        when (errorDescription) {
            "net::ERR_INTERNET_DISCONNECTED" -> {
                //When the internet's disconnected
                errorImageView.setImageResource(DrawableResIds.no_internet_image)
                errorTitleView.text = context.getString(StringResIds.no_internet_title)
                errorDescriptionView.text = context.getString(StringResIds.no_internet_description)
                // Only the disconnected case offers retry, because retrying a request that failed
                // for another reason would just fail again; the code line is hidden since no code
                // is given to the user here.
                errorRetryView.visibility = View.VISIBLE
                errorCodeView.visibility = View.GONE
            }
            "net::ERR_NAME_NOT_RESOLVED" -> {
                // Failed to resolve host
                errorImageView.setImageResource(DrawableResIds.error_image)
                errorTitleView.text = context.getString(StringResIds.error_title)
                errorDescriptionView.text = context.getString(StringResIds.host_not_resolved_description)
                // The raw error string is passed as the format argument, so the user sees the
                // exact code, such as net::ERR_NAME_NOT_RESOLVED.
                errorCodeView.text = context.getString(StringResIds.error_code, errorDescription)
            }
            else -> {
                errorImageView.setImageResource(DrawableResIds.error_image)
                errorTitleView.text = context.getString(StringResIds.error_title)
                errorDescriptionView.text = context.getString(StringResIds.error_description)
                errorCodeView.text = context.getString(StringResIds.error_code, errorDescription)

            }
        }
    }
}
