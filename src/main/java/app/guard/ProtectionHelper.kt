package app.guard

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import java.util.WeakHashMap

/**
 * Shows a protection dialog on an activity, one at a time, and dismisses it.
 */
object ProtectionHelper {
    private val dialogs = WeakHashMap<Activity, AlertDialog>()

    fun showDialog(activity: Activity, dialogInfo: DialogInfo) {
        dismissDialog(activity)
        val dialog = DialogFactory.createDialog(activity, dialogInfo)
        dialogs[activity] = dialog
        dialog.show()
    }

    fun dismissDialog(activity: Activity) {
        dialogs.remove(activity)?.dismiss()
    }
}
