/*
 * Exposes connection-strength scoring and notification control as companion functions over one
 * shared ICsiConverter, which is a CsiConverter created when the companion initializes.
 * updateCSIScore builds a CSIMetrics snapshot from the current SessionInfo2 and stores the
 * returned score in csiScore. The callback object sets isNotified when a notification arrives,
 * once it is registered through registerNotificationSubscriber. Most other functions forward
 * unchanged, but areNotificationsSnoozed, removeSession and updateCSIScore catch and log
 * exceptions instead of passing them on.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi.api

import android.os.Handler
import android.os.Looper
import com.pelvaro.csilibrary.CSIMetrics
import com.pelvaro.csilibrary.CSINotification
import com.pelvaro.csilibrary.CSINotificationCallback
import com.pelvaro.hdx.client.util.SessionInfo2
import com.pelvaro.util.LogFacade
import java.time.Instant

const val TAG = "SessionConnectionStrength"

class SessionConnectionStrength {

    companion object {
        /**
         * Each value is a distinct power of two, so it can be ORed into a bitmask and tested on
         * its own.
         */
        public enum class CSIContributingMetric(val value: Int) {
            ROUND_TRIP_TIME(1),

            PACKET_LOSS(2),

            BANDWIDTH(4),

            WIFI_SIGNAL_STRENGTH(8),

            // Zero-valued metrics add no bit to the combined flags
            CPU_UTILIZATION(0),

            MEMORY_UTILIZATION(0),

            DISK_UTILIZATION(0),
        }

        /**
         * ORs every entry's value into one mask. With the current entries this is 1 or 2 or 4 or
         * 8, which equals 15.
         */
        private fun combineMetricFlags(): Long {
            var combinedFlags = 0L

            for (metric in CSIContributingMetric.entries) {
                combinedFlags = combinedFlags or metric.value.toLong()
            }

            return combinedFlags
        }

        private lateinit var csiMetric: CSIMetrics
        lateinit var csiConverter: ICsiConverter

        /**
         * If creating the CsiConverter throws an Exception, it is only logged. csiConverter then
         * stays uninitialized, and any later call that reads it throws
         * UninitializedPropertyAccessException.
         */
        init {
            try {
                csiConverter = CsiConverter()
            } catch (e: Exception) {
                LogFacade.logger.logError(TAG, "Error initializing CsiConverter: $e")
            }
        }

        // Define properties
        var isNotified: Boolean = false
        var csiScore: Int = 0
        val handler = Handler(Looper.getMainLooper())

        /**
         * Sets isNotified for a notification from any session and logs both the new and old
         * scores.
         */
        var callback: CSINotificationCallback = object : CSINotificationCallback() {
            override fun onNotificationReceived(notification: CSINotification) {
                isNotified = true
                LogFacade.logger.logInfo(TAG, "Notification received for session: ${notification.sessionId}, new score is: ${notification.newScore}, old score is: ${notification.oldScore}")
            }
        }

        /**
         * This block runs after the declaration above, so the starting csiScore that callers see
         * is 4, not 0.
         */
        init {
            csiScore = 4
        }

        /**
         * Must run before recordCSIScore because it assigns the lateinit csiMetric. Null session
         * fields become 0, and toByte keeps only the low 8 bits, so a dpi of 320 is passed as 64
         * and a windowWidth of 1920 as -128. The arguments are positional and must follow the
         * CSIMetrics constructor order.
         */
        private fun buildCsiMetrics() {
            val sessionInfo = SessionInfo2.peekInstance()

            csiMetric = CSIMetrics(
                sessionInfo.retryCount,
                combineMetricFlags(),
                sessionInfo.launchDeadline ?: 0,
                sessionInfo.height?.toLong() ?: 0,
                sessionInfo.dpi?.toByte() ?: 0,
                sessionInfo.monitorIndex?.toByte() ?: 0,
                sessionInfo.windowWidth?.toByte() ?: 0,
                sessionInfo.windowHeight?.toByte() ?: 0,
                sessionInfo.windowDpi?.toByte() ?: 0
            )
        }

        fun areGlobalNotificationsSnoozed(): Boolean {
            return csiConverter.areGlobalNotificationsSnoozed()
        }

        fun areNotificationsInCooldown(): Boolean {
            return csiConverter.areNotificationsInCooldown()
        }

        fun areNotificationsSnoozed(sessionId: String): Boolean {
            // A failure is logged and reported as not snoozed.
            return try {
                csiConverter.areNotificationsSnoozed(sessionId)
            } catch (e: Exception) {
                LogFacade.logger.logError(TAG, "Error checking snoozed notifications: $e")
                false
            }
        }

        fun clearSessionAndGlobalSnoozes(sessionId: String) {
            csiConverter.clearSessionAndGlobalSnoozes(sessionId)
        }

        fun clearSessionSpecificSnoozeStatus(sessionId: String) {
            csiConverter.clearSessionSpecificSnoozeStatus(sessionId)
        }

        fun clearSnoozedStatusForNotifications() {
            csiConverter.clearSnoozedStatusForNotifications()
        }

        fun forceClearTimers() {
            csiConverter.forceClearTimers()
        }

        fun getReports(sessionId: String): List<Any> {
            return csiConverter.getReports(sessionId)
        }

        // Device state change methods
        fun onDeviceSleep() {
            csiConverter.onDeviceSleep()
        }

        fun onDeviceWake() {
            csiConverter.onDeviceWake()
        }

        fun onDisconnected(sessionId: String) {
            csiConverter.onDisconnected(sessionId)
        }

        fun onReconnected(sessionId: String) {
            csiConverter.onReconnected(sessionId)
        }

        /**
         * This parameter shadows the companion callback, so the caller chooses which callback to
         * register.
         */
        fun registerNotificationSubscriber(sessionId: String, callback: CSINotificationCallback) {
            csiConverter.registerNotificationSubscriber(sessionId, callback)
        }

        fun removeAllSessions() {
            csiConverter.removeAllSessions()
        }

        fun removeSession(sessionId: String) {
            // Dismissal and removal both happen inside CsiConverter.removeSession. An exception
            // from either is logged, and the removal is logged only on success.
            try {
                csiConverter.removeSession(sessionId)
                LogFacade.logger.logInfo(TAG, "Removed session: $sessionId")
            } catch (e: Exception) {
                LogFacade.logger.logError(TAG, "Error removing session: $e")
            }
        }

        fun snoozeAllNotificationsUntil(timePoint: Instant) {
            csiConverter.snoozeAllNotificationsUntil(timePoint)
        }

        fun snoozeAllNotificationsUntilCleared() {
            csiConverter.snoozeAllNotificationsUntilCleared()
        }

        fun snoozeNotificationsForSession(sessionId: String) {
            csiConverter.snoozeNotificationsForSession(sessionId)
        }

        fun updateCSIScore(sessionId: String) {
            // If building or recording fails, the exception is logged and csiScore keeps its
            // previous value.
            try {
                buildCsiMetrics()
                csiScore = csiConverter.recordCSIScore(sessionId, csiMetric)
            } catch (e: Exception) {
                LogFacade.logger.logError(TAG, "Error updating CSI score: $e")
            }
        }
    }
}
