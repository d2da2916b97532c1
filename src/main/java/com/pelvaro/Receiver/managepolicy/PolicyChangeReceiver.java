/*
 * Reacts to a broadcast by reloading the managed restrictions and then telling every registered
 * listener that the policy changed.
 */
package com.pelvaro.Receiver.managepolicy;

import com.pelvaro.sdk.logging.api.Log;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PolicyChangeReceiver extends BroadcastReceiver {
    private final PolicyCallbackImpl callbackImpl;
    private final PolicyImpl policyImpl;

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        Log.d("Policy Receiver", "Received broadcast");
        // Reloading first means listeners that read policy values inside onPolicyChanged already
        // see the new ones.
        this.policyImpl.loadRestrictions();
        this.callbackImpl.onPolicyChanged();
    }

    public PolicyChangeReceiver(PolicyImpl policyImpl2, PolicyCallbackImpl policyCallbackImpl) {
        this.callbackImpl = policyCallbackImpl;
        this.policyImpl = policyImpl2;
    }
}
