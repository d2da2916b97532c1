package com.pelvaro.Receiver.managepolicy;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Serves the managed policy to the app's processes through PolicyImpl, reloading it and notifying
 * the registered callbacks whenever the app restrictions change.
 */
public class PolicyService extends Service {
    private PolicyImpl policy;
    private PolicyChangeReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        PolicyCallbackImpl callbacks = new PolicyCallbackImpl();
        policy = new PolicyImpl(callbacks, this);
        receiver = new PolicyChangeReceiver(policy, callbacks);
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return policy;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
