/*
 * Handles notification action buttons. It cancels the notification given by the "noti_id" extra,
 * which is 0 when absent. Unless "is_dismissable" is true, it then logs a "suspicious" user
 * response with the store, action and device extras through CasEventHandler.
 */
package com.pelvaro.client.Receiver.fcm

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import app.payload.CasEventHandler
import app.payload.UserResponseInfo

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val notiId = intent.getIntExtra("noti_id", 0)
        val notiManager = CitrixApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notiManager.cancel(notiId)
        val isDismissable = intent.getBooleanExtra("is_dismissable", false)
        if (isDismissable) return
        val storeId = intent.getStringExtra("storeId")
        // actionId is required; an intent without it throws a NullPointerException after the
        // notification is already cancelled.
        val actionId = intent.getStringExtra("actionId")!!
        val device = intent.getStringExtra("device")
        CasEventHandler.logUserResponse(storeId, UserResponseInfo("suspicious", actionId, device))
    }
}
