/*
 * Applies protection by adding FLAG_SECURE to the activity window and removes it by clearing that
 * flag again.
 */
package app.guard

import android.app.Activity
import android.view.WindowManager

object ScreenSecureHandler : NetworkBlocker {

    override fun removeProtection(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun applyProtection(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
