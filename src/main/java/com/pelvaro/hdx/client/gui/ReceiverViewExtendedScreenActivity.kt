/*
 * Shows a remote session's secondary display as an Android activity. onCreate first runs
 * isValidExtendedScreen, then registers with the shared session UI connector and creates the input
 * listener. It then builds the layout through the Transformer2 from createViewFactory, which
 * connects input mapping, size changes and a renderer to the viewport handler. After that the host
 * drives the activity through ExtendedScreen callbacks: destroy records whether the host is
 * finishing so onDestroy can pass it on, resize callbacks show and dismiss a dialog on the main
 * thread, and redraw refreshes the viewport. launchedByHost decides whether onDestroy notifies the
 * connector at all.
 */
package com.pelvaro.hdx.client.gui

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import canvas.DexUiContext
import canvas.ExtendedScreen
import com.pelvaro.client.module.vd.thinwire.two.DpiHelper
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.hdx.client.LogHelper as Logging
import com.pelvaro.hdx.client.capability.DeviceEdgeCase
import com.pelvaro.hdx.client.gui.extendedScreen.ExtendedScreenUtil
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingDialogManager
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnector2
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.gui.sessionUiConnection.SizeChangeListener
import com.pelvaro.hdx.client.gui.sessionUiConnection.ViewportAccess
import com.pelvaro.hdx.client.util.BooleanSource
import com.pelvaro.hdx.client.util.IntValue
import com.pelvaro.hdx.client.util.Transformer2
import com.pelvaro.util.LogFacade
import app.input2.ConnectionFactory
import app.input.EventMapper
import app.input.InputListener
import app.receiver.ReceiverConfigHolder
import app.receiver.ReceiverViewUtils
import app.receiver.ViewFinder
import app.session.input.InputEventListener
import scaling.ScaleUtils

/**
 * Activity showing the session's extended screen.
 */
open class ReceiverViewExtendedScreenActivity : AppCompatActivity(), ExtendedScreen {
    /**
     * Taken from the SessionUiController singleton when the activity object is constructed, before
     * onCreate runs.
     */
    private var sessionUiConnector: SessionUiConnector2 = SessionUiController.getInstance().getSessionUi()
    /**
     * Null until onCreate passes validation; createViewHerePlease dereferences it with !!, so the
     * view factory must only run after createInputListener.
     */
    private var sessionRenderer: InputEventListener? = null
    private val extendedScreenHelper = DexUiContext()

    private val resizingDialogManager = ResizingDialogManager(this, false)
    /**
     * Cleared only on the not-enabled path of isValidExtendedScreen; the large-screen exit leaves
     * it true, so that path still reports onExtendedScreenExit.
     */
    private var launchedByHost = true
    /**
     * Set by destroy before finish(), so onDestroy can pass it on to onExtendedScreenExit().
     */
    private var finishingByHost = false

    /**
     * Finishes the activity when the extended screen was not launched by the host or runs in DeX.
     * @param activity The activity to check and finish.
     * @return true if the extended screen may stay open
     */
    fun isValidExtendedScreen(activity: AppCompatActivity, config: Configuration): Boolean {
        // The enabled check comes first: a disabled screen on a large display takes only this
        // branch, which also clears launchedByHost.
        if (!ExtendedScreenUtil.isExtendedScreenEnabled(activity)) {
            val msgText = "Exiting extended screen that was not launched by host"
            LogFacade.logger.info(Companion.TAG, msgText)
            launchedByHost = false
            activity.finish()
            return false
        } else if (!ExtendedScreenUtil.isNotLargeScreen(config)) {
            val msgText = "Exiting extended screen on DeX "
            LogFacade.logger.info(Companion.TAG, msgText)
            activity.finish()
            return false
        }
        return true
    }

