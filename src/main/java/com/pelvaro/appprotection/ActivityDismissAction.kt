package com.pelvaro.appprotection

import app.guard.ActivityMonitor
import android.app.Activity

/**
 * Action to dismiss the current activity from the screen.
 */
object ActivityDismissAction : () -> Unit {
    override fun invoke() {
        // With no current activity the action does nothing.
        val activity: Activity? = ActivityMonitor.currentActivity
        if (activity != null) {
            ActivityMonitor.dismiss(activity)
        }
    }
}
