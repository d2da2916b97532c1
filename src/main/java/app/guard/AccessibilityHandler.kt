/*
 * Checks whether the system accessibility manager reports accessibility as enabled when protection
 * is applied. If it is, a ProtectionHelper dialog is shown whose single button runs
 * ActivityFinishAction for the activity. Removing protection only dismisses that dialog. exitApp
 * closes the activity's task stack and then ends the process.
 */
package app.guard

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.accessibility.AccessibilityManager
import com.pelvaro.appprotection.ActivityFinishAction
import themes.ThemeStyleIds.themeStyleEight
import themes.ThemeStyleIds.themeStyleOne
import themes.ThemeStyleIds.themeStyleSeven
import kotlin.system.exitProcess

object AccessibilityHandler : NetworkBlocker {

    override fun removeProtection(activity: Activity) {
        Log.i("AccessibiltyHandler", "Accessibility protection removed")
        ProtectionHelper.dismissDialog(activity)
    }

    override fun applyProtection(activity: Activity) {
        Log.i("AccessibiltyHandler", "Accessibility protection applied")
        val accessibilityManager =
            activity.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        // isEnabled is true when any accessibility service is on. When it is false, nothing is
        // shown, and a dialog already on screen is not dismissed here.
        if (accessibilityManager.isEnabled) {
            val message = activity.getString(themeStyleSeven)
            val label = activity.getString(themeStyleOne)
            val error = activity.getString(themeStyleEight)
            // negativeBtnText is left null and isCancelable keeps its default of false, so the
            // only way out is the positive button.
            ProtectionHelper.showDialog(
                activity,
                DialogInfo(
                    title = message,
                    message = label,
                    positiveBtnText = error,
                    positiveBtnClickListener = ActivityFinishAction(activity)
                )
            )

        }
    }

    fun exitApp(activity: Activity) {
        Log.i(
            "AccessibiltyHandler",
            "Exiting app due to user action, as accessibility service is enabled."
        )
        // finishAffinity ends this activity and those beneath it in the task with the same
        // affinity. exitProcess(0) then stops the process, so nothing after it runs.
        activity.finishAffinity()
        exitProcess(0)
    }
}
