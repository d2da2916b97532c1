/*
 * Tracks one auto-reconnect window for an activity. The first handleError call starts the flow: it
 * notifies ReconnectionCoordinator, records startTime and the reconnector's timeout, schedules an
 * expiry callback on a main-looper Handler, and requests a reconnect. Later calls either request
 * again or stop once the timeout has elapsed. stopReconnect removes pending callbacks, unregisters
 * and cancels the current reconnector, and reports the result to the coordinator.
 */
package com.pelvaro.hdx.client.gui.application

import app.analytics.AnalyticsTracker
import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.pelvaro.client.module.td.AutoReconnector
import com.pelvaro.hdx.client.SessionExitHandler
import java.lang.ref.WeakReference

class ReconnectACRManager(
    activity: Activity,
    reconnector: AutoReconnector? = null
) {

    var startTime: Long = 0L
        private set

    private var reconnector: AutoReconnector?
    private var isActive: Boolean = false

    /**
     * Held weakly; once the activity is collected, startReconnectFlow does nothing and
     * stopReconnect skips unregistering.
     */
    private val activityRef: WeakReference<Activity> = WeakReference(activity)
    private var lastError: Throwable? = null

    private val handler = Handler(Looper.getMainLooper())
    private var reconnectRunnable: Runnable? = null
    private var checkExpiryRunnable: Runnable? = null

    /**
     * In seconds; replaced with the reconnector's timeout each time a flow starts.
     */
    private var acrTimeoutSeconds = 120 // default

    init {
        this.reconnector = reconnector
    }

    private fun getTimeoutFromReconnector(reconnector: AutoReconnector): Int {
        return reconnector.acrTimeout
    }

    @Synchronized
    private fun attemptReconnectRequest(newReconnector: AutoReconnector) {
        reconnector = newReconnector
        newReconnector.requestReconnect()
    }

    /**
     * Fires after acrTimeoutSeconds, e.g. 120 s → 120000 ms, reporting failure to the coordinator;
     * it does not call stopReconnect, so isActive stays true.
     */
    private fun scheduleExpiryCheck() {
        val runnable = Runnable {
            ReconnectionCoordinator.onAcrResult(false)
        }
        checkExpiryRunnable = runnable
        handler.postDelayed(runnable, acrTimeoutSeconds * 1000L)
    }

    private fun logEvent(eventName: String) {
        val timeStamp = System.currentTimeMillis().toString()
        val params = mapOf(
            "current_time" to timeStamp
        )
        AnalyticsTracker.getInstance().trackEvent(eventName, params)
    }

    @Synchronized
    fun stopReconnect(result: Boolean = false) {
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        checkExpiryRunnable?.let { handler.removeCallbacks(it) }
        isActive = false
        // Captured before clearing the field so the same reconnector can still be unregistered and
        // cancelled.
        val currentReconnector = reconnector
        reconnector = null
        activityRef.get()?.let { activity ->
            SessionExitHandler.unregister(currentReconnector, 0, activity.application)
        }
        currentReconnector?.cancelReconnect()
        // Defaults to false, so the expiry path in handleError reports failure.
        ReconnectionCoordinator.onAcrResult(result)
    }

    fun restartActivity(activity: Activity) {
        SessionExitHandler.exitApp(0, activity)
    }

    fun isExpired(): Boolean {
        // Integer division truncates: 119.9 s elapsed becomes 119, which is still not expired
        // against the default 120.
        val elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000
        return elapsedSeconds >= acrTimeoutSeconds
    }

    fun isActive(): Boolean {
        return isActive
    }

    fun handleError(
        appReconnector: AutoReconnector,
        error: Throwable?
    ): Boolean {

        lastError = error

        if (isActive) {
            if (isExpired()) {
                logEvent("acr_exit_due_to_expiry")
                stopReconnect()
                return false
            }
            attemptReconnectRequest(appReconnector)
            return true
        }

        // Reached when no flow is active; acr_started is logged and true returned even if
        // startReconnectFlow bailed out early.
        startReconnectFlow(appReconnector, error)
        logEvent("acr_started")
        return true
    }


    @Synchronized
    fun startReconnectFlow(
        appReconnector: AutoReconnector,
        error: Throwable?
    ) {
        // Returning here leaves isActive false, so the next error tries to start the flow again.
        val activity = activityRef.get() ?: return
        if (activity.isFinishing) return

        ReconnectionCoordinator.startReconnection(
            activity,
            0L,
            getTimeoutFromReconnector(appReconnector).toLong() * 1000, // convert to ms
            error
        )

        // lastError is the error just stored by handleError; the callback restarts by exiting the
        // app through SessionExitHandler.
        ReconnectionCoordinator.beginAcrRetry(lastError) {
            restartActivity(activity)
        }

        isActive = true
        reconnector = appReconnector
        startTime = System.currentTimeMillis()
        acrTimeoutSeconds = getTimeoutFromReconnector(appReconnector)
        scheduleExpiryCheck()
        // Requested last, after the active state, start time and expiry timer are in place.
        appReconnector.requestReconnect()
    }
}
