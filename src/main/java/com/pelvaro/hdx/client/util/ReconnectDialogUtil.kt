/*
 * Shows one reconnect-or-end-session dialog after a session error and acts on the user's choice. A
 * volatile flag blocks a second dialog while one is showing, and each button and the dismiss
 * listener clear it. Reconnect posts a message for the current session through UiServiceConnector,
 * with an action that exits the app. End session disconnects through SessionUiController, and both
 * choices track an analytics event first.
 */
package com.pelvaro.hdx.client.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import app.analytics.AnalyticsTracker
import app.resources.ResourceIds
import com.pelvaro.client.sessionmanager.SessionManager
import com.pelvaro.hdx.client.ClientUtil
import com.pelvaro.hdx.client.SessionExitHandler
import com.pelvaro.hdx.client.gui.UiServiceConnector
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionUiController
import com.pelvaro.hdx.client.session.CurrentSession
import kotlin.jvm.Volatile

object ReconnectDialogUtil {

    /**
     * Volatile so a write on one thread is visible on others; the check and set in showDialog run
     * only on the UI thread, through runOnUiThread.
     */
    @Volatile
    private var isDialogShowing = false

    private fun invokeCallback(callback: () -> Unit) {
        callback.invoke()
    }

    @JvmStatic
    fun showReconnectOrExitDialog(context: Context, e: Throwable?) {
        // Non-Activity contexts are dropped silently, since showing the dialog needs an Activity
        // and its runOnUiThread.
        if (context !is Activity) return

        context.runOnUiThread {
            showDialog(context, e)
        }
    }

    private fun showDialog(context: Context, e: Throwable?) {
        val activity = context as Activity
        // Skips a finishing or destroyed activity, which has no usable window, and any call made
        // while a dialog is already showing.
        if (activity.isFinishing || activity.isDestroyed || isDialogShowing) return

        isDialogShowing = true

        val errorMessage = ClientUtil.getErrorDetail(e, activity)
        val message = errorMessage + " " + context.getString(ResourceIds.reconnectDialogMessage)

        AlertDialog.Builder(context)
            .setTitle(context.getString(ResourceIds.reconnectDialogTitle))
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(context.getString(ResourceIds.reconnectButtonLabel)) { dialog, which ->
                onReconnectClicked(context, dialog, which)
            }
            .setNegativeButton(context.getString(ResourceIds.endSessionButtonLabel)) { dialog, which ->
                onEndSessionClicked(dialog, which)
            }
            .setOnDismissListener { dialog ->
                onDialogDismissed(dialog)
            }
            .show()
    }

    private fun onReconnectClicked(context: Context, dialog: DialogInterface, which: Int) {
        isDialogShowing = false
        val mapValue = mapOf("reconnect_action" to "reconnect_btn")
        AnalyticsTracker.getInstance().trackEvent("reconnection_dialog_event", mapValue)
        // The callback given to attemptReconnect exits the app with code 0, but only once
        // UiServiceConnector runs the posted action.
        attemptReconnect(context) {
            SessionExitHandler.exitApp(0, context)
        }
    }

    private fun onEndSessionClicked(dialog: DialogInterface, which: Int) {
        isDialogShowing = false
        val mapValue = mapOf("reconnect_action" to "end_session_btn")
        AnalyticsTracker.getInstance().trackEvent("reconnection_dialog_event", mapValue)
        SessionUiController.getInstance().disconnect()

    }

    private fun onDialogDismissed(dialog: DialogInterface) {
        isDialogShowing = false
    }

    /**
     * With a current session, this posts message 5 carrying its resourceId and storeId through the
     * UiServiceConnector built on SessionManager's context, and the callback runs only when that
     * action's run is invoked. Without a session it disconnects instead and never calls the
     * callback.
     */
    fun attemptReconnect(context: Context, callback: () -> Unit)  {
        val session = CurrentSession.INSTANCE.current
        if (session != null) {
            val extras = Bundle().apply {
                putString("resourceId", session.resourceId)
                putString("storeId", session.storeId)
            }
            UiServiceConnector.getOrCreateInstance(SessionManager.getInstance().context).postMessage(
                UiServiceConnector.MessageToBeSent(
                    5,
                    object : UiServiceConnector.PostMessageAction {
                        override fun run() = invokeCallback(callback)
                    },
                    extras
                )
            )
        } else {
            SessionUiController.getInstance().disconnect()
        }
    }

}
