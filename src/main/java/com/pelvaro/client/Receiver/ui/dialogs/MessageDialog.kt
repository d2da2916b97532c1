/*
 * Shows a simple message dialog. OkButtonListener runs the optional onOk callback when the
 * positive button is clicked, and both buttons dismiss the dialog.
 */
package com.pelvaro.client.Receiver.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import res.ResourceIds
import java.lang.ref.WeakReference

class MessageDialog(context: Context, inflater: LayoutInflater) : BaseDialog(context, inflater) {

    fun showMessage(message: String, onOk: Runnable?) {
        setIcon(ResourceIds.messageDialogIcon)
        setButtonText(message)
        setMessage(resources.getString(android.R.string.ok))
        // The extra action icon is set only when there is a callback to run.
        if (onOk != null) {
            setIconResource(ResourceIds.messageDialogActionIcon)
        }
        val handler = OkButtonListener(WeakReference(this), onOk)
        showDialog(handler, false)
    }

    private class OkButtonListener(ref: WeakReference<BaseDialog>, private val onOk: Runnable?) : DialogButtonHandler(ref) {
        override fun onPositiveClick(dialog: DialogInterface, button: Int) {
            super.onPositiveClick(dialog, button)
            // When onOk is null, a click on the positive button only dismisses the dialog.
            onOk?.run()
            dialog.dismiss()
        }

        override fun onNegativeClick(dialog: DialogInterface, button: Int) {
            super.onNegativeClick(dialog, button)
            dialog.dismiss()
        }
    }
}
