/*
 * Declares the snooze, cooldown, session lifecycle, device-state, scoring and subscription
 * operations that SessionConnectionStrength uses, with metrics and callbacks typed as Any so the
 * contract does not name native library types. CsiConverter implements it, and
 * SessionConnectionStrength holds it through a public var that can be reassigned.
 */
package com.pelvaro.hdx.client.gui.toolbar.csi.api

import java.time.Instant

interface ICsiConverter {
    fun areGlobalNotificationsSnoozed(): Boolean
    fun areNotificationsInCooldown(): Boolean
    fun areNotificationsSnoozed(sessionId: String): Boolean
    fun clearSessionAndGlobalSnoozes(sessionId: String)
    fun clearSessionSpecificSnoozeStatus(sessionId: String)
    fun clearSnoozedStatusForNotifications()
    fun forceClearTimers()
    fun getReports(sessionId: String): List<Any>
    fun onDeviceSleep()
    fun onDeviceWake()
    fun onDisconnected(sessionId: String)
    fun onReconnected(sessionId: String)
    fun recordCSIScore(sessionId: String, csiMetrics: Any): Int
    fun registerNotificationSubscriber(sessionId: String, callback: Any)
    fun removeAllSessions()
    fun removeSession(sessionId: String)
    fun snoozeAllNotificationsUntil(timePoint: Instant)
    fun snoozeAllNotificationsUntilCleared()
    fun snoozeNotificationsForSession(sessionId: String)
}
