/*
 * Carries a session's score change to a subscriber's callback.
 */
package com.pelvaro.csilibrary

class CSINotification(val sessionId: String, val newScore: Int, val oldScore: Int)

abstract class CSINotificationCallback {
    abstract fun onNotificationReceived(notification: CSINotification)
}
