package com.pelvaro.appprotection

import guard.ActivityHolder
import android.app.Activity

/**
 * Action to dismiss the current activity from the screen.
 */
object ActivityDismissAction : () -> Unit {
    override fun invoke() {
        // With no current activity the action does nothing.
        val activity: Activity? = ActivityHolder.currentActivity
        if (activity != null) {
            ActivityHolder.dismiss(activity)
        }
    }
}
