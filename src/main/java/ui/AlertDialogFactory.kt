package ui

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View

/**
 * Shows an alert dialog whose content is a layout, and hands back the inflated view with the
 * dialog so that the caller binds the view's buttons and dismisses the dialog itself.
 */
object AlertDialogFactory {
    @JvmStatic
    fun createDialog(activity: Activity, layoutId: Int): Pair<View, AlertDialog> {
        val view = LayoutInflater.from(activity).inflate(layoutId, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        dialog.show()
        return Pair(view, dialog)
    }
}
