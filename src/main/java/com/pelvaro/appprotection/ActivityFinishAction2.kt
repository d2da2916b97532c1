/*
 * When invoked, exits the app through DeveloperOptionHandler using the stored activity instead.
 */
package com.pelvaro.appprotection

import app.guard.DeveloperOptionHandler
import android.app.Activity

class ActivityFinishAction2(val activity: Activity) : () -> Unit {
    override fun invoke() {
        DeveloperOptionHandler.exitApp(activity)
    }
}
