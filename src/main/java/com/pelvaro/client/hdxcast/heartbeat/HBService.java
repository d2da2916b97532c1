/*
 * Runs as a foreground service so that it keeps running while the app casts. On creation it builds
 * a notification whose tap opens the app's launcher activity, makes sure the notification channel
 * exists, and calls startForeground with that notification. Binding hands every client the same
 * empty binder, and unbinding cancels the timer if one is set. Start and destroy only log and
 * defer to the default Service behaviour.
 */
package com.pelvaro.client.hdxcast.heartbeat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;

import app.resources4.DrawableIds;
import app.resources4.StringIds;

public class HBService extends Service {

    private Timer timer = null;
    /**
     * A single instance is created per service and returned by every onBind call, so all bound
     * clients receive the same object.
     */
    private HBBinder binder = new HBBinder();
    private Context context;

    public void onCreate(){
        Log.i("HubScreen", "HBService.onCreate");
        super.onCreate();
        context = this;
        // Only the component of the package's launch intent is used; it is copied into a fresh
        // intent below.
        Intent intentStartMain = getPackageManager().getLaunchIntentForPackage(getPackageName());

        Intent intent = new Intent();
        intent.setComponent(intentStartMain.getComponent());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is needed because the activity is started from a pending intent outside any
        // existing activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,0);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle("Citrix Casting")
                .setContentText(getText(StringIds.serviceNotificationText))
                .setSmallIcon(DrawableIds.ic_hub_notification)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[] { 0, 1000, 1000,1000})
                .setTicker("here is ticker");

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationChannelId = "Citrix Workspace Hub";
        // The channel is created only when it is absent, so the settings below apply on first
        // creation only and an existing channel keeps the settings it already has.
        if (notificationManager.getNotificationChannel(notificationChannelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId,
                    notificationChannelId,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Citrix Casting is running");
            notificationChannel.enableLights(true);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attributes);
            notificationManager.createNotificationChannel(notificationChannel);
        } else{
            Log.i("HubScreen", "workspace Hub channel existing.");
        }
        // The same string serves as both the channel id and its visible name, and it must match
        // the id checked above.
        builder.setChannelId(notificationChannelId);
        Notification notification = builder.build();
        // Promotes the service to the foreground with notification id 1, which keeps the
        // notification visible while the service runs.
        startForeground(1, notification);

    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("HubScreen", "HBService.onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }
    public void onDestroy(){
        Log.i("HubScreen", "HBService.onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("HubScreen", "HBService.onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The timer is cancelled before the default unbind handling, which returns false, so
        // onRebind is not requested.
        if (timer != null) timer.cancel();
        return super.onUnbind(intent);
    }

    /**
     * Declares no methods, so clients can use the binder returned by onBind only as a handle to
     * the service.
     */
    public class HBBinder extends Binder{
    }

}
