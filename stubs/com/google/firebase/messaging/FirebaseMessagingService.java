// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (see FirebaseMessaging). A plain bound-less
// service whose callbacks the subclass overrides; no push service delivers to it here. Used by
// FirebasePushService.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
