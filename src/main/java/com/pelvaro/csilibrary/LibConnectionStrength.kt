/*
 * Keeps a window of recent reports and a current score for each session, and calls the session's
 * callback when a recorded score or a disconnect changes that score. A notification is held back
 * while the device sleeps, while the session or all sessions are snoozed, or within 60 seconds of
 * the last notification; a session's first score above FAIR is never announced. Public methods are
 * synchronized on the instance, and updateScore is only reached from them, so it runs under that
 * lock.
 */
package com.pelvaro.csilibrary

import java.time.Instant

/** Scores each session's connection from the metrics it records and notifies the session's subscriber of score changes. */
class LibConnectionStrength {
    /**
     * A score of 0 means no score yet; it is set at creation and by onReconnected.
     */
    private class Session {
        val reports = mutableListOf<CSIReport>()
        var score = 0
        var snoozed = false
        var callback: CSINotificationCallback? = null
    }

    private val sessions = HashMap<String, Session>()
    private var globalSnoozeUntil: Instant? = null
    private var globalSnoozeUntilCleared = false
    private var lastNotification: Instant? = null
    private var asleep = false

    /**
     * Creates the session on first mention, so snoozing or subscribing before any metrics also
     * registers it.
     */
    private fun session(sessionId: String) = sessions.getOrPut(sessionId) { Session() }

    @Synchronized
    fun recordConnectionStrengthMetrics(sessionId: String, metrics: CSIMetrics): Int {
        val session = session(sessionId)
        val report = CSIReport(metrics)
        session.reports += report
        // Keeps at most 60 reports, dropping the oldest.
        if (session.reports.size > MAX_REPORTS) session.reports.removeAt(0)
        updateScore(sessionId, session, report.overallScore(metrics.contributingMetrics))
        return session.score
    }

    private fun updateScore(sessionId: String, session: Session, score: Int) {
        val old = session.score
        session.score = score
        // The new score is stored even when the notification is held back, so a suppressed change
        // is not announced later.
        if (old == score || asleep || session.snoozed || areGlobalNotificationsSnoozed() || areNotificationsInCooldown()) return
        // From no score, only a first score of FAIR or worse is announced: 0 to 4 is silent, while
        // 0 to 2 notifies.
        if (old == 0 && score > CSIScore.FAIR.score) return
        // The cooldown runs from here and applies across all sessions.
        lastNotification = Instant.now()
        session.callback?.onNotificationReceived(CSINotification(sessionId, score, old))
    }

    @Synchronized
    fun getReports(sessionId: String): List<CSIReport> = sessions[sessionId]?.reports?.toList() ?: emptyList()

    @Synchronized
    fun registerNotificationSubscriber(sessionId: String, callback: CSINotificationCallback) {
        session(sessionId).callback = callback
    }

    @Synchronized
    fun areGlobalNotificationsSnoozed(): Boolean =
        globalSnoozeUntilCleared || globalSnoozeUntil?.isAfter(Instant.now()) == true

    @Synchronized
    fun areNotificationsInCooldown(): Boolean =
        lastNotification?.plusSeconds(COOLDOWN_SECONDS)?.isAfter(Instant.now()) == true

    @Synchronized
    fun areNotificationsSnoozed(sessionId: String): Boolean =
        sessions[sessionId]?.snoozed == true || areGlobalNotificationsSnoozed()

    @Synchronized
    fun snoozeAllNotificationsUntil(timePoint: Instant) {
        globalSnoozeUntil = timePoint
    }

    @Synchronized
    fun snoozeAllNotificationsUntilCleared() {
        globalSnoozeUntilCleared = true
    }

    @Synchronized
    fun snoozeNotificationsForSession(sessionId: String) {
        session(sessionId).snoozed = true
    }

    @Synchronized
    fun clearSessionSpecificSnoozeStatus(sessionId: String) {
        sessions[sessionId]?.snoozed = false
    }

    @Synchronized
    fun clearSessionAndGlobalSnoozes(sessionId: String) {
        clearSessionSpecificSnoozeStatus(sessionId)
        clearSnoozedStatusForNotifications()
    }

    @Synchronized
    fun clearSnoozedStatusForNotifications() {
        globalSnoozeUntil = null
        globalSnoozeUntilCleared = false
    }

    /**
     * Does not lift the until-cleared snooze or any session snooze.
     */
    @Synchronized
    fun forceClearTimers() {
        lastNotification = null
        globalSnoozeUntil = null
    }

    @Synchronized
    fun onDeviceSleep() {
        asleep = true
    }

    @Synchronized
    fun onDeviceWake() {
        asleep = false
    }

    @Synchronized
    fun onDisconnected(sessionId: String) {
        updateScore(sessionId, session(sessionId), CSIScore.DISCONNECTED.score)
    }

    @Synchronized
    fun onReconnected(sessionId: String) {
        val session = session(sessionId)
        // Zeroing the score makes the next score follow the first-score rule in updateScore.
        session.score = 0
        session.reports.clear()
    }

    @Synchronized
    fun dismissNotification(sessionId: String) {
        // Only drops the callback; the session keeps scoring.
        sessions[sessionId]?.callback = null
    }

    @Synchronized
    fun removeSession(sessionId: String) {
        sessions.remove(sessionId)
    }

    @Synchronized
    fun removeAllSessions() {
        sessions.clear()
    }

    private companion object {
        const val MAX_REPORTS = 60
        const val COOLDOWN_SECONDS = 60L
    }
}
