/*
 * Gathers toolbar helpers as companion-object functions that share static state: network
 * monitoring, connection-strength updates, new-toolbar gating, notch images and position, and
 * analytics. registerNetworkCallback installs a ToolbarNetworkCallback whose onAvailable, onLost
 * and onCapabilitiesChanged feed onNetworkSwitched, onNetworkLost and updateWifiSignal. The first
 * two keep a running network count and report through updateConnectionStrength, which posts a
 * connection-strength event. The connectivity manager and callback are lateinit, so
 * getConnectivityManager, getNetworkType and stopNetworkMonitoring throw
 * UninitializedPropertyAccessException until registerNetworkCallback has run. Registering also
 * replaces the primary action, so a later runPrimaryAction unregisters the callback.
 */
package com.pelvaro.hdx.client.gui.toolbar

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageButton
import app.analytics.AnalyticsTracker
import app.keyboard.toolbar.ModifierKeys
import app.resources.DrawableIds2
import app.resources.ResourceIds
import com.google.zxing.integration.android.IntentIntegrator
import preferences.BitmapInfo
import com.pelvaro.client.module.vd.twi.client.TwiClientUIHelper
import com.pelvaro.client.module.vd.twi.client.appswitcher.AppSwitcherUtil
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.common.uihdx.util.PlatformUtils
import com.pelvaro.csilibrary.CSIScore
import com.pelvaro.hdx.client.gui.ReceiverViewActivity
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.gui.toolbar.csi.CsiLayoutDisplayHelper
import com.pelvaro.hdx.client.gui.toolbar.csi.api.SessionConnectionStrength
import com.pelvaro.hdx.client.gui.toolbar.csi.events.ConnectionStrengthEventBus
import com.pelvaro.hdx.client.gui.toolbar.draggableView.DraggableWrapper
import com.pelvaro.hdx.client.icaprofile.ICAProfile
import com.pelvaro.hdx.client.icaprofile.Profile
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.hdx.client.util.TapAnalytics
import com.pelvaro.hdx.client.util.TapEventName
import com.pelvaro.util.LogFacade
import audio.FeatureFlags

