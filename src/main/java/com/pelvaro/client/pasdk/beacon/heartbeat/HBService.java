/*
 * Runs a bound foreground service that polls an app-status URL on a timer and tells a registered
 * ServiceStopCallback when the polled app has stopped or its status could not be read. onCreate
 * puts the service in the foreground with a notification. A client binds to get a HeartbeatBinder,
 * calls setCallback, then calls startPolling. setCallback must come first because the poll
 * callbacks call statusCallback directly. Unbinding cancels the timer, and so do both stop paths.
 */
package com.pelvaro.client.pasdk.beacon.heartbeat;

import beacon.hub.AppStatusCallback;
import beacon.hub.AppStatusPoller;
import beaconservice.ServiceStopCallback;

import app.resources4.StringIds;

import com.pelvaro.client.pasdk.beacon.HubUtil;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;

public class HBService extends Service {

    private HeartbeatBinder binder = new HeartbeatBinder();
    private Timer timer;
    private ServiceStopCallback statusCallback;
    private Context context;

    /**
     * Scans running services for one whose class name matches and returns that entry's foreground
     * flag; returns false when none matches. It is used only in a log line.
     */
    private static boolean isServiceForeground(Context context, Class serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }

        return false;
    }

    @Override
    public void onCreate() {
        Log.i("BeaconRanger", "HBService.onCreate");
        super.onCreate();
        // Kept so the inner HeartbeatBinder can pass a Context to isServiceForeground.
        context = this;
        startForeground(1, HubUtil.buildNotification(this, getString(StringIds.serviceNotificationText), false));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BeaconRanger", "HBService.onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("BeaconRanger", "HBService.onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // timer stays null until startPolling has run, so this check covers an unbind without
        // polling.
        if (timer != null)
            timer.cancel();

        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i("BeaconRanger", "HBService.onDestroy");
        super.onDestroy();
    }

    public class HeartbeatBinder extends Binder {
        public void startPolling(String url) {
            Log.i("BeaconRanger", "HBService is running in foreground?" + isServiceForeground(context, HBService.class));
            // The field is replaced so that onUnbind and the poll callbacks below cancel this
            // timer.
            timer = new Timer();
            timer.schedule(new AppStatusPoller(new AppStatusCallback() {
                // Counts consecutive failed status reads; any definite running or stopped answer
                // resets it.
                int failureCount = 0;

                @Override
                public void onRunning() {
                    failureCount = 0;
                    Log.i("BeaconRanger", "HBService.wfica is running.");
                }

                @Override
                public void onStopped() {
                    failureCount = 0;
                    Log.i("BeaconRanger", "HBService.wfica is not running.");
                    // Cancelling first stops further polls before the client is told the app
                    // stopped.
                    timer.cancel();

                    statusCallback.onServiceStopped();
                }

                @Override
                public void onFailure() {
                    Log.w("BeaconRanger", "HBService.failed to get status.");

                    // The first poll runs after 100 ms, then one runs every 5000 ms. If every read
                    // fails, the fifth failure comes near 20.1 s (0.1, 5.1, 10.1, 15.1, 20.1 s),
                    // and the client is then told to stop.
                    failureCount++;
                    if (failureCount >= 5) {
                        Log.i("BeaconRanger", "Could not get status for 5 times.");
                        timer.cancel();
                        statusCallback.onServiceStopped();
                    }
                }
            }, url), 100, 5000);
        }

        public void setCallback(ServiceStopCallback callback) {
            statusCallback = callback;
        }
    }
}
