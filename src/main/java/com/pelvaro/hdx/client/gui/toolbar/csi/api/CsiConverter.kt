/*
 * Wraps one shared native LibConnectionStrength instance behind the ICsiConverter interface and
 * passes each call and its session ID straight through to the native side. The companion object
 * holds that instance and loads the csilibrary native library when the class is first initialized.
 * Parameters typed Any are cast here to the library's CSIMetrics and CSINotificationCallback
 * types, so callers of the interface need not depend on those types.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi.api

import com.pelvaro.csilibrary.CSIMetrics
import com.pelvaro.csilibrary.CSINotificationCallback
import com.pelvaro.csilibrary.LibConnectionStrength
import com.pelvaro.util.LogFacade
import java.time.Instant

class CsiConverter : ICsiConverter {
    companion object {
        // Initialize the JNI class once for the entire app
        var csiJni: LibConnectionStrength = LibConnectionStrength()

        /**
         * Kotlin runs companion property initializers and init blocks in declaration order, so
         * csiJni is constructed before this loadLibrary call runs. A load failure is only logged,
         * so class initialization still completes.
         */
        init {
            try {
                System.loadLibrary("csilibrary")
            } catch (e: UnsatisfiedLinkError) {
                LogFacade.logger.logError("CsiConverter", "Error loading csilibrary: $e")
            }
        }
    }

    override fun areGlobalNotificationsSnoozed(): Boolean {
        return csiJni.areGlobalNotificationsSnoozed()
    }

    override fun areNotificationsInCooldown(): Boolean {
        return csiJni.areNotificationsInCooldown()
    }

    override fun areNotificationsSnoozed(sessionId: String): Boolean {
        return csiJni.areNotificationsSnoozed(sessionId)
    }

    override fun clearSessionAndGlobalSnoozes(sessionId: String) {
        csiJni.clearSessionAndGlobalSnoozes(sessionId)
    }

    override fun clearSessionSpecificSnoozeStatus(sessionId: String) {
        csiJni.clearSessionSpecificSnoozeStatus(sessionId)
    }

    override fun clearSnoozedStatusForNotifications() {
        csiJni.clearSnoozedStatusForNotifications()
    }

    override fun forceClearTimers() {
        csiJni.forceClearTimers()
    }

    override fun getReports(sessionId: String): List<Any> {
        // The native result is cast unchecked, so the element types are not verified here.
        return csiJni.getReports(sessionId) as List<Any>
    }

    override fun onDeviceSleep() {
        csiJni.onDeviceSleep()
    }

    override fun onDeviceWake() {
        csiJni.onDeviceWake()
    }

    override fun onDisconnected(sessionId: String) {
        csiJni.onDisconnected(sessionId)
    }

    override fun onReconnected(sessionId: String) {
        csiJni.onReconnected(sessionId)
    }

    override fun recordCSIScore(sessionId: String, csiMetrics: Any): Int {
        // A csiMetrics that is not a CSIMetrics throws ClassCastException back to the caller. The
        // Int from the native call is returned unchanged.
        return csiJni.recordConnectionStrengthMetrics(sessionId, csiMetrics as CSIMetrics)
    }

    override fun registerNotificationSubscriber(sessionId: String, callback: Any) {
        // A failed cast of callback and any Exception from the native registration are both logged
        // and swallowed, so the caller gets no signal that registration did not happen.
        try {
            LogFacade.logger.logInfo("CsiConverter", "Attempting to register a notification subscriber for session ID: $sessionId.")
            csiJni.registerNotificationSubscriber(sessionId, callback as CSINotificationCallback)
        } catch (e: Exception) {
            LogFacade.logger.logThrowable("CsiConverter", "Failed to register notification subscriber. Exception: ${e.message}", e)
        }
    }

    override fun removeAllSessions() {
        csiJni.removeAllSessions()
    }

    override fun removeSession(sessionId: String) {
        // dismiss notification first, then remove session
        csiJni.dismissNotification(sessionId)
        csiJni.removeSession(sessionId)
    }

    override fun snoozeAllNotificationsUntil(timePoint: Instant) {
        csiJni.snoozeAllNotificationsUntil(timePoint)
    }

    override fun snoozeAllNotificationsUntilCleared() {
        csiJni.snoozeAllNotificationsUntilCleared()
    }

    override fun snoozeNotificationsForSession(sessionId: String) {
        csiJni.snoozeNotificationsForSession(sessionId)
    }
}
