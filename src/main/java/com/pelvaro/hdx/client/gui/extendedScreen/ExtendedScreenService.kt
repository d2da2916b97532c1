/*
 * Runs a bound Android service through which an extended screen client in another process drives
 * the session UI. The binder forwards size changes, screenshot reads, release, exit and input
 * events to the session UI held by SessionUiController. A client registers a callback through
 * attachCallback; the companion keeps it in one shared field, and its public methods push
 * visibility, bounds and resize events back through it, each guarded against the client having
 * died. Until a callback is stored, those companion calls do nothing.
 */
package com.pelvaro.hdx.client.gui.extendedScreen

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.DeadObjectException
import android.os.IBinder
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.util.LogFacade
import scaling.ScaleUtils

class ExtendedScreenService : Service() {

    /**
     * Created once per service instance, so every bind returns the same binder object.
     */
    private val binder: IBinder

    init {
        binder = ExtendedScreenBinder()
    }

    override fun onBind(intent: Intent): IBinder? {
        LogFacade.logger.logInfo("ExtendedScreenService", "Binding extended screen service")
        return binder
    }

    override fun onDestroy() {
        LogFacade.logger.logInfo("ExtendedScreenService", "Destroying extended screen service")
        super.onDestroy()
    }

    inner class ExtendedScreenBinder : ExtendedScreenServiceInterface.ExtendedScreenServiceInterfaceStub() {
        override fun setSize(width: Int, height: Int) {
            // Values go straight to the session UI with no checks or logging.
            SessionUiController.getInstance().getSessionUi().forwardSessionSizeChange(width, height)
        }

        override fun getScreenshot(): Bitmap? {
            LogFacade.logger.logVerbose("ExtendedScreenService", "Reading bitmap from ica canvas")
            return SessionUiController.getInstance().getSessionUi().readExtendedScreenBitmap()
        }

        override fun release() {
            SessionUiController.getInstance().getSessionUi().detachExtendedScreen(false)
        }

        override fun disconnect() {
            LogFacade.logger.logInfo("ExtendedScreenService", "Extended screen exit event")
            SessionUiController.getInstance().getSessionUi().onExtendedScreenExit(false)
        }

        override fun attachCallback(callback: ExtendedScreenServiceCallback?): Boolean {
            LogFacade.logger.logInfo("ExtendedScreenService", "Registered callback to the extended screen service")
            // Registration is refused while the extended display is off: the service stops itself
            // and any earlier callback stays stored.
            if (!ScaleUtils.extendedDisplayState.isEnabled) {
                LogFacade.logger.logError("ExtendedScreenService", "Extended display is not enabled, stopping service")
                this@ExtendedScreenService.stopSelf()
                return false
            }
            // Stored in the companion, so it outlives this binder and is replaced by each later
            // successful registration.
            ExtendedScreenService.callbackInstance = callback
            SessionUiController.getInstance().getSessionUi().connectExtendedScreen()
            return true
        }

        override fun getHandle(): ExtendedScreenHidDispatcher.ExtendedScreenHidDispatcherStub? {
            // The renderer is read once here; the returned dispatcher keeps that object, and if it
            // was null every dispatch throws NullPointerException.
            val listener = SessionUiController.getInstance().getSessionUi().getExtendedScreen().getSessionRenderer()
            return object : ExtendedScreenHidDispatcher.ExtendedScreenHidDispatcherStub() {
                override fun dispatchScroll(timestamp: Long, x: Float, y: Float, value: Float) {
                    listener!!.trackballMove(timestamp, x, y, value)
                }

                override fun dispatchHover(timestamp: Long, action: Int, x: Float, y: Float, rotation: Int): Boolean {
                    return listener!!.mouseUp2(timestamp, action, x, y, rotation)
                }

                override fun dispatchMotion(timestamp: Long, x: Float, y: Float, value: Float) {
                    // Zero wheel values are dropped before reaching the renderer.
                    if (value != 0f) listener!!.mouseWheel(timestamp, x, y, value)
                }

                override fun dispatchKey(timestamp: Long, action: Int, keyCode: Int, keyFlags: Int, flags: Int, metaState: Int) {
                    listener!!.keyDown2(timestamp, action, keyCode, keyFlags, flags, metaState)
                }

                override fun dispatchMouseButton(timestamp: Long, action: Int, buttonCode: Int, buttonFlags: Int) {
                    listener!!.keyPress2(timestamp, action, buttonCode, buttonFlags)
                }

                override fun dispatchTouchPoint(timestamp: Long, action: Int, x: Float, y: Float, rotation: Int): Boolean {
                    return listener!!.mouseDown2(timestamp, action, x, y, rotation)
                }

                override fun dispatchTouch(timestamp: Long, action: Int, x: Int, y: Int, rotation: Int, actionButton: Int) {
                    listener!!.keyUp2(timestamp, action, x, y, rotation, actionButton)
                }

                override fun onWindowFocusChanged(hasFocus: Boolean) {
                    listener!!.onWindowFocusChanged(hasFocus)
                }

                override fun isInside(timestamp: Long, x: Float, y: Float): Boolean {
                    return listener!!.mouseMove(timestamp, x, y)
                }
            }
        }
    }

    companion object ExtendedScreenServiceCompanion {
        @JvmStatic
        private fun exitToHost(isConnectionLost: Boolean) {
            val callback = this.callbackInstance
            callback?.setVisible(isConnectionLost)
        }

        @JvmStatic
        private fun closeSession() {
            val callback = this.callbackInstance
            callback?.onHidden()
        }

        @JvmStatic
        private fun detachSurface() {
            val callback = this.callbackInstance
            callback?.onClosed()
        }

        @JvmStatic
        private fun finishResize() {
            val callback = this.callbackInstance
            callback?.onShown()
        }

        @JvmStatic
        private fun applyBounds(left: Int, top: Int, right: Int, bottom: Int) {
            val callback = this.callbackInstance
            callback?.setWindowBounds(left, top, right, bottom)
        }

        /**
         * Only DeadObjectException, thrown when the remote client process is gone, is caught and
         * logged; any other exception propagates to the caller.
         */
        fun runSafely(runnable: Runnable) {
            try {
                runnable.run()
            } catch (ex: DeadObjectException) {
                LogFacade.logger.logVerbose("ExtendedScreenService", "The client already exited")
            }
        }

        var callbackInstance: ExtendedScreenServiceCallback? =
            null

        /**
         * Null while no callback is registered.
         */
        val windowId: Int?
            get() = callbackInstance?.getState()

        fun exitWithCallback(isConnectionLost: Boolean) {
            LogFacade.logger.logInfo("ExtendedScreenService", "Exiting extended screen to callback")
            // The flag reaches the client as the argument of its setVisible call.
            runSafely { exitToHost(isConnectionLost) }
        }

        fun updateBounds(left: Int, top: Int, right: Int, bottom: Int) {
            runSafely { applyBounds(left, top, right, bottom) }
        }

        fun finishResizeSafely() {
            runSafely { finishResize() }
        }

        fun detach() {
            runSafely { detachSurface() }
        }

        fun invalidate() {
            // Reaches the client as its onHidden call.
            runSafely { closeSession() }
        }
    }
}