    /**
     * The returned object keeps orientation, render runnable and views between apply calls, so a
     * second apply rebuilds against the state of the previous build.
     */
    fun createViewFactory(unikey: Boolean, layoutInflater: ViewFinder): Transformer2 {
        return object : Transformer2 {
            /**
             * Orientation of the previous build, 0 before the first; passed to
             * createConnectionFactory and updated at the end of each build.
             */
            private var lastOrientation = 0
            /**
             * Handed to runAndAttach and replaced by what it returns. A rebuild
             * passes along the runnable from the previous registration.
             */
            private var renderRunnable: Runnable = Runnable {}
            private lateinit var rootLayout: RelativeLayout
            private lateinit var surfaceView: View

            override fun apply(i: Any?): Any {
                // Unchecked cast: any argument other than a Boolean throws ClassCastException.
                return createViewHerePlease(i as Boolean)
            }

            private fun createViewHerePlease(isTablet: Boolean): RelativeLayout {
                val connectionFactory = ConnectionFactory.createConnectionFactory(
                        sessionUiConnector.getConnectionProfile(),
                        isTablet,
                        lastOrientation)

                val gestureListener = extendedScreenHelper.createGestureListener()
                val settingsRepository = ReceiverConfigHolder.getSettings()
                // Three sources are fixed stubs (false, 0, false), one slot is null, unikey maps
                // to 100 or -1, and the right-click flag is true only when the edge-case list
                // contains ":FixRightClick:".
                val viewMapper =
                        EventMapper(
                                this@ReceiverViewExtendedScreenActivity,
                                this@ReceiverViewExtendedScreenActivity.getSessionRenderer()!!,
                                gestureListener,
                                null,
                                sessionUiConnector.getViewportHandler(),
                                BooleanSource { false },
                                IntValue { 0 },
                                BooleanSource { false },
                                settingsRepository.getHangeulKeyScanCodeValue(),
                                if (unikey) 100 else -1,
                                packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT),
                                DeviceEdgeCase.getEdgeCases().contains(":FixRightClick:"))

                val fmLogger = Logging.createLogger(Log.INFO, 524288L, "IEventMapper.")
                // The view receives the wrapped mapper, so its input calls go through the
                // IEventMapper logger.
                val wrappedViewMapper = InputListener.InputLogger.wrapWithLogging(viewMapper, fmLogger)

                val viewSizeChangeListener =
                        SizeChangeListener.LoggingSizeChangeListener.withLogging(
                                { width, height, _, _, _, _ ->
                                    if (width == 0 || height == 0) {
                                        val msgText = "Android delivered zero area window, w=$width,h=$height"
                                        LogFacade.logger.info(TAG, msgText)
                                    }
                                    val isDexMode = PlatformUtils.isSemDesktopMode(resources.configuration)
                                    if (isDexMode) {
                                        LogFacade.logger.info(
                                                TAG,
                                                "ViewOnSizeChangedListener: skip view size change in DeX mode"
                                        )
                                    } else {
                                        sessionUiConnector.setSessionSize(width, height)
                                    }
                                },
                                Logging.createLogger(
                                        Log.INFO,
                                        32768L,
                                        "ViewOnSizeChangedListener."
                                )
                        )

                val keyListener = extendedScreenHelper.createKeyListener()
                val viewportRenderer = sessionUiConnector.getViewportHandler()
                val viewportAccessor = extendedScreenHelper.getSessionViewport()
                val viewComponent =
                        ReceiverViewExtendedScreen.create(
                                layoutInflater,
                                connectionFactory,
                                viewportRenderer,
                                viewportAccessor,
                                wrappedViewMapper!!,
                                viewSizeChangeListener
                        )
                // The lateinit fields are set here, so they can only be read after the first
                // apply.
                rootLayout = viewComponent.layout
                surfaceView = viewComponent.view
                surfaceView.setOnKeyListener(keyListener)
                surfaceView.keepScreenOn = true
                // The view's input connection becomes the helper's session controller, which ties
                // the helper's key and gesture listeners to this view.
                extendedScreenHelper.setSessionController(viewComponent.inputConnection)

                // The renderer is registered under the key "DeviceDisplaySessionRenderer"; the
                // first build passes the empty Runnable.
                renderRunnable = sessionUiConnector
                        .getViewportHandler()
                        .runAndAttach(
                                renderRunnable, mapOf(
                                "DeviceDisplaySessionRenderer" to viewComponent.renderer
                        )
                        )
                ReceiverViewUtils.applyHardwareAcceleration(
                        surfaceView,
                        ReceiverConfigHolder.getSettings().getHardwareAccelerationValue())
                // Read after the build, so the next apply starts from the orientation in effect
                // now.
                lastOrientation = resources.configuration.orientation
                return rootLayout
            }
        }
    }

    override fun getSessionRenderer(): InputEventListener? = sessionRenderer
    fun getExtendedScreenHelper(): DexUiContext = extendedScreenHelper
    fun getSessionConnector(): SessionUiConnector2 = sessionUiConnector
    open fun getViewportContainer(): ViewportAccess = extendedScreenHelper.getSessionViewport()

    override fun getScaleFactor(): Int {
        // Tablets use the display factor unchanged; on a phone it goes through
        // adjustScaleFactorForPhone first.
        return DpiHelper.getDisplayScaleFactor(this).let {
            if (!PlatformUtils.isTablet(this)) DpiHelper.adjustScaleFactorForPhone(this, it) else it
        }
    }

    override fun destroy(isHostFinishing: Boolean) {
        LogFacade.logger.info(Companion.TAG, "IExtendedScreen - finish activity isHostFinishing=$isHostFinishing")
        // Must be set before finish(), because onDestroy reads it later.
        finishingByHost = isHostFinishing
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the helper reacts; the view is not rebuilt here and the orientation is only logged.
        extendedScreenHelper.onConfigurationChanged(this, newConfig)
        val orientation = resources.configuration.orientation
        LogFacade.logger.info(Companion.TAG, "onConfigurationChanged() orientation: $orientation")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var configuration = resources.configuration
        // On failure the activity is already finishing; returning skips all session setup, so
        // sessionRenderer stays null and no view is built.
        if (!isValidExtendedScreen(this, configuration)) {
            return
        }

        // The order matters: the input listener must exist before the view factory runs, because
        // apply reads getSessionRenderer()!!.
        sessionUiConnector.onExtendedScreenCreated(this, intent, this)
        sessionRenderer = sessionUiConnector.createInputListener()
        val isUnikey = intent.getBooleanExtra("IntentKeyUnikey", false)
        sessionUiConnector.prepare()

        // Inflates the given layout id with no parent; the view factory calls it to build its
        // layout.
        val viewFinder = ViewFinder { viewId: Int ->
            val tabletLayout = window.layoutInflater.inflate(viewId, null)
            return@ViewFinder tabletLayout
        }
        val viewFactory = this.createViewFactory(isUnikey, viewFinder)
        val isDeviceTablet = PlatformUtils.isTablet(this)
        // The tablet flag reaches createConnectionFactory during the build.
        setContentView(viewFactory.apply(isDeviceTablet) as RelativeLayout)
        hideStatusBars()

        // pass the current configuration on to the helper
        configuration = resources.configuration
        extendedScreenHelper.onActivityCreated(this, configuration)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a host-launched screen reports exit; finishingByHost stays false unless
        // destroy(true) ran first.
        if (launchedByHost) {
            sessionUiConnector.onExtendedScreenExit(finishingByHost)
        }
    }

    override fun onPause() {
        super.onPause()
        extendedScreenHelper.onPause()
    }

    override fun onRestart() {
        super.onRestart()
        val configuration = resources.configuration
        // The result is ignored; the check may finish the activity on return, and a disabled
        // screen clears launchedByHost so onDestroy stays silent.
        isValidExtendedScreen(this, configuration)
    }

    override fun onResume() {
        super.onResume()
        extendedScreenHelper.onResume(this)
    }

    fun hideStatusBars() {
        val controller = window.insetsController
        // The safe call skips hiding when the window has no insets controller.
        controller?.hide(WindowInsets.Type.statusBars())
    }

    override fun onResizeStarted() {
        // Posted to the main looper so the host can call this from any thread and the dialog is
        // still shown on the UI thread.
        Handler(Looper.getMainLooper()).post {
            val msgText = "Resizing - start extended screen visual effect"
            LogFacade.logger.info(Companion.TAG, msgText)
            resizingDialogManager.show()
        }
    }

    override fun onResizeMessage(surfaceKey: String) {
        // The stop waits 500 ms, then renders the session state once before dismissing the dialog.
        Handler(Looper.getMainLooper()).postDelayed({
            LogFacade.logger.info(Companion.TAG, "Resizing - stop extended screen visual effect")
            sessionUiConnector.getViewportHandler().getSessionState().render()
            resizingDialogManager.dismiss()
        }, 500L)
    }

    override fun redraw() {
        LogFacade.logger.debug(Companion.TAG, "IExtendedScreen - refresh viewport")
        // Subclasses can override getViewportContainer to change which viewport is refreshed.
        ScaleUtils.refreshViewport(getViewportContainer())
    }

    companion object {
        private const val TAG = "ReceiverViewExtendedScreenActivity"
    }
}
