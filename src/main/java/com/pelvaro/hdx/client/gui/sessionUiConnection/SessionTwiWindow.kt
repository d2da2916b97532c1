/*
 * Binds one seamless session window, identified by hostId, to an Android activity and keeps the
 * two in step. Lifecycle callbacks register this context in TwiWindowManager's context store on
 * resume, and they remove it and close the window on destroy. Focus loss followed by a stop counts
 * as a minimize, and the next attachActivity counts as a restore. updateWindowRect sends the
 * content view's screen rectangle, divided by the zoom factor, to TwiWindowManager. It runs on
 * size changes, on focus gain and every second from scheduleLayoutCheck, and its callback rebuilds
 * the session viewport. Pointer input is shifted by the viewport's zoomed top-left offset before
 * it is forwarded.
 */
package com.pelvaro.hdx.client.gui.sessionUiConnection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import androidx.appcompat.app.AppCompatActivity
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import com.pelvaro.client.module.vd.twi.twiWindowManager.ITwiWindow
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager
import com.pelvaro.hdx.client.gui.keyboard.ISoftKeyboard
import com.pelvaro.util.LogFacade
import app.store.SessionConnection
import scaling.ScaleUtils
import app.session.input.InputEventListener
import app.receiver.ReceiverViewUtils

class SessionTwiWindow(private val hostId: Long) : SessionContext(), ITwiWindow {
    /**
     * The first key resolved for the activity is kept and never replaced, so every later key that
     * differs makes hasActivityChanged return true.
     */
    private var windowKey: String? = null
    private val logTag = "TwiWindowContext$hostId"
    /**
     * Set when focus is lost and cleared by onActivityStop and reapplyDexSystemKeys.
     */
    private var wasPaused = false
    /**
     * True between a minimize and the next attachActivity, and while it is set the periodic layout
     * check does not push window rectangles.
     */
    private var wasRestored = false
    private val appName: String = TwiWindowManager.getAppName(hostId)
    private var popupWindowId: Long = 0
    /**
     * Stays true until the first positive view size, so window activation on a size report happens
     * once.
     */
    private var firstSizeReported = true
    private val contextKey = "SessionUIContext$hostId"

    override fun attachPopup(popupId: Long) {
        popupWindowId = popupId
    }

    /**
     * An activity attached to a context that is not in the context store is finished, but the
     * restore check below still runs.
     */
    override fun attachActivity(activity: AppCompatActivity) {
        super.attachActivity(activity)
        if (!TwiWindowManager.getContextStore().containsValue(this)) activity.finish()
        if (wasRestored) {
            wasRestored = false
            onWindowRestored()
        }
    }

    /**
     * Does nothing unless the popup id is registered in the context store, which holds only
     * resumed windows.
     */
    private fun bringPopupToFront() {
        val contextStore = TwiWindowManager.getContextStore()
        if (contextStore.containsKey(popupWindowId)) {
            logDebugMessage("bring popup to front if required: Bring popup $popupWindowId to front.")
            val twiContext = contextStore[popupWindowId]
            twiContext!!.bringToFront()
        }
    }

    /**
     * For this window, bringing to front only dismisses the soft keyboard.
     */
    override fun bringToFront() {
        dismissKeyboard()
    }

    /**
     * A popup owned by this host replaces the stored popup id and is brought to front each time
     * this is called.
     */
    private fun detectPopup() {
        val popupWindow = TwiWindowManager.findPopupWindowInfo(hostId)
        if (popupWindow != null) {
            popupWindowId = popupWindow.hostID
            logDebugMessage("detect popup: Detected popup $popupWindowId.")
            bringPopupToFront()
        }
    }

    /**
     * For example, a viewport left edge of 100 at zoom 1.5 gives an offset of 150 after
     * truncation, and the offset is 0 while no viewport info is set.
     */
    private fun computeViewportOffsetX(): Int {
        val viewport = sessionViewport.viewportInfo ?: return 0
        return (viewport.viewportRect.left * viewportHandler.viewport.zoomFactor).toInt()
    }

    private fun computeViewportOffsetY(): Int {
        val viewport = sessionViewport.viewportInfo ?: return 0
        return (viewport.viewportRect.top * viewportHandler.viewport.zoomFactor).toInt()
    }

    override fun getHostId(): Long = hostId

    override fun getAppName(): String = appName

    override fun getWindowActivity(): AppCompatActivity = activity!!

    /**
     * The first call with an activity only caches its key and returns false.
     */
    private fun hasActivityChanged(): Boolean {
        if (activity != null) {
            if (windowKey == null) windowKey = ScaleUtils.resolveKey(activity!!)
            if (ScaleUtils.resolveKey(activity!!) != windowKey && windowKey != null) return true
        }
        return false
    }

    private fun shouldBringToFront(): Boolean {
        return hasActivityChanged() && !wasRestored
    }

    private fun logInfoMessage(message: String) {
        LogFacade.logInfo(logTag, "SSMW_", "$appName - $message")
    }

    private fun logDebugMessage(message: String) {
        LogFacade.logDebug(logTag, "SSMW_", "$appName - $message")
    }

