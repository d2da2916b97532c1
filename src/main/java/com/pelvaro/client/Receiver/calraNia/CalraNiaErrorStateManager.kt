/*
 * Holds the process-wide error title and message for the session-launch UI, and turns launch
 * results into error displays, analytics events and dismiss signals. A failure bundle either
 * copies a title and message out of the bundle (status "internalError") or passes the numeric
 * error code to CommonErrorSdkManager, and then asks the shared component to show the error. A
 * success emits a dismiss event that is replayed to late subscribers until resetDismiss clears it.
 * Both paths end by sending the outcome and the stored trigger id to the JavaScriptService, but
 * only when the app name is "WorkspaceApp" and a service has been set through
 * updateJavaScriptService.
 */
package com.pelvaro.client.Receiver.calraNia

import app.analytics.AnalyticsTracker
import android.os.Bundle
import com.pelvaro.client.Receiver.calraNia.CommonErrorSDK.CommonErrorSdkManager
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService
import com.pelvaro.util.LogFacade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import resources.ResourceIds

object CalraNiaErrorStateManager {

    val defaultErrorTitle: String by lazy {
        CitrixApplication.getInstance().context.getString(ResourceIds.defaultErrorTitle)
    }
    val defaultErrorMessage: String by lazy {
        CitrixApplication.getInstance().context.getString(ResourceIds.defaultErrorMessage)
    }

    /**
     * Initialising from the lazy defaults loads both string resources as soon as the object is
     * first touched, so the application instance must exist by then.
     */
    var errorTitle = defaultErrorTitle
        private set
    var errorMessage = defaultErrorMessage
        private set
    
    // Shared flow for dismiss events - with replay=1 to ensure events are not missed
    private val _dismissEvents = MutableSharedFlow<Unit>(replay = 1)
    val dismissEventsState = _dismissEvents.asSharedFlow()

    // Application-level coroutine scope that persists independent of any ViewModel
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    var requestId: String = ""
        private set
    private var triggerId: String= ""

    private var javaScriptService: JavaScriptService? = null

    fun updateRequestId(id: String) {
        requestId = id
    }

    @JvmStatic
    fun updateTriggerId(id: String) {
        triggerId = id
    }

    fun updateJavaScriptService(service: JavaScriptService) {
        javaScriptService = service
    }

    // Resets the dismiss trigger
    fun resetDismiss() {
        LogFacade.logger.logError("CalraNiaErrorStateManager", "resetDismissTrigger")
        // Drops the replayed event, so collectors that subscribe afterwards no longer receive the
        // dismiss from an earlier launch.
        _dismissEvents.resetReplayCache()
    }

    @JvmStatic
    fun setErrorMessages(
        title: String = defaultErrorTitle,
        message: String = defaultErrorMessage
    ) {
        errorTitle = title
        errorMessage = message
        SharedComponentHolder.component?.showError(null)
    }

    @JvmStatic
    fun showErrorForType(type: String) {
        CommonErrorSdkManager.getInstance().reportStoreFrontError(type)
        SharedComponentHolder.component?.showError(null)
    }

    fun updateUIWithFailureStatus(bundle: Bundle) {
        LogFacade.logger.logError("CalraNiaErrorStateManager", "CalraNiaUtil updateUIWithFailureStatus: $bundle")
        AnalyticsTracker.getInstance().trackEvent(
            "Inspect_Connection",
            "Session Launch Failed"
        )
        val sessionLaunchStatusMessage =
            bundle.getString("sessionLaunchStatusFailure")
        val sessionLaunchErrorCodeType =
            bundle.getString("sessionLaunchErrorCodeType")
        val sessionLaunchErrorCode =
            bundle.getInt("sessionLaunchErrorCode")

        // A missing status fails this check, because equals on a null receiver returns false here,
        // so it takes the error-code path, where getInt gives 0 for an absent code.
        if (sessionLaunchStatusMessage.equals("internalError", ignoreCase = true)) {
            // Absent title or message keys fall back to the defaults.
            errorTitle = bundle.getString("errorTitle") ?: defaultErrorTitle
            errorMessage = bundle.getString("errorMessage") ?: defaultErrorMessage
            SharedComponentHolder.component?.showError(null)
            AnalyticsTracker.getInstance().trackEvent(
                "Inspect_Connection",
                "Internal Error"
            )

        } else {
            CommonErrorSdkManager.getInstance().reportCgpError(sessionLaunchErrorCode)
            SharedComponentHolder.component?.showError(null)
        }

        updateWorkspaceUi(false)
    }

    fun updateUIWithSuccessStatus(bundle: Bundle) {
        AnalyticsTracker.getInstance().trackEvent(
            "Inspect_Connection",
            "Session Launch Success"
        )
        // Launched on the object's own Main scope rather than the caller's, so the emit is not
        // tied to any ViewModel's lifetime.
        coroutineScope.launch {
            LogFacade.logger.logError("CalraNiaErrorStateManager", "observeDismissEvent sending dismiss event")
            _dismissEvents.emit(Unit)
        }
        updateWorkspaceUi(true)
    }

    fun updateWorkspaceUi(isLaunchSuccess: Boolean) {
        if (CalraNiaHelper.getAppName() == "WorkspaceApp") {
            javaScriptService?.sendLaunchResourceResult(triggerId, isLaunchSuccess)
        } else {
            LogFacade.logger.logError("CalraNiaErrorStateManager", "Launch source is not Workspace App, not updating WSUI")
        }
    }

}
