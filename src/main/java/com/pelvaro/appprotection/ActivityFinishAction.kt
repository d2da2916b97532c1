/*
 * When invoked, exits the app through AccessibilityHandler for the held activity.
 */
package com.pelvaro.appprotection

import app.guard.AccessibilityHandler
import android.app.Activity

class ActivityFinishAction(val activity: Activity) : () -> Unit {
    override fun invoke() {
        AccessibilityHandler.exitApp(activity)
    }
}
