/*
 * Builds notification channels and builders that share one channel-id scheme. The id is a fixed
 * prefix plus the given name, so a builder made with the same name posts to the channel created
 * for it.
 */
package com.pelvaro.client.Receiver.util;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.util.Log;

public class NotificationUtility {

    private static final String DEFAULTRINGTONE = "content://settings/system/notification_sound";
    private static final String TAG = "NotificationUtility";
    private static final String sChannelId = "com.pelvaro.Receiver";

    /**
     * Plain concatenation with no separator, so "High" gives "com.pelvaro.ReceiverHigh"; an empty
     * name yields the bare prefix.
     */
    public String getchannelId(String priority) {
        String channelId = sChannelId + priority;
        return channelId;
    }

    /* Creates a notification channel whose id is derived from the channel name.
    */
    @TargetApi(Build.VERSION_CODES.O)
    public void createNotificationChannel(Context context, CharSequence channelName, int importanceLevel) {
        NotificationManager notificationmanager = (NotificationManager) context.getSystemService
                (Context.NOTIFICATION_SERVICE);
        // Without a notification manager, only a log line is written and no channel is created.
        if (notificationmanager != null) {
            // The display name doubles as the id suffix, so renaming a channel changes its id and
            // creates a separate channel.
            String channelId = getchannelId(channelName.toString());
            NotificationChannel notificationchannel = new NotificationChannel(channelId, channelName, importanceLevel);
            notificationchannel.enableLights(true);
            Uri soundUri = Uri.parse(DEFAULTRINGTONE);
            // Null audio attributes leave the sound's usage attributes to the platform default.
            notificationchannel.setSound(soundUri, null);

            notificationmanager.createNotificationChannel(notificationchannel);
        } else
            Log.i(TAG, "Notification Manager is null");
    }

    public NotificationCompat.Builder getNotificationBuilder(Context context, String channelName) {
        String channelId = getchannelId(channelName);
        // The builder does not check that the channel exists; createNotificationChannel must run
        // first for the id to match.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        return builder;
    }
}
