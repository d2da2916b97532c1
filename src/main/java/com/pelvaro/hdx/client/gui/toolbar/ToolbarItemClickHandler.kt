/*
 * Turns events from the shared ToolbarEvents subject into actions on the session activity.
 * subscribe() registers one observer, whose onSubscribe stores the Disposable that dispose() later
 * cancels and clears. Each event needs a live session window context, and that context's status
 * value is handed to help and devices as the session id. The idle timestamp is refreshed before
 * the handler dispatches on the event id.
 */
package com.pelvaro.hdx.client.gui.toolbar

import android.content.Intent
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.common.uihdx.util.ReflectUtils
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.gui.toolbar.ToolbarEvents.ToolbarEvent
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiUtil
import com.pelvaro.hdx.client.gui.toolbar.help.HelpToolBottomSheetFragment
import com.pelvaro.hdx.client.util.ActivityForResultInterface
import com.pelvaro.hdx.client.util.CameraUtil
import com.pelvaro.util.LogFacade
import io.reactivex.disposables.Disposable as Subscription
import session.GuiSessionGate
import app.nordevia.BriroTia
import io.reactivex.Observer
import app.resources.ResourceIds

class ToolbarItemClickHandler(val activity: ReceiverViewActivity) {

    /**
     * Errors and completion are only logged; after either of them the subject delivers no further
     * events to this observer.
     */
    private val eventObserver: Observer<in ToolbarEvent> = object: Observer<ToolbarEvent> {
        override fun onSubscribe(d: Subscription) {
            setDisposable(d)
        }

        override fun onNext(toolbarEvent: ToolbarEvent) {
            handleToolbarEvent(toolbarEvent)
        }

        override fun onError(e: Throwable) {
            LogFacade.logger.info("ReceiverViewActivity", "Toolbar observer onError ${e.message}")
        }

        override fun onComplete() {
            LogFacade.logger.info("ReceiverViewActivity", "Toolbar observer onComplete")
        }
    }

    /**
     * When there is no session or window context, this logs the event id's string and returns. Ids
     * without a branch in the when are ignored.
     */
    private fun handleToolbarEvent(event: ToolbarEvent) {
        val session = SessionUiController.getInstance().session
        val sessionSettings = session?.getWindowContextInstance()
        if (sessionSettings == null) {
            LogFacade.logger.warn("ToolbarItemClickHandler", "Cannot proceed with session info for toolbar event ${activity.getString(event.id)} since engine or sessionInfo is null");
            return
        }

        val sessionID = sessionSettings.getStatus()
        // The timestamp is set before dispatch, so even ids with no matching branch count as
        // activity.
        GuiSessionGate.updateTimestamp(System.currentTimeMillis())

        when (event.id) {
            ResourceIds.help -> openHelp(sessionID)
            ResourceIds.settings -> openMainSettings()
            ResourceIds.appSwitcher -> ToolbarUtil.launchAppSwitcher(activity)
            ResourceIds.briroTia -> BriroTia.getBriroTiaInstance().onToolbarClick(activity)
            ResourceIds.qrCodeScan -> ToolbarUtil.startQrCodeScan(activity)
            ResourceIds.devices -> openDevices(sessionID)
            ResourceIds.ctrlAltDel -> ToolbarUtil.sendCtrlAltDel(activity)
            ResourceIds.display -> openDisplaySettings()
            // These three ids share one action that reapplies the session UI's scroll mode.
            ResourceIds.sessionUiPrimary, ResourceIds.sessionUiSecondary, ResourceIds.sessionUiTertiary -> SessionUiController.getInstance().sessionUi.applyScrollMode(activity.applicationContext)
            ResourceIds.cameraFront -> {
                // The id is saved before the host switches cameras, and the event is tracked
                // afterwards.
                switchCamera("1")
                ToolbarUtil.trackEvent("Camera.Front")
            }
            ResourceIds.cameraRear -> {
                switchCamera("0")
                ToolbarUtil.trackEvent("Camera.Rear")
            }
            ResourceIds.cameraExternal -> {
                switchCamera("2")
                ToolbarUtil.trackEvent("Camera.External")
            }
        }
    }

    private var disposable: Subscription? = null

    /**
     * Stores the camera id first, then asks the UI host to switch to it, passing true.
     */
    fun switchCamera(cameraId: String) {
        CameraUtil.saveCameraId(activity.applicationContext, cameraId)
        SessionUiController.getInstance().uiHost.setCameraMode(cameraId, true)
    }

    /**
     * Resets connection strength for the activity, reports it, then clears the CSI flag, in that
     * order.
     */
    fun openMainSettings() {
        ToolbarUtil.resetConnectionStrength(activity)
        ToolbarUtil.trackConnectionStrength()
        CsiUtil.setCsiEnabledFlag(false)
    }

    fun openDevices(sessionID: Int) {
        // The status value from handleToolbarEvent becomes a string key. When no USB monitor
        // client exists for it, nothing launches, but Devices is still tracked.
        val usbMonitorClient = CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(sessionID.toString())
        usbMonitorClient?.launchUSBActivity(activity)
        ToolbarUtil.trackEvent("Devices")
    }

    fun openDisplaySettings() {
        // The preferences activity class is looked up by name at run time. The two extras make it
        // open straight on display settings as launched from a session, and request code 10000
        // tags the result.
        val intent = Intent(activity.applicationContext, ReflectUtils.findClassOrNull("com.pelvaro.client.Receiver.ui.activities.PreferencesActivity"))
        intent.putExtra("launchedFromSessionKey", true)
        intent.putExtra("launchDisplaySettings", true)
        ActivityForResultInterface.launchForResult(intent, 10000, SessionUiController.getInstance().session.getWindowContextInstance())
        ToolbarUtil.trackEvent("Display")
    }

    fun openHelp(sessionID: Int) {
        // On tablets no sheet is shown, though Help is still tracked. Otherwise a fragment already
        // registered under the tag is shown again; if none exists, a new one is created for this
        // session id.
        if (!PlatformUtils.isTablet(SessionManager.getInstance().context)) {
            val bottomSheetTag = "HelpToolBottomSheetFragment";
            (activity.supportFragmentManager.findFragmentByTag(bottomSheetTag) as HelpToolBottomSheetFragment?)
                    ?.show(activity.supportFragmentManager, bottomSheetTag)
                    ?: HelpToolBottomSheetFragment.newInstance(sessionID).show(activity.supportFragmentManager, bottomSheetTag)
        }

        ToolbarUtil.trackEvent("Help")
    }

    fun subscribe() {
        ToolbarEvents.getInstance().getSubject().subscribe(eventObserver)
    }

    /**
     * The observer's onSubscribe calls this, so the stored handle always belongs to the latest
     * subscription.
     */
    fun setDisposable(d: Subscription) {
        disposable = d
    }

    /**
     * The reference is cleared after disposing, so a second call does nothing until subscribe runs
     * again.
     */
    fun dispose() {
        disposable?.dispose()
        disposable = null
    }
}
