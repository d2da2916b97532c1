/*
 * Builds an Observable that binds to the policy service once for each subscriber; each
 * subscription creates its own PolicyServiceBinder, which emits itself when the connection is
 * made.
 */
package com.pelvaro.Receiver.managepolicy;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

class PolicyConnectionFactory {
    private static void connect(Context context, ObservableEmitter observableEmitter) {
        new PolicyServiceBinder(observableEmitter, context).bind();
    }

    public Observable createObservable(final Context context) {
        return Observable.create(observableEmitter -> connect(context, observableEmitter));
    }

    public Map newEmptyMap() {
        return new HashMap(7);
    }
}
