package com.pelvaro.hdx.client.gui.application

import android.app.Activity
import com.pelvaro.hdx.client.SessionExitHandler
import com.pelvaro.hdx.client.gui.CGPReconnectNotifier
import com.pelvaro.hdx.client.gui.ReconnectStatusEvent
import com.pelvaro.hdx.client.session.IcaSessionManager

/**
 * Handles UI reconnection events for session reconnection.
 *
 * This object listens to [CGPReconnectNotifier] events and invokes
 * [ReconnectionCoordinator] for updating the dialog state.
 *
 * It does not retry connections itself.
 */
internal object SRRetryHandler {

    /**
     * Handles a [ReconnectStatusEvent] and routes it to the coordinator logic.
     *
     * @param event The reconnect event.
     * @param acrEnabled Whether ACR is enabled for this session.
     * @param sessionManager The active [IcaSessionManager], or null.
     * @param activity The current activity.
     */
    fun handleSRRetryFlow(
        event: ReconnectStatusEvent,
        acrEnabled: Boolean,
        sessionManager: IcaSessionManager?,
        activity: Activity
    ) {
        when (event.status) {
            CGPReconnectNotifier.Status.SUCCEEDED -> {
                ReconnectionCoordinator.onSrResult(true)
            }

            CGPReconnectNotifier.Status.FAILED -> {
                ReconnectionCoordinator.onSrResult(false)
            }

            CGPReconnectNotifier.Status.UPDATE -> {
                // ACR time is counted only when ACR is enabled and a reconnector exists; otherwise
                // 0 puts the coordinator in SR-only mode.
                val acrTimeout = if (acrEnabled && sessionManager?.autoReconnectorInstance != null) {
                    // getAcrTimeout is in seconds, e.g. 60 becomes 60000 ms.
                    sessionManager.autoReconnectorInstance.getAcrTimeout() * 1000L
                } else {
                    0L
                }
                // startReconnection must run first; on repeated UPDATE events it is ignored once a
                // phase is active, while beginSrRetry still restarts SR after an SR failure.
                ReconnectionCoordinator.startReconnection(activity, event.timeoutMs.toLong(), acrTimeout, event.throwable)
                ReconnectionCoordinator.beginSrRetry(event.throwable) {
                    // The SR retry action exits the app with code 0 rather than reconnecting.
                    SessionExitHandler.exitApp(0, activity)
                }
            }
            else -> {}
        }
    }
}
