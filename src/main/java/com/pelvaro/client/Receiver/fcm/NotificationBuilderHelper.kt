/*
 * Builds and posts the app's push notifications on one shared channel. Construction creates the
 * high-importance channel if it does not exist yet; both notify methods then configure a
 * NotificationCompat builder on that channel and post it through the cached NotificationManager
 * under the caller's id. The suspicious variant adds a details screen as the tap target and two
 * broadcast actions aimed at NotificationActionReceiver, all carrying the same extras keyed by the
 * companion constants.
 */
package com.pelvaro.client.Receiver.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.pelvaro.client.Receiver.ui.activities.NotificationViewerActivity
import org.koin.core.KoinComponent
import app.resources2.ColorIds
import app.resources2.DrawableIds
import resources.IconIds
import resources.ResourceIds

/**
 * Extends ContextWrapper so getSystemService, getString and resources resolve against the wrapped
 * context.
 */
class NotificationBuilderHelper(context: Context?) : ContextWrapper(context), KoinComponent {

    private var notificationManager: NotificationManager? = null
    /**
     * Default notification sound, read once per instance and shared by both builders.
     */
    private val defaultSoundUri: Uri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    /**
     * Runs on construction so the channel exists before any notify call posts to it.
     */
    init {
        createDefaultNotificationChannel(context, getManager())
    }

    private fun getLargeIcon(): Int {
        return IconIds.notificationLargeIcon
    }

    private fun getSmallIcon(): Int {
        return DrawableIds.notificationSmallIcon
    }

    /**
     * Fetched on first call and cached; later calls return the same manager.
     */
    private fun getManager(): NotificationManager {
        if (notificationManager == null) {
            notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return notificationManager!!
    }

    fun notifyDefaultNotification(
        title: String,
        body: String,
        pendingIntent: PendingIntent?,
        notificationId: Int
    ) {
        // Posting with an id that is already shown replaces that notification; auto-cancel removes
        // it when tapped, which fires pendingIntent if one was given.
        val notificationBuilder =
            NotificationCompat.Builder(applicationContext, DEFAULT_NOTIFICATION_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setLargeIcon(
                    BitmapFactory.decodeResource(resources, getLargeIcon())
                )
                .setPriority(
                    NotificationCompat.PRIORITY_HIGH
                )
        notify(notificationId, notificationBuilder)
    }

    fun notifySuspiciousNotification(
        storeId: String?,
        title: String,
        body: String,
        dateTimeOfAccess: String?,
        device: String?,
        notificationId: Int,
        actionId: String,
        type: String,
    ) {
        // The details intent carries the same fields as the broadcast actions below.
        val notiDetailsIntent =
            Intent(applicationContext, NotificationViewerActivity::class.java)
        notiDetailsIntent.putExtra(key_noti_id, notificationId)
        notiDetailsIntent.putExtra(key_title, title)
        notiDetailsIntent.putExtra(key_action, ResourceIds.approveLabel)
        notiDetailsIntent.putExtra(key_body, body)
        notiDetailsIntent.putExtra(key_dateTimeOfAccess, dateTimeOfAccess)
        notiDetailsIntent.putExtra(key_device, device)
        notiDetailsIntent.putExtra(key_storeId, storeId)
        notiDetailsIntent.putExtra(key_actionId, actionId)
        notiDetailsIntent.putExtra(key_type, type)
        // notificationId as request code ties this PendingIntent to its notification, and
        // FLAG_ONE_SHOT lets it fire only once.
        val detailsPendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            notiDetailsIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        // Approve action
        val approveActionIntent = Intent(applicationContext, NotificationActionReceiver::class.java)
        // The action string lets a receiver tell these button taps apart from other broadcasts.
        approveActionIntent.action = key_notiAction
        approveActionIntent.putExtra(key_noti_id, notificationId)
        approveActionIntent.putExtra(key_title, title)
        approveActionIntent.putExtra(
            key_action,
            applicationContext.getString(ResourceIds.approveLabel)
        )
        approveActionIntent.putExtra(key_body, body)
        approveActionIntent.putExtra(key_dateTimeOfAccess, dateTimeOfAccess)
        approveActionIntent.putExtra(key_device, device)
        approveActionIntent.putExtra(key_storeId, storeId)
        approveActionIntent.putExtra(key_actionId, actionId)
        approveActionIntent.putExtra(key_type, type)
        val approvePendingIntent = PendingIntent.getBroadcast(
            this, notificationId, approveActionIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )

        // Dismiss action
        approveActionIntent.putExtra(key_dismissable, true)
        val dismissPendingIntent = PendingIntent.getBroadcast(
            this, notificationId, approveActionIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        // Puts device and access time on their own lines. For example, body "Sign-in", device "X"
        // and time "T" give Sign-in, then "<device label>: X", then "<access time label>: T". A
        // null device or time is written as the text null.
        val bodyWithLL: String = body + "\n" +
                applicationContext.getString(ResourceIds.deviceLabel) + ": " + device + "\n" +
                applicationContext.getString(ResourceIds.accessTimeLabel) + ": " + dateTimeOfAccess

        // Same base settings as the default notification, plus approve and dismiss buttons with no
        // icon (0).
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(applicationContext, DEFAULT_NOTIFICATION_CHANNEL)
                .setContentTitle(title)
                .setContentText(bodyWithLL)
                .setSmallIcon(getSmallIcon())
                .setContentIntent(detailsPendingIntent)
                .setSound(defaultSoundUri)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setLargeIcon(
                    BitmapFactory.decodeResource(resources, getLargeIcon())
                )
                .setPriority(
                    NotificationCompat.PRIORITY_HIGH
                )
                .setStyle(NotificationCompat.BigTextStyle().bigText(""))
                .addAction(
                    0, applicationContext.getString(ResourceIds.approveLabel),
                    approvePendingIntent
                )
                .addAction(
                    0, applicationContext.getString(ResourceIds.dismissLabel),
                    dismissPendingIntent
                )
        notify(notificationId, notificationBuilder)
    }

    /**
     * The builder is built only at post time, so later changes to it need another notify call.
     */
    fun notify(id: Int, notification: NotificationCompat.Builder) {
        getManager().notify(id, notification.build())
    }

    /**
     * Creates the channel only when none with this id exists, so an existing channel keeps its
     * earlier name, importance and light color even if these values change. The light color falls
     * back to Color.BLUE when context is null.
     */
    fun createDefaultNotificationChannel(
        context: Context?,
        notificationManager: NotificationManager
    ) {
        if (notificationManager.getNotificationChannel(DEFAULT_NOTIFICATION_CHANNEL) == null) {
            val channel = NotificationChannel(
                DEFAULT_NOTIFICATION_CHANNEL,
                getString(ResourceIds.defaultChannelName),
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.lightColor =
                context?.getColor(ColorIds.notificationLight) ?: Color.BLUE
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * DEFAULT_NOTIFICATION_CHANNEL names the channel and key_notiAction is the broadcast action;
     * the rest are extra names that any reader of these intents must match exactly.
     */
    companion object {
        const val DEFAULT_NOTIFICATION_CHANNEL = "defaultChannel"
        const val key_noti_id = "noti_id"
        const val key_title = "title"
        const val key_action = "action"
        const val key_body = "body"
        const val key_dateTimeOfAccess = "dateTimeOfAccess"
        const val key_device = "device"
        const val key_storeId = "storeId"
        const val key_notiAction = "com.pelvaro.notification.PERFORM_ACTION"
        const val key_dismissable = "is_dismissable"
        const val key_actionId = "actionId"
        const val key_type = "type"
    }
}
