/*
 * Receives Firebase pushes and turns their data payloads into system notifications.
 * onMessageReceived checks two stored flags, parseNotificationData rebuilds a RemoteNotification
 * from the payload map, and sendNotification validates it, formats title and body with the format
 * settings in sharedPref and passes the result to NotificationBuilderHelper. Approval messages,
 * when their feature flag is on, get approve and dismiss actions; all others get a plain
 * notification that reopens SplashActivity.
 */
package com.pelvaro.client.Receiver.fcm

import android.app.PendingIntent
import android.content.Intent
import com.pelvaro.client.Receiver.common.AppLogger
import com.pelvaro.client.Receiver.common.AppPreferences
import com.pelvaro.client.Receiver.fcm.common.RemoteNotification
import com.pelvaro.client.Receiver.ui.activities.SplashActivity
import com.pelvaro.client.Receiver.util.AppPreferences2
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.squareup.moshi.JsonAdapter
import flags.FeatureFlags
import formatter.MessageFormatter
import java.security.SecureRandom
import org.koin.android.ext.android.inject
import org.koin.core.KoinComponent
import org.koin.core.qualifier.named
import app.params.RequestParams
import resources.ResourceIds

class FirebasePushService : FirebaseMessagingService(), KoinComponent {

    private val TAG = "FirebasePushService"

    /**
     * Two preference stores are in use: in this class this one only holds the personal-profile
     * switch, while sharedPref holds registration, store and format values.
     */
    private val applicationPreference: AppPreferences2 by inject()

    private val notificationAdapter: JsonAdapter<RemoteNotification> by inject(
        named("remoteNotificationAdapter")
    )

    private val mapAdapter: JsonAdapter<Map<String, String>> by inject(
        named("mapOfStringAdapter")
    )

    private val sharedPref: AppPreferences by inject(
        named("defaultSharedPreference")
    )

    private val notificationBuilderHelper: NotificationBuilderHelper by inject()

    /**
     * Returns 1000 to 9998, since nextInt(8999) yields 0..8998 before 1000 is added. The value is
     * both the notification id and the request code, so a repeated value makes the newer
     * notification replace the older one.
     */
    private fun generateRandom(): Int {
        val randomInteger = SecureRandom().nextInt(8999) + 1000
        return randomInteger
    }

    /**
     * Only logs the event; the token is neither stored nor sent here.
     */
    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        com.pelvaro.client.Receiver.util.AppLogger.traceError2(TAG, "push:new Token generated for the app")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The personal-profile switch is checked first, so nothing is parsed while it is set.
        if (applicationPreference.getBoolean("disableCWAOnPersonalProfile", false)) {
            AppLogger.instance.logInfo(TAG, "CWA is disabled on personal profile")
            return
        }
        val data = remoteMessage.data
        data.isEmpty()
        var remoteNotification: RemoteNotification? = null
        // Unregistered devices drop every payload after logging it; nothing is queued for later.
        if (sharedPref.getBoolean("sharedPrefDeviceRegistered", false)) {
            AppLogger.instance.logVerbose(TAG, "Message data payload received")
            remoteNotification = parseNotificationData(remoteMessage.data)
            sendNotification(remoteNotification)
        } else AppLogger.instance.logInfo(
            TAG,
            "Message data payload received, device not registered"
        )
    }

    /**
     * Parse the notification data payload
     */

    fun parseNotificationData(data: Map<String, String>?): RemoteNotification? {
        var remoteNotification: RemoteNotification? = null;
        if (data == null || data.isEmpty()) {
            AppLogger.instance.logWarning(TAG, "No data in push notification")
        } else {
            // The map is turned back into JSON so the RemoteNotification adapter can bind its
            // fields. Only AssertionError is caught, so other exceptions from either adapter reach
            // onMessageReceived. Null, empty or failed input returns null.
            try {
                val jsonString = mapAdapter.toJson(data)
                remoteNotification = notificationAdapter.fromJson(jsonString)
            } catch (e: AssertionError) {
                AppLogger.instance.logWarning(
                    TAG,
                    " Error while parsing the new workflow template notification data"
                )
            }
        }
        return remoteNotification
    }

    /**
     * Dispatch notification
     */
    internal fun sendNotification(message: RemoteNotification?) {
        val notificationId = generateRandom()
        // A null result from parsing or a missing title or body ends here without posting.
        if (message == null || !isValid(message)) return
        val params = RequestParams.create()
            .setFirst(sharedPref.getString("dateFormat", ""))
            .setSecond(sharedPref.getString("timeFormat", ""))
            .setThird(sharedPref.getString("decimalSeparator", ""))
            .setFourth(sharedPref.getString("thousandSeparator", ""))
        val title = MessageFormatter.format(message.title, params)
        val body = message.messageBody?.let { MessageFormatter.format(it, params) } ?: ""
        val intent = Intent(this, SplashActivity::class.java)
        intent.putExtra("Action", "Launch")
        intent.putExtra("Srid", sharedPref.getString("sharedPrefStoreInstanceId", ""))
        intent.putExtra("PushPayload", message.dataForUI)
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing SplashActivity on top instead
        // of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        com.pelvaro.client.Receiver.util.AppLogger.traceError2(TAG, "notification type: " + message.notificationType)
        // Needs the flag and a category of APPROVE in any letter case; actionId and
        // notificationType must then be non-null, or !! throws NullPointerException.
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.featureApprovalNotification) &&
            message.category.equals("APPROVE", ignoreCase = true)
        ) {

            val storeId = sharedPref.getString("sharedPrefStoreId", "")
            notificationBuilderHelper.notifySuspiciousNotification(
                storeId,
                title,
                body,
                message.dateTimeOfAccess,
                message.device,
                notificationId,
                message.actionId!!,
                message.notificationType!!
            )
        } else {
            val pendingIntent = getPendingIntent(intent, notificationId)
            notificationBuilderHelper.notifyDefaultNotification(
                title,
                body,
                pendingIntent,
                notificationId
            )
        }
    }

    /**
     * Using the random number as the request code gives each notification its own PendingIntent;
     * FLAG_IMMUTABLE keeps its intent from being altered.
     */
    fun getPendingIntent(currentActivity: Intent, randomNumber: Int): PendingIntent? {
        return PendingIntent.getActivity(this, randomNumber, currentActivity, PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Title and body must both be non-null and non-empty, so a push with only a title is rejected.
     */
    internal fun isValid(message: RemoteNotification): Boolean {
        return !message.title.isNullOrEmpty() && !message.messageBody
            .isNullOrEmpty()
    }
}