class ToolbarUtil {
    /**
     * Connectivity callbacks registered without a handler arrive on the connectivity service's own
     * thread, not the main thread, and each one is forwarded to the companion functions below.
     */
    class ToolbarNetworkCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            LogFacade.logger.logError("ToolbarUtil", "Network available")
            onNetworkSwitched(network)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            LogFacade.logger.logError("ToolbarUtil", "Network lost")
            onNetworkLost()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            // Every capability change refreshes the stored Wi-Fi signal; for networks whose
            // transport info is not WifiInfo, such as cellular, this clears it.
            ToolbarUtil.updateWifiSignal(networkCapabilities)
        }
    }

    companion object {
        /**
         * Starts true, so the first onAvailable after start is counted but posts no reconnect
         * event; once cleared it stays false for the life of the process.
         */
        private var ignoreNetworkChange = true
        /**
         * registerNetworkCallback replaces this with a runnable that stops monitoring;
         * runPrimaryAction runs whichever runnable is current.
         */
        private var primaryAction: Runnable = Runnable { ToolbarUtil.doPrimaryAction() }
        private var secondaryAction: Runnable = Runnable { ToolbarUtil.doSecondaryAction() }
        private lateinit var mNetworkCallback: ConnectivityManager.NetworkCallback
        private lateinit var mConnectivityManager: ConnectivityManager
        /**
         * Net count of onAvailable minus onLost calls; onNetworkLost reports a disconnect only
         * when it falls to zero or below.
         */
        private var networkChangeCount = 0
        private lateinit var mNetworkRequest: NetworkRequest
        private var sessionConnected  = false

        fun setSessionConnected(sessionConnected : Boolean) {
            Companion.sessionConnected = sessionConnected
        }

        fun isSessionConnected() : Boolean {
            return sessionConnected
        }

        fun getPrimaryAction(): Runnable {
            return primaryAction
        }

        fun setPrimaryAction(primaryAction: Runnable) {
            Companion.primaryAction = primaryAction
        }

        fun resetConnectionStrength(activity: Activity) {
            ConnectionStrengthEventBus.instance
                .setBooleanValue(ResourceIds.connectionStrength, false)
            // The flag is cleared first, then CsiLayoutDisplayHelper chooses between the CSI
            // layout and a toast.
            CsiLayoutDisplayHelper.showCsiOrToast(activity)
        }

        fun attachToSessionView(parentLayout : RelativeLayout) {
            // Does nothing when the session has no view.
            SessionUiController.getInstance().session.sessionView?.attach(parentLayout)
        }

        fun startQrCodeScan(activity: ReceiverViewActivity) {
            LogFacade.logger.logDebug("ReceiverViewActivity", "start to scan qr code.")
            val qrCodeScanner = IntentIntegrator(activity)
            // The scan result comes back to the activity's onActivityResult under this request
            // code.
            qrCodeScanner.setRequestCode(6001)
            qrCodeScanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            // Uses the rear camera, locks the orientation, keeps the barcode image and turns the
            // beep off.
            qrCodeScanner.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK)
            qrCodeScanner.setBeepEnabled(false)
            qrCodeScanner.setOrientationLocked(true)
            qrCodeScanner.setBarcodeImageEnabled(true)
            qrCodeScanner.initiateScan()
            trackEvent("QrCode")
        }

        fun runPrimaryAction() {
            getPrimaryAction().run()
        }

        private fun doPrimaryAction() {

        }

        private fun doSecondaryAction() {

        }

        fun launchAppSwitcher(activity: ReceiverViewActivity) {
            LogFacade.logger.logError(
                "AppSwitcherFeature Performance",
                "Launch AppSwitcher MaskLayer at: " + AppSwitcherUtil.currentTime
            )
            TwiClientUIHelper.loadAppSwitcherMaskLayer(activity)
            TapAnalytics.sendToolbarButtonClick("HDX_Session_Switch")
            trackEvent("AppSwitch")
        }

        fun sendCtrlAltDel(activity: ReceiverViewActivity) {
            // Hands the key tap to ModifierKeys through the session's HID dispatcher, then sends
            // two analytics events for the same click.
            ModifierKeys.ModifierKey.tapCtrlAlt(activity.sessionUi.hidDispatcher)
            TapAnalytics.sendToolbarButtonClick("HDX_Session_CtrlAltDel")
            trackEvent("CtrlAltDel")
        }

        fun setNetworkChangeCount(count : Int) {
            this.networkChangeCount = count
        }

        fun getNetworkChangeCount() : Int {
            return networkChangeCount
        }

        fun getConnectivityManager() : ConnectivityManager {
            return mConnectivityManager
        }

        fun setConnectivityManager(n : ConnectivityManager) {
            this.mConnectivityManager = n
        }

        fun getNetworkCallback() : ConnectivityManager.NetworkCallback {
            return mNetworkCallback
        }

        fun setNetworkCallback(n : ConnectivityManager.NetworkCallback) {
            this.mNetworkCallback = n
        }

        /**
         * Checks run in order, so a network that reports both Wi-Fi and cellular is labelled WiFi.
         * A network with no capabilities, such as one the manager no longer knows, or one with
         * another transport gives Unknown.
         */
        fun getNetworkType(network: Network): String {
            val capabilities = getConnectivityManager().getNetworkCapabilities(network)
            return when {
                capabilities == null -> "Unknown"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                else -> "Unknown"
            }
        }

        /**
         * Stores the Wi-Fi RSSI in SessionInfo2.monitorIndex. Transport info that is not WifiInfo
         * yields null and clears the value, and a reading of -127 clears it the same way; the log
         * text calls that case no Wi-Fi connected.
         */
        fun updateWifiSignal(networkCapabilities: NetworkCapabilities) {
            val wifiInfo =
                networkCapabilities.getTransportInfo() as? WifiInfo
            val signalStrength = wifiInfo?.getRssi();
            if (signalStrength != null && signalStrength != -127) {
                SessionInfo2.getInstance().monitorIndex = wifiInfo!!.getRssi()
            } else {
                LogFacade.logger.logDebug(
                    "ToolbarUtil",
                    "Current Wifi signal strength is " + -127 + ", no WiFi connected."
                )
                SessionInfo2.getInstance().monitorIndex = null
            }
        }

        /**
         * The count is raised before the first-call check. Example: the first onAvailable gives
         * count 1 and returns early, a second onAvailable gives count 2 and posts a reconnect, one
         * onLost drops it to 1 with no event, and a second onLost drops it to 0 and posts a
         * disconnect.
         */
        fun onNetworkSwitched(network: Network) {
            val networkType = getNetworkType(network)
            setNetworkChangeCount(getNetworkChangeCount() + 1)
            if(ignoreNetworkChange) {
                ignoreNetworkChange = false
                return
            }
            LogFacade.logger.logError("ToolbarUtil", "Network switched to: $networkType")
            // The session id passed on is SessionInfo2's width value as text, the same value
            // onNetworkLost uses.
            val sessionId = SessionInfo2.getInstance().width.toString()
            updateConnectionStrength(false, sessionId)
        }

        /**
         * On disconnect the score is forced to 0 before the disconnect is reported; otherwise the
         * reconnect is reported and the score recomputed. In both branches a single
         * CONNECTION_STRENGTH event is posted only after the score has changed.
         */
        fun updateConnectionStrength(disconnected: Boolean, sessionId: String) {
            if (disconnected) {
                SessionConnectionStrength.csiScore = 0
                SessionConnectionStrength.onDisconnected(sessionId)
            } else {
                SessionConnectionStrength.onReconnected(sessionId)
                SessionConnectionStrength.updateCSIScore(sessionId)
            }
            ConnectionStrengthEventBus.instance.postEvent(
                ConnectionStrengthEventBus.ConnectionStrengthEvent(
                    ResourceIds.connectionStrength,
                    ConnectionStrengthEventBus.EventType.CONNECTION_STRENGTH
                )
            )
        }


        fun onNetworkLost() {
            setNetworkChangeCount(getNetworkChangeCount() - 1)
            // Because the test is <= 0, a loss without a matching available, which takes the count
            // negative, still reports a disconnect.
            if (getNetworkChangeCount() <= 0) {
                val sessionId = SessionInfo2.getInstance().width.toString()
                updateConnectionStrength(true, sessionId )
            }
        }

        fun isTabletMode(): Boolean {
            return PlatformUtils.isTablet(SessionManager.getInstance().getContext())
        }
        @JvmStatic
        fun isNewToolbarEnabled(): Boolean {
            // The feature flag's name is read from a string resource through the session manager's
            // context.
            val featureEnabled: Boolean = FeatureFlags.getInstance().IsFeatureEnabled(
                SessionManager.getInstance()
                    .context.getString(ResourceIds.newToolbarFeatureFlag), true
            )
            return isNewToolbarAllowed(featureEnabled)
        }

        /**
         * The new toolbar saves the camera the user picks itself, so the webcam must not overwrite it.
         */
        fun shouldSkipCameraIdSave(): Boolean = isNewToolbarEnabled()

        /**
         * Gives true only when the feature flag is true, a profile exists and the profile's
         * enableNewToolbar value is true. A null profile gives false even when the other two
         * values are true, and that case is not logged. The log fires whenever the flag or the
         * profile value is false.
         */
        fun isNewToolbarAllowed(newToolbarFeatureFlag: Boolean): Boolean {
            val profile: Profile? = SessionUiController.getInstance()?.session?.profile

            val isNewToolbarAllowed: Boolean = Profile.ProfileValues.getBoolean2(profile, ICAProfile.enableNewToolbarKey, true)
            val newToolbarAllowed =
                newToolbarFeatureFlag && profile != null && isNewToolbarAllowed

            if (!newToolbarFeatureFlag || !isNewToolbarAllowed) {
                LogFacade.logger.logError(
                    "Toolbar",
                    "New Toolbar Disabled !!!. New Toolbar FF value: "
                            + newToolbarFeatureFlag
                            + ", New Toolbar GACS value: "
                            + isNewToolbarAllowed
                )
            }
            return newToolbarAllowed
        }

        /**
         * True on any tablet; on phones only while the configuration reports landscape, so square
         * or undefined orientation counts as not landscape.
         */
        fun isLandscapeOrTablet() : Boolean {
            val activity = SessionManager.getInstance().context
            val isTablet = PlatformUtils.isTablet(SessionManager.getInstance().context)
            //landscape
            val landscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            return isTablet || landscape
        }

        fun registerNetworkCallback() {
            // A default request sets no transport restriction, so Wi-Fi, cellular and Ethernet
            // networks can all reach the callback.
            mNetworkRequest = NetworkRequest.Builder()
                .build()
                
            val networkCallback = ToolbarNetworkCallback()
            setNetworkCallback(networkCallback)                
            val connectivityManager = SessionManager.getInstance().context.getSystemService(
                Context.CONNECTIVITY_SERVICE
            ) as ConnectivityManager
            setConnectivityManager(connectivityManager)  
            // Each call stores a new callback and manager in the shared fields, replacing the
            // earlier ones.
            getConnectivityManager().registerNetworkCallback(mNetworkRequest, getNetworkCallback())
                
            // From here on, runPrimaryAction unregisters this callback instead of running the
            // default action.
            setPrimaryAction(Runnable { stopNetworkMonitoring() })
        }

        private fun stopNetworkMonitoring() {
            getConnectivityManager().unregisterNetworkCallback(getNetworkCallback())
        }

        fun updateNotchImages(toolbarNotchLandscape: AppCompatImageButton, toolbarNotchPortrait: AppCompatImageButton, visible: Boolean) {
            // Posting to the main looper lets callers such as bus observers run on any thread,
            // because the image change has to happen on the UI thread.
            Handler(Looper.getMainLooper()).post {
                applyNotchImages(visible, toolbarNotchLandscape, toolbarNotchPortrait)
            }
        }

        private fun applyNotchImages(visible: Boolean, toolbarNotchLandscape: AppCompatImageButton, toolbarNotchPortrait: AppCompatImageButton) {
            if (visible) {
                toolbarNotchLandscape.setImageResource(DrawableIds2.notchLandscapeOn)
                toolbarNotchPortrait.setImageResource(DrawableIds2.notchPortraitOn)
            } else {
                toolbarNotchLandscape.setImageResource(DrawableIds2.notchLandscapeOff)
                toolbarNotchPortrait.setImageResource(DrawableIds2.notchPortraitOff)
            }
        }

        /**
         * The preferences are read inside view.post, which runs on the UI thread after pending
         * layout, so the parent and view widths have been measured.
         */
        fun applyDraggableLayout(view: AppCompatImageButton, mode: DraggableWrapper.Mode) {
            val allPrefs = BitmapInfo()
            view.post {
                applyDraggablePosition(allPrefs, view, mode)
            }
        }

        /**
         * In HORIZONTAL mode a tablet places the notch at percent() of the parent width, clamped
         * so the notch stays inside it. With parent 1000 and notch 80, percent 30 gives x 300 and
         * percent 95 gives min(950, 920) = 920. Phones use x() directly, and an x() of 0 keeps the
         * current x. Without a View parent the width counts as 0.
         */
        private fun applyDraggablePosition(allPrefs: BitmapInfo, view: AppCompatImageButton, mode: DraggableWrapper.Mode) {
            val prefX = allPrefs.x()
            val prefY = allPrefs.y()
            val prefX2 = allPrefs.percent()
            val parent = view.parent as? View
            val containerWidth = parent?.width ?: 0
            val notchWidth = view.width

            if (mode == DraggableWrapper.Mode.HORIZONTAL) {
                val newX = if (isTabletMode()) {
                    minOf(containerWidth * prefX2 / 100f, containerWidth - notchWidth.toFloat())
                } else {
                    if (prefX != 0) prefX.toFloat() else view.x
                }
                view.x = newX
                view.y = 0f
            } else {
                // In other modes a mirrored preference pins the view to x 0 and flips it with
                // scaleX -1; otherwise x is kept and the scale reset to 1. A y() of 0 leaves y
                // unchanged.
                view.x = if (allPrefs.isMirrored()) 0f else view.x
                view.scaleX = if (allPrefs.isMirrored()) -1f else 1f
                if (prefY != 0) {
                    view.y = prefY.toFloat()
                }
            }
        }

        // Tap Analytics

        fun trackEvent(unifiedEventName: String) {
            TapAnalytics.sendEventWithValue(
                TapEventName.FEATURE_APPEXP_SESSION_TOOLBAR,
                "buttonClick",
                unifiedEventName
            )
        }

        /**
         * Maps the current score to a label by comparing it with each CSIScore's score; any value
         * that matches none of them is sent as Unknown.
         */
        fun trackConnectionStrength() {
            val csiScore = SessionConnectionStrength.csiScore
            when (csiScore) {
                CSIScore.DISCONNECTED.score -> trackEvent("ConnectionStrength.Disconnected")
                CSIScore.POOR.score -> trackEvent("ConnectionStrength.Poor")
                CSIScore.FAIR.score -> trackEvent("ConnectionStrength.Fair")
                CSIScore.GOOD.score -> trackEvent("ConnectionStrength.Good")
                CSIScore.EXCELLENT.score -> trackEvent("ConnectionStrength.Excellent")
                else -> trackEvent("ConnectionStrength.Unknown")
            }
        }

        fun trackToolbarItemClick(toolbarItemName: String) {
            AnalyticsTracker.getInstance().trackEvent("Toolbar_Item_Click", toolbarItemName)
        }

        fun trackColumnTypeChange() {
            // Reads the column type that is stored at the moment of the call, so the report shows
            // whatever was saved before this point.
            val allPrefs = BitmapInfo()
            AnalyticsTracker.getInstance().trackEvent(
                "Toolbar_Column_Type_Change",
                if (allPrefs.isSingleColumn()) "Toolbar_Column_Type_Single" else "Toolbar_Column_Type_Double"
            )
        }

        fun trackToolbarType(toolbarType: String) {
            AnalyticsTracker.getInstance().trackEvent("Toolbar_Type", toolbarType)
        }
    }

}
