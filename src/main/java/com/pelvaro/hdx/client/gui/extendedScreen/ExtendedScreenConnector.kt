/*
 * Connects an extended-screen window to the session UI by subclassing SessionUiConnector2 and
 * sending its work through one ExtendedScreenServiceClient. Rendering goes through the
 * ExtendedBitmapReaderHost that wraps that client, input goes through a forwarding dispatcher
 * built on it, and size changes are sent to it as requests. Resizing is coordinated by the shared
 * pendingRunnable field: requestResize stores a stop action and schedules it half a second later,
 * while beginResizing and onFinished clear it so the delayed task finds nothing to run.
 * onExtendedScreenCreated has to run first, since it sets the profile and connects the client.
 */
package com.pelvaro.hdx.client.gui.extendedScreen

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.session.input.InputEventListener
import canvas.ExtendedBitmapReaderHost
import canvas.ExtendedScreen
import canvas.ExtendedScreenDelegate
import com.pelvaro.hdx.client.gui.resizingExperience.ResizingType
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiConnector2
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.util.LogFacade
import scaling.ScaleUtils
import java.util.function.Consumer

class ExtendedScreenConnector : SessionUiConnector2() {
    companion object {
        @JvmStatic
        private fun runPendingResize(connector: ExtendedScreenConnector) {
            if (connector.pendingRunnable != null) {
                connector.pendingRunnable?.run()
                connector.pendingRunnable = null
            }
        }

        @JvmStatic
        private fun stopResizingViaProxy() {
            LogFacade.logger.logVerbose("ExtendedScreenConnector", "Resizing - stopResizing via proxy")
            SessionUiController.getInstance().setResizingMode("ExtendedScreen", true)
        }

        @JvmStatic
        private fun exitJvm() {
            System.exit(0)
            throw RuntimeException(
                "System.exit returned normally, while it was supposed to halt JVM.")
        }

        /**
         * Every task handed over by requestResize passes through here and waits 500 ms on the main
         * looper before it runs.
         */
        private val postRunner: Consumer<Runnable> =
            Consumer { runnable -> postDelayedOnMain(runnable) }

        @JvmStatic
        private fun postDelayedOnMain(runnable: Runnable) {
            Handler(Looper.getMainLooper()).postDelayed(runnable, 500L)
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val exitRunnable = Runnable { exitJvm() }
    private val serviceCallback: ExtendedScreenServiceClient = ExtendedScreenServiceClient(this)
    /**
     * Wraps the same client object that setSessionSize and createInputListener use, so rendering,
     * input and size requests share it.
     */
    private val proxy = ExtendedBitmapReaderHost(serviceCallback)
    /**
     * Stop action waiting for the delayed task; null means no stop is pending.
     */
    private var pendingRunnable: Runnable? = null
    /**
     * Set in onExtendedScreenCreated; reading it earlier, as getConnectionProfile does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var icaProfileFromIntent: Profile

    override fun getViewportHandler(): ExtendedBitmapReaderHost {
        return proxy
    }

    /**
     * Redraws the whole session state; any exception is logged and swallowed, so a failed draw
     * never reaches the caller.
     */
    fun renderExtendedScreen() {
        try {
            getViewportHandler().sessionState.render()
        } catch (e: Exception) {
            LogFacade.logger.logError(
                "ExtendedScreenServiceClient",
                "invalidateExtendedScreenView error " + e.message
            )
        }
    }

    /**
     * Same as renderExtendedScreen but limited to the given rectangle.
     */
    fun renderRegion(left: Int, top: Int, right: Int, bottom: Int) {
        try {
            getViewportHandler().sessionState.render(left, top, right, bottom)
        } catch (e: Exception) {
            LogFacade.logger.logError(
                "ExtendedScreenServiceClient",
                "invalidateExtendedScreenView error " + e.message
            )
        }
    }

    fun beginResizing() {
        LogFacade.logger.logVerbose("ExtendedScreenConnector", "Resizing - startResizing via proxy")
        // Clearing the action cancels a stop queued by an earlier requestResize that has not fired
        // yet.
        this.pendingRunnable = null
        SessionUiController.getInstance().onResizingType(ResizingType.ExtendedScreenHost)
    }

    /**
     * Example: calls at t=0 and t=200 ms queue two tasks; the one at 500 ms runs the stop once and
     * the one at 700 ms finds null, while a beginResizing before 500 ms cancels both.
     */
    fun requestResize() {
        this.pendingRunnable = Runnable { stopResizingViaProxy() }
        postRunner.accept(Runnable { runPendingResize(this) })
    }

    override fun setSessionSize(width: Int, height: Int) {
        LogFacade.logger.logInfo(
            "ExtendedScreenConnector", "Resizing - Requesting session size change, extended screen size: " + width + " x " + height
        )
        serviceCallback.requestSessionSize(width, height)
    }

    override fun onEvent(surfaceKey: String) {
        try {
            // While fullscreen, resize events are ignored entirely.
            if (SessionUiController.getInstance().isFullscreen()) {
                return
            }
            // Renders first, then hands the key to the extended screen; a failure in either is
            // only logged.
            renderExtendedScreen()
            getExtendedScreen().onResizeMessage(surfaceKey)
        } catch (e: Exception) {
            LogFacade.logger.logError("ExtendedScreenConnector", "stopResizing error " + e.message)
        }
    }

    override fun onExtendedScreenExit(isHostFinishing: Boolean) {
        LogFacade.logger.logInfo(
            "ExtendedScreenConnector",
            "onExtendedScreenExit isHostFinishing=" + isHostFinishing
        )
        // The service is told about the exit only when the host is not finishing; in both cases
        // the process is then ended with System.exit(0).
        if (!isHostFinishing) {
            serviceCallback.onExtendedScreenExit()
        }
        exitRunnable.run()
    }

    override fun getConnectionProfile(): Profile? {
        return icaProfileFromIntent
    }

    override fun createInputListener(): InputEventListener.ForwardingInputListener? {
        return ExtendedScreenHidFactory.createForwardingDispatcher(ExtendedScreenDelegate(serviceCallback))
    }

    override fun onExtendedScreenCreated(extendedScreen: ExtendedScreen?, intent: Intent, context: Context) {
        // Order matters: the profile and feature flags are read from the launch intent and the
        // display state is initialised before the client connects and resizing is set up.
        super.onExtendedScreenCreated(extendedScreen, intent, context)
        icaProfileFromIntent = ExtendedScreenIcaProfile(intent)
        ExtendedScreenFeatureFlagManager.readFeatureFlags(context, intent)
        ScaleUtils.extendedDisplayState.initialize(context)
        serviceCallback.connect(context)
        SessionUiController.getInstance().initResizing(true)
    }

    override fun refresh() {
        val screen = getExtendedScreen()
        screen?.redraw()
    }

    override fun consumeResizeCheck(): Boolean {
        return true
    }

    override fun onDisplayDensityChanged(isVisible: Boolean) {
        serviceCallback.onDensityChanged()
    }

    /**
     * Drops any pending stop action, then, only in fullscreen, tells the extended screen a resize
     * started; errors are logged.
     */
    override fun onFinished() {
        pendingRunnable = null
        try {
            if (!SessionUiController.getInstance().isFullscreen()) {
                return
            }
            getExtendedScreen().onResizeStarted()
        } catch (e: Exception) {
            LogFacade.logger.logError("ExtendedScreenConnector", "startResizing error " + e.message)
        }
    }
}
