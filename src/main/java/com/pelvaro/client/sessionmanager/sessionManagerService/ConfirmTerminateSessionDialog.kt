/*
 * Asks the user to confirm ending the session and tracks each shown confirmation in a shared map
 * keyed by a creation-time string. Each instance builds its AlertDialog.Builder at construction
 * with listeners that first drop their own map entry. show() posts to the main looper, where
 * storeDialog shows the dialog and records it. Yes also dismisses and forgets all other tracked
 * dialogs before positiveAction runs. No or cancel run negativeAction.
 */
package com.pelvaro.client.sessionmanager.sessionManagerService

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.pelvaro.util.LogFacade
import app.resources.ResourceIds

class ConfirmTerminateSessionDialog(context: Context, positiveAction: Runnable, negativeAction: Runnable) {
    /**
     * Construction time in milliseconds as text; it names the map entry that storeDialog fills and
     * the listeners remove.
     */
    private val dialogKey: String = System.currentTimeMillis().toString()

    private val negativeListener: (DialogInterface, Int) -> Unit = { _, _ ->
        LogFacade.logger.logVerbose(TAG, "Clicked No button: $dialogKey")
        removeDialog(dialogKey)
        negativeAction.run()
    }

    /**
     * removeDialog runs before dismissAll, so this dialog is already out of the map there. The
     * pressed button closes it on its own.
     */
    private val positiveListener: (DialogInterface, Int) -> Unit = { _, _ ->
        LogFacade.logger.logVerbose(TAG, "Clicked Yes button: $dialogKey")
        removeDialog(dialogKey)
        dismissAll()
        positiveAction.run()
    }

    /**
     * A cancel, such as the back key, is handled like No: the entry is removed and negativeAction
     * runs.
     */
    private val cancelListener: (DialogInterface) -> Unit = { _ ->
        LogFacade.logger.logVerbose(TAG, "Canceled dialog: $dialogKey")
        removeDialog(dialogKey)
        negativeAction.run()
    }

    /**
     * The listener properties above are initialized before this builder is created; the SAM
     * wrappers read them at click time.
     */
    private val dialogBuilder: AlertDialog.Builder = dialogBuilderCreator(
        context,
        DialogInterface.OnClickListener { dialog, id -> negativeListener(dialog, id) },
        DialogInterface.OnClickListener { dialog, id -> positiveListener(dialog, id) },
        DialogInterface.OnCancelListener { dialog -> cancelListener(dialog) }
    )

    fun getDialogKey(): String {
        return dialogKey
    }

    fun show() {
        LogFacade.logger.logVerbose(TAG, "Show dialog: $dialogKey")
        // Returns at once. The dialog enters the map only when the main looper runs the posted
        // task, so a dismissAll before then does not see it.
        showDialog.invoke(dialogKey, dialogBuilder)
    }

    companion object {
        private const val TAG = "ConfirmTerminateSessionDialog"
        /**
         * Shared by all instances and not synchronized; the shown callers change it from
         * main-thread callbacks.
         */
        private val dialogs = HashMap<String, AlertDialog>()

        private val dialogBuilderCreator: (Context, DialogInterface.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener) -> AlertDialog.Builder =
            ::defaultDialogBuilderCreator

        private val showDialog: (String, AlertDialog.Builder) -> Unit =
            ::showDialogAsync

        fun getDialogs(): HashMap<String, AlertDialog> {
            return dialogs
        }

        fun dismissAll() {
            LogFacade.logger.logVerbose(TAG, "Clearing dialogs: ${getDialogs().size}")
            // Walks a snapshot of the values. A dialog is skipped if its context is not a live
            // Activity or it is no longer showing, but the clear below still drops it.
            getDialogs().values.toList().forEach { dialog ->
                val activity = dialog.context as? Activity
                if (activity != null && !activity.isFinishing && !activity.isDestroyed && dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            getDialogs().clear()
        }

        fun defaultDialogBuilderCreator(
            context: Context,
            negativeListener: DialogInterface.OnClickListener,
            positiveListener: DialogInterface.OnClickListener,
            cancelListener: DialogInterface.OnCancelListener
        ): AlertDialog.Builder = AlertDialog.Builder(context).apply {
            setTitle(ResourceIds.terminateSessionTitle)
            setMessage(ResourceIds.terminateSessionMessage)
            setNegativeButton(ResourceIds.noButton, negativeListener)
            setPositiveButton(ResourceIds.yesButton, positiveListener)
            setOnCancelListener(cancelListener)
        }

        fun removeDialog(key: String) {
            LogFacade.logger.logVerbose(TAG, "Removing dialog: $key")
            getDialogs().remove(key)
        }

        fun showDialogAsync(key: String, dialogBuilder: AlertDialog.Builder) {
            // Posting moves the show onto the main thread, whatever thread called show().
            Handler(Looper.getMainLooper()).post {
                storeDialog(key, dialogBuilder)
            }
        }

        fun storeDialog(key: String, dialogBuilder: AlertDialog.Builder) {
            try {
                // Each call makes a new dialog from the builder; if show() throws, the failure is
                // logged and the key gets no entry.
                getDialogs()[key] = dialogBuilder.show()
            } catch (e: Exception) {
                LogFacade.logger.logThrowable(TAG, "Failed to show dialog: $key", e)
            }
        }
    }
}
