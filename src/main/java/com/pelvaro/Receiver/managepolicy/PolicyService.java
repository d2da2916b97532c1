package com.pelvaro.Receiver.managepolicy;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Serves the app restrictions to bound clients and tells their callbacks when the restrictions change.
 */
public class PolicyService extends Service {
    private PolicyImpl policyImpl;
    private PolicyChangeReceiver receiver;

    @Override
    public void onCreate() {
        super.onCreate();
        PolicyCallbackImpl callbackImpl = new PolicyCallbackImpl();
        policyImpl = new PolicyImpl(callbackImpl, this);
        receiver = new PolicyChangeReceiver(policyImpl, callbackImpl);
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return policyImpl;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
