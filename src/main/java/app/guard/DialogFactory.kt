/*
 * Builds, without showing, an AlertDialog from a DialogInfo, wiring each button to run its
 * optional listener and then dismiss.
 */
package app.guard

import android.app.Activity
import androidx.appcompat.app.AlertDialog

object DialogFactory {
    fun createDialog(activity: Activity, dialogInfo: DialogInfo): AlertDialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(dialogInfo.title)
        builder.setMessage(dialogInfo.message)
        // With the default false, a back press or an outside tap does not close the dialog.
        builder.setCancelable(dialogInfo.isCancelable)

        // Positive button
        builder.setPositiveButton(dialogInfo.positiveBtnText) { dialog, _ ->
            dialogInfo.positiveBtnClickListener?.invoke()
            // A null listener is skipped, and the dialog is still dismissed.
            dialog.dismiss()
        }

        // Negative button
        builder.setNegativeButton(dialogInfo.negativeBtnText) { dialog, _ ->
            dialogInfo.negativeBtnClickListener?.invoke()
            dialog.dismiss()
        }

        return builder.create()
    }
}