    /**
     * Uses the shared contextKey tag instead of logTag, so these messages are grouped apart from
     * the window's other log lines.
     */
    override fun logSessionUi(message: String) {
        LogFacade.logDebug(contextKey, "SSMW_", "$appName - $message")
    }

    /**
     * Reposts itself every 1000 ms until the activity is cleared, which onActivityDestroy2 does,
     * and it skips rectangle updates while the window is minimized.
     */
    fun scheduleLayoutCheck() {
        if (activity == null) return
        if (!wasRestored) updateWindowRect()
        uiHandler.postDelayed({ scheduleLayoutCheck() }, 1000)
    }

    private fun onWindowMaximized() {
        logDebugMessage("Window maximized")
    }

    /**
     * The manager call is posted to the UI handler, not run inline.
     */
    private fun onWindowMinimized() {
        logDebugMessage("Window minimized")
        uiHandler.post {
            TwiWindowManager.minimizeWindow(hostId)
        }
    }

    private fun onWindowNormal() {
        logDebugMessage("Window normal")
    }

    private fun onWindowRestored() {
        logDebugMessage("Window restored")
        uiHandler.post {
            TwiWindowManager.activateWindow(hostId)
        }
    }

    /**
     * Example: content at screen (200,100), sized 800x600 at zoom 2, gives the session rectangle
     * (100,50,500,350).
     */
    fun updateWindowRect() {
        val contentView = contentView ?: return
        val contentLocation = intArrayOf(0, 0)
        contentView.getLocationOnScreen(contentLocation)
        val zoomFactor = viewportHandler.viewport.zoomFactor
        val rect = Rect((contentLocation[0] / zoomFactor).toInt(),
            (contentLocation[1] / zoomFactor).toInt(),
            ((contentLocation[0] + contentView.width) / zoomFactor).toInt(),
            ((contentLocation[1] + contentView.height) / zoomFactor).toInt())
        // A zero-width or zero-height rectangle is not sent, so a view that has not been laid out
        // yet does not resize the remote window.
        if (rect.width() != 0 && rect.height() != 0) {
            TwiWindowManager.updateWindowRect(uiHandler, hostId, rect) { updateViewport() }
        }
        if (shouldBringToFront()) bringToFront()
    }

    /**
     * Clearing the activity first ends the scheduleLayoutCheck loop. Only a registered context
     * removes its entry, hides its stored window info and closes the remote window.
     */
    override fun onActivityDestroy2(activity: AppCompatActivity?) {
        logDebugMessage("Close Window $hostId $appName")
        this.activity = null
        if (TwiWindowManager.getContextStore().containsValue(this)) {
            TwiWindowManager.getContextStore().remove(hostId)
            val windowInfo = TwiWindowManager.getWindowStore()[hostId]
            if (windowInfo != null) windowInfo.setVisibility(false)
            TwiWindowManager.closeWindow(hostId)
        }
    }

    /**
     * A stop that follows focus loss is taken as a minimize once, until attachActivity clears
     * wasRestored, and wasPaused is reset either way.
     */
    override fun onActivityStop(activity: AppCompatActivity) {
        super.onActivityStop(activity)

        if (wasPaused && !wasRestored) {
            wasRestored = true
            onWindowMinimized()
        }
        wasPaused = false
    }

    override fun isWindowModeAllowed(): Boolean {
        return false
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        if (isInMultiWindowMode) onWindowNormal() else onWindowMaximized()
    }

    /**
     * Handles a view size report. A full-screen size returns at once, and any other size resizes
     * the soft keyboard and pushes the window rectangle. The first positive size activates the
     * window and brings its activity forward, and the method always reports the event as handled.
     */
    override fun onPointerEvent(viewWidth: Int,
                       viewHeight: Int,
                       touchSizeX: Int,
                       touchSizeY: Int,
                       totalActivePointers: Int,
                       totalPastPointers: Int): Boolean {
        logDebugMessage("on view size changed: $viewWidth, $viewHeight, $touchSizeX, $touchSizeY, $totalActivePointers, $totalPastPointers")
        if (isScreenSize(viewWidth, viewHeight)) return true
        softKeyboard.onSizeChanged2(viewWidth, viewHeight, touchSizeX, touchSizeY, ISoftKeyboard.StateListener.NO_OP_LISTENER)
        updateWindowRect()
        if (firstSizeReported && viewWidth > 0 && viewHeight > 0) {
            firstSizeReported = false
            TwiWindowManager.activateWindow(hostId)
            ReceiverViewUtils.bringActivityToFront(activity)
        }
        logDebugMessage("Window Viewport: " + sessionViewport.viewportInfo)
        logDebugMessage("Canvas Viewport: " + viewportHandler.viewport)
        return true
    }

    /**
     * Viewport changes from the base class are ignored here, and this window's viewport is set
     * only by initialize and the no-argument updateViewport.
     */
    override fun onViewportChanged(viewport: ViewportInfo?) {}
    override fun updateViewport(viewport: ViewportInfo?) {}
    /**
     * Makes keys per window, so "state" with hostId 7 becomes "state7", and a null base becomes
     * "null7".
     */
    override fun translateKey(base: String?): String {
        return base + hostId
    }

