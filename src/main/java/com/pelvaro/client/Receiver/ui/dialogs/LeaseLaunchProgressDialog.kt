/*
 * Shows a non-cancelable progress dialog with a message, an icon and a custom layout. Its one
 * button runs the caller's onCancel and then dismisses the dialog. The dialog is only shown on the
 * current activity's UI thread. If no activity is current, nothing is shown and a warning is
 * logged.
 */
package com.pelvaro.client.Receiver.ui.dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.resources2.LayoutIds
import app.resources2.ViewIds
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLogger
import java.lang.ref.WeakReference

class LeaseLaunchProgressDialog(context: Context, inflater: LayoutInflater) : BaseDialog(context, inflater) {
    private val TAG = "LeaseLaunchProgressDialog"

    /**
     * The handler holds the dialog through a WeakReference, so a pending click handler does not
     * keep the dialog reachable by itself.
     */
    private fun setCancelAction(dialog: LeaseLaunchProgressDialog, onCancel: Runnable) {
        val handler = CancelButtonListener(
            WeakReference(
                dialog
            ), onCancel
        )
        showDialog(handler, false)
    }

    fun showLaunchProgress(message: String, resId: Int, onCancel: Runnable) {
        setCancelable(false)
        val inflater = LayoutInflater.from(context)
        val launchProgressView: View = inflater.inflate(LayoutIds.leaseLaunchProgress, null)

        // The `!!` throws a NullPointerException if the inflated layout has no view with this id.
        val progressMessage = launchProgressView.findViewById<TextView>(ViewIds.messageText)!!
        progressMessage.text = message
        setCustomView(launchProgressView)

        setIconResource(resId)

        if (CitrixApplication.getInstance().currentActivity != null) {
            // showDialog runs via runOnUiThread, while the content above is set on the calling
            // thread.
            CitrixApplication.getInstance().currentActivity.runOnUiThread { setCancelAction(this, onCancel) }
        } else
            AppLogger.logWarning(TAG, "Current activity is null.")
    }

    private class CancelButtonListener(
        ref: WeakReference<BaseDialog>,
        private val onNegative: Runnable
    ) : DialogButtonHandler(ref) {
        /**
         * The positive button serves as cancel here. The base handling runs first, then the
         * caller's runnable, then the dialog is dismissed.
         */
        override fun onPositiveClick(dialog: DialogInterface, button: Int) {
            super.onPositiveClick(dialog, button)
            onNegative.run()
            dialog.dismiss()
        }
    }
}
