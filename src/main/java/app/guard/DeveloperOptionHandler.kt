/*
 * Reads the global development-settings switch when protection is applied. If it is on, a dialog
 * is shown whose only button runs ActivityFinishAction2 for the activity. Removing protection only
 * dismisses that dialog. exitApp ends the activity's task stack and then the process.
 */
package app.guard

import android.app.Activity
import android.provider.Settings
import android.util.Log
import com.pelvaro.appprotection.ActivityFinishAction2
import themes.ThemeStyleIds.themeStyleEight
import themes.ThemeStyleIds.themeStyleSeven
import themes.ThemeStyleIds.themeStyleTwo
import kotlin.system.exitProcess

object DeveloperOptionHandler : NetworkBlocker {

    override fun removeProtection(activity: Activity) {
        Log.i("DeveloperOptionHandler", "Keylogging protection removed")
        ProtectionHelper.dismissDialog(activity)
    }

    override fun applyProtection(activity: Activity) {
        Log.i("DeveloperOptionHandler", "Developer protection applied")
        // The default of 0 makes a missing setting count as disabled; any nonzero value counts as
        // enabled.
        val isDeveloperOptionsEnabled = Settings.Global.getInt(
            activity.contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
            0
        ) != 0

        if (isDeveloperOptionsEnabled) {
            val message = activity.getString(themeStyleSeven)
            val label = activity.getString(themeStyleTwo)
            val error = activity.getString(themeStyleEight)
            // No negativeBtnText is passed and isCancelable stays false, so the dialog can only be
            // left through its single button.
            ProtectionHelper.showDialog(
                activity,
                DialogInfo(
                    title = message,
                    message = label,
                    positiveBtnText = error,
                    positiveBtnClickListener = ActivityFinishAction2(activity)
                )
            )
        }
    }

    fun exitApp(activity: Activity) {
        Log.i(
            "DeveloperOptionHandler",
            "Exiting app due to user action, as developer option enabled"
        )
        // finishAffinity closes this activity and those below it with the same affinity;
        // exitProcess(0) then terminates the process.
        activity.finishAffinity()
        exitProcess(0)
    }
}
