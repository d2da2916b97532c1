/*
 * Builds and shows an AlertDialog with a message, optional title, a positive button and an
 * optional negative button; each button runs its callback and then dismisses the dialog.
 */
package com.pelvaro.hdx.client

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

object PermissionDialog {
    fun showDialog(
        activity: Activity, title: String?, message: String, positiveBtnText: String,
        negativeBtnText: String?, positiveBtnClickListener: () -> Unit,
        negativeBtnClickListener: (() -> Unit)?, cancelable: Boolean = false
    ) {
        val alertDialog = AlertDialog.Builder(activity)

        if (title != null) {
            alertDialog.setTitle(title)
        }
        alertDialog.setMessage(message)
        // Defaults to false, so back presses and outside taps do not close it; the user must pick
        // a button.
        alertDialog.setCancelable(cancelable)

        alertDialog.setPositiveButton(
            positiveBtnText
        ) { di, i ->
            onPositiveClick(
                positiveBtnClickListener,
                di,
                i
            )
        }
        // The negative button appears only when both its text and its listener are given.
        if (negativeBtnClickListener != null && negativeBtnText != null) {
            alertDialog.setNegativeButton(
                negativeBtnText
            ) { di, i ->
                onNegativeClick(
                    negativeBtnClickListener,
                    di,
                    i
                )
            }
        }

        val dialog = alertDialog.create()
        dialog.show()
    }

    private fun onPositiveClick(
        positiveBtnClickListener: () -> Unit,
        di: DialogInterface,
        i: Int
    ) {
        // The callback runs before dismiss, so it still sees the dialog open.
        positiveBtnClickListener()
        di.dismiss()
    }

    private fun onNegativeClick(
        negativeBtnClickListener: () -> Unit,
        di: DialogInterface,
        i: Int
    ) {
        negativeBtnClickListener()
        di.dismiss()
    }
}
