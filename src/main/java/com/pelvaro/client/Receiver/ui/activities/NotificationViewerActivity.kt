/*
 * Shows the details of a notification passed as intent extras and lets the user report it as
 * suspicious or dismiss it. onCreate cancels the matching system notification, fills the title,
 * body, access time and device views, and wires the two buttons. Both buttons end by finishing the
 * activity.
 */
package com.pelvaro.client.Receiver.ui.activities

import android.app.NotificationManager
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import app.payload.CasEventHandler
import app.payload.UserResponseInfo
import app.resources2.LayoutIds
import res.ResIds
import app.resources2.ViewIds

class NotificationViewerActivity : BaseActivity(){

    private val TAG  = "NotificationViewerActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = intent.getStringExtra("title")
        val contentFrame = findViewById<View>(ViewIds.contentFrame) as FrameLayout
        layoutInflater.inflate(LayoutIds.notificationViewer, contentFrame)
        val body = intent.getStringExtra("body")
        val notiId = intent.getStringExtra("noti_id")
        val deviceInfo = intent.getStringExtra("device")
        val timeStamp = intent.getStringExtra("dateTimeOfAccess")

        // noti_id arrives as a string; toInt throws if it isn't numeric, and a missing id skips
        // the cancel.
        notiId?.let {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(it.toInt())
        }

        requireViewById<TextView>(ViewIds.notificationTitle).text = title
        requireViewById<TextView>(ViewIds.notificationBody).text = body
        // Shows the bold label above the value; a null timestamp is rendered as the text "null" by
        // the string concatenation.
        requireViewById<TextView>(ViewIds.accessTime).text = Html.fromHtml("<b>" + applicationContext.getString(ResIds.accessTimeLabel) + "</b><br>" + timeStamp , -1)
        requireViewById<TextView>(ViewIds.deviceInfo).text = Html.fromHtml("<b>" + applicationContext.getString(ResIds.deviceLabel) + "</b><br>" + deviceInfo , -1)
        requireViewById<Button>(ViewIds.reportButton).setOnClickListener { view -> reportSuspicious(deviceInfo, view) }
        requireViewById<Button>(ViewIds.dismissButton).setOnClickListener { view -> dismissClicked(view) }
    }

    private fun reportSuspicious(
        deviceInfo: String?,
        view: View?
    ) {
        // Sends a "suspicious" response with the store id and action id read again from the
        // intent, plus the device info.
        CasEventHandler.logUserResponse(
            intent.getStringExtra("storeId"),
            UserResponseInfo(
                "suspicious",
                intent.getStringExtra("actionId"),
                deviceInfo
            )
        )
        finish()
    }

    /**
     * Closes without reporting anything.
     */
    private fun dismissClicked(view: View?) {
        finish()
    }

}