    /**
     * Seeds the session viewport from the stored window position at zoom 1, and it leaves the
     * viewport unset when no window information exists for hostId.
     */
    override fun initialize(context: Context?) {
        super.initialize(context)
        val windowInfo = TwiWindowManager.getWindowStore(hostId)
        if (windowInfo == null) {
            logInfoMessage("Missing TWI window information!")
            return
        }
        val rect = windowInfo.positionNRect
        val viewport = ViewportInfo(4, rect.left, rect.top, rect.right, rect.bottom, rect.right, rect.bottom, 0, 0, 0, 0, 1f)
        sessionViewport.viewportInfo = viewport
    }

    /**
     * Registering here is what later lets attachActivity keep the activity and onActivityDestroy2
     * close the window.
     */
    override fun onActivityResumed(activity: AppCompatActivity, configuration: Configuration) {
        super.onActivityResumed(activity, configuration)
        TwiWindowManager.getContextStore().put(hostId, this)
        TwiWindowManager.getActivatingHostIDs().remove(hostId)
        detectPopup()
    }

    /**
     * Clearing wasPaused means a stop that follows is not taken as a minimize.
     */
    override fun reapplyDexSystemKeys() {
        super.reapplyDexSystemKeys()
        wasPaused = false
    }

    /**
     * On focus gain, activation is posted while the rectangle, dialog activity, device controller
     * and popup are updated at once, and TwiWindowManager then reconciles missing and redundant
     * windows.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            uiHandler.post {
                TwiWindowManager.activateWindow(hostId)
            }
            updateWindowRect()
            SessionUiController.getInstance().session.windowManager.dialogManager.setActivity(activity)
            if (mobileDeviceController != null) {
                viewportHandler.setDeviceController(mobileDeviceController)
            }
            detectPopup()
            TwiWindowManager.checkAndOpenMissingWindow()
            TwiWindowManager.checkAndCloseRedundantWindow()
            return
        }
        // Only focus loss reaches this line, and it arms the minimize check in onActivityStop.
        wasPaused = true
    }

    /**
     * Renderer listeners are not stored for this window.
     */
    override fun putListener(renderers: Map<*, *>, label: String?, renderer: MobileSessionCanvas.SessionRenderer?) {}

    /**
     * Rebuilds the session viewport from the manager's rectangle for this host, taking display
     * size, session size and zoom from the canvas viewport, and it does nothing while that
     * rectangle has no positive width.
     */
    fun updateViewport() {
        if (sessionViewport == null) return
        val rect = TwiWindowManager.getWindowRect(hostId)
        if (rect.width() <= 0) return
        val displaySize = viewportHandler.viewport.displayViewSize
        val sessionSize = viewportHandler.viewport.sessionSize
        val viewport = ViewportInfo(4,
            rect.left,
            rect.top,
            rect.right,
            rect.bottom,
            displaySize.x,
            displaySize.y,
            0,
            0,
            sessionSize.width(),
            sessionSize.height(),
            viewportHandler.viewport.zoomFactor)
        sessionViewport.viewportInfo = viewport
    }

    /**
     * No view is created here: the existing connection of the controller's window context is
     * returned, or null when the controller, session or context is missing.
     */
    override fun createSessionView(activity: Activity?,
                            intent: Intent?,
                            sessionUiController: SessionUiController?): SessionConnection? {
        val contextInstance = sessionUiController?.session?.windowContextInstance
        return contextInstance?.connection
    }

    override fun createInputHandler(base: InputEventListener?,
                                     sessionUiController: SessionUiController?): InputEventListener.ForwardingInputListener {
        // Shifts pointer coordinates by the window's viewport offset before forwarding
        val viewportOffset: InputEventListener = object : InputEventListener.ForwardingInputListener(base) {

            // Offsets are recomputed for every event, so they follow viewport changes; a press at
            // x 10 with an offset of 150 is sent at x 160.
            override fun mouseDown2(timeStamp: Long, button: Int, x: Float, y: Float, flags: Int): Boolean {
                return super.mouseDown2(timeStamp, button, x + computeViewportOffsetX(), y + computeViewportOffsetY(), flags)
            }

            override fun mouseUp2(timeStamp: Long, button: Int, x: Float, y: Float, flags: Int): Boolean {
                return super.mouseUp2(timeStamp, button, x + computeViewportOffsetX(), y + computeViewportOffsetY(), flags)
            }

            override fun mouseMove(timeStamp: Long, x: Float, y: Float): Boolean {
                return super.mouseMove(timeStamp, x + computeViewportOffsetX(), y + computeViewportOffsetY())
            }

            override fun mouseWheel(timeStamp: Long, x: Float, y: Float, delta: Float) {
                super.mouseWheel(timeStamp, x + computeViewportOffsetX(), y + computeViewportOffsetY(), delta)
            }
        }
        // The offsetting listener becomes the base of the handler built by the superclass, so
        // coordinates are shifted before they reach base.
        return super.createInputHandler(viewportOffset, sessionUiController)
    }
}
