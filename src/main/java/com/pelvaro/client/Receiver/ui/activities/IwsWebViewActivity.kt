/*
 * Hosts an OpenWindowFragment that shows the URL passed in the intent and, when storeFlagEnabled
 * allows, sends the page into picture-in-picture instead of closing it. onCreate reads the URL,
 * inflates the layout and adds the fragment. It then clears storeFlagEnabled for launch-cloud URLs
 * before deciding whether to build the PipController callbacks. Back presses and leaving the app
 * both go through enterPipIfSupported. Entering PiP hides the toolbar and registers a finish
 * receiver. Leaving PiP restores the toolbar, unregisters the receiver and records whether a
 * launcher task exists, so that dismissing can bring that task forward.
 */
package com.pelvaro.client.Receiver.ui.activities

import android.app.ActivityManager
import android.app.PictureInPictureParams
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import attributes.AttrIds
import com.pelvaro.client.Receiver.ui.fragments.FragmentCallbacks
import com.pelvaro.client.Receiver.ui.fragments.OpenWindowFragment
import com.pelvaro.util.LogFacade as AppLogger
import com.pelvaro.client.Receiver.util.UrlUtil
import com.pelvaro.common.uihdx.util.PipController
import databinding.CoordinatorBinding
import app.resources2.DimenIds
import app.resources2.ViewIds

class IwsWebViewActivity : BaseActivity(), FragmentCallbacks {

    private val TAG = "IwsWebViewActivity"
    private val fragmentManager: FragmentManager = supportFragmentManager
    /**
     * Stays null unless onCreate ends with storeFlagEnabled true; every use goes through ?., so
     * PiP calls do nothing without it.
     */
    private var pipCallbacks: PipController? = null
    lateinit var openWindowFragment: OpenWindowFragment
    private var url: String? = null
    /**
     * Set each time PiP ends, and read by onDismissRequested.
     */
    private var pipTaskActive = false
    private lateinit var binding: CoordinatorBinding
    lateinit var toolbar: Toolbar

    /**
     * Registered only in prepareForPip, and closes this activity when the "finish_pip_activity"
     * broadcast arrives while in PiP.
     */
    val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "finish_pip_activity") {
                finish()
            }
        }
    }

    private fun initPipCallbacks() {
        pipCallbacks = object : PipController {
                override fun prepareForPip() {
                    actionBar?.hide()
                    toolbar.visibility = View.GONE
                    // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this
                    // app.
                    registerReceiver(finishReceiver,
                        IntentFilter("finish_pip_activity"), Context.RECEIVER_NOT_EXPORTED)
                }
                override fun getPipView(): View =
                    requireViewById<View>(ViewIds.pipView)
                // Converts the theme's capture offset attribute to pixels, and falls back to 0
                // when the theme doesn't define it.
                override val captureOffsetY: Int get() {
                    val tv = TypedValue()
                    return if (theme.resolveAttribute(AttrIds.captureOffset, tv, true))
                        TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                    else 0
                }
                override fun setPipParams(params: PictureInPictureParams) {
                    enterPictureInPictureMode(params)
                }
                override fun getScreenshotView(): ImageView =
                    requireViewById<ImageView>(ViewIds.screenshotImage)
        }
    }

    override fun onDismissRequested() {
        // The launcher task is raised before finishing only after PiP has found one, so the user
        // goes back to it.
        if (storeFlagEnabled && pipTaskActive) {
            pipCallbacks?.moveLauncherTaskToFront(
                getSystemService(ACTIVITY_SERVICE) as ActivityManager)
        }
        finish()
    }

    /**
     * Returns true when the PiP controller takes over, so callers skip their default handling;
     * false means the caller must continue normally.
     */
    fun enterPipIfSupported(isPipFromMoreOptions: Boolean): Boolean {
        if (storeFlagEnabled && PipController.isPipAvailable(this)) {
            if (isPipFromMoreOptions) {
                pipCallbacks?.trackPipEvent("Web_App_More_Options")
            }
            pipCallbacks?.hidePipView()
            return true
        }
        AppLogger.i(TAG, "Pip feature disabled, hence falling back to normal flow")
        return false
    }

    private fun showOpenWindowFragment() {
        // The add is committed synchronously, so openWindowFragment is set before onCreate goes
        // on; the state-loss variant avoids an exception if state was already saved.
        val fragmentTransaction = fragmentManager.beginTransaction().disallowAddToBackStack()
        openWindowFragment = OpenWindowFragment.newInstance(url, null, true, true)
        fragmentTransaction.add(ViewIds.fragmentContainer, openWindowFragment)
        fragmentTransaction.commitNowAllowingStateLoss()
    }

    private fun applyTopInset() {
        setContentTopMargin(resources.getDimensionPixelOffset(DimenIds.topMargin))
    }

    override fun onBackPressed() {
        // The fragment gets the back press first to navigate back in the web view; only when it
        // can't go back is PiP tried, then the default back behaviour.
        if (openWindowFragment.onBackPressedInternal()) {
            AppLogger.i(TAG, "back press used to go back in webView")
        } else if (!enterPipIfSupported(false)) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = intent.getStringExtra(urlExtraKey)
        val contentFrame = findViewById<View>(ViewIds.contentFrame) as FrameLayout
        toolbar = requireViewById<Toolbar>(ViewIds.toolbar)
        binding = CoordinatorBinding.inflate(layoutInflater, contentFrame, true)
        applyTopInset()
        showOpenWindowFragment()

        // Must run before the check below, so that launch-cloud URLs never get PiP callbacks.
        url?.let {
            storeFlagEnabled = storeFlagEnabled && !UrlUtil.isLaunchCloudUrl(it)
        }

        if (storeFlagEnabled) {
            initPipCallbacks()
        }
    }

    override fun onDestroy() {
        PipController.setAppInPipMode(this, false)
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(isInPiPMode: Boolean, newConfig: Configuration) {
        if (isInPiPMode) {
            PipController.setAppInPipMode(this, true)
        } else {
            actionBar?.show()
            toolbar.visibility = View.VISIBLE
            PipController.setAppInPipMode(this, false)
            try {
                // Throws if the receiver was never registered, for example when prepareForPip
                // didn't run, so the failure is only logged.
                unregisterReceiver(finishReceiver)
            } catch (e : Exception) {
                AppLogger.w(TAG, "unregisterReceiver failed : $e")
            }
            pipCallbacks?.trackPipEvent("Web_App")
            pipTaskActive = pipCallbacks?.hasLauncherTask(
                getSystemService(ACTIVITY_SERVICE) as ActivityManager) ?: false

            // A state of only CREATED after PiP ends means the PiP window was closed rather than
            // expanded, so the whole task is removed.
            if (lifecycle.currentState == Lifecycle.State.CREATED) {
                finishAndRemoveTask()
            }
        }
        super.onPictureInPictureModeChanged(isInPiPMode, newConfig)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onUserLeaveHint() {
        if (!enterPipIfSupported(false)) {
            super.onUserLeaveHint()
        }
    }

    /**
     * Does nothing when there is no support action bar or it is already hidden; otherwise hides it
     * and restores the default top margin.
     */
    override fun onRetry() {
        supportActionBar?.let {
            if (!it.isShowing()) return
            it.hide()
            resetContentTopMargin()
        }
    }

    companion object {

        /**
         * Intent extra key for the URL, read in onCreate and exposed to callers through
         * urlExtraKey.
         */
        private val EXTRA_URL = "URL"
        val urlExtraKey: String
            get() = EXTRA_URL

    }
}
