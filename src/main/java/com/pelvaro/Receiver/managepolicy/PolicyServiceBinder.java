/*
 * Connects to PolicyService and, once bound, hands the service to the subscriber that started the
 * bind as a Policy.
 */
package com.pelvaro.Receiver.managepolicy;

import io.reactivex.ObservableEmitter;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class PolicyServiceBinder extends AbstractServiceConnector {
    Policy policy;

    public PolicyServiceBinder(ObservableEmitter observableEmitter, Context context) {
        super(observableEmitter, context);
    }

    @Override
    public Intent createIntent(Context context) {
        return new Intent(context, PolicyService.class);
    }

    @Override
    public void onBound(IBinder iBinder) {
        Policy asInterface = Policy.PolicyStub.asInterface(iBinder);
        // Stored before onNext, so a subscriber that receives this binder can use policy at once.
        this.policy = asInterface;
        this.emitter.onNext(this);
    }
}
