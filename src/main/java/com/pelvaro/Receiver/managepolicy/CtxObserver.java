package com.pelvaro.Receiver.managepolicy;

import com.pelvaro.sdk.logging.api.Log;

import io.reactivex.observers.DisposableObserver;

/**
 * Observes a policy query: the subscriber handles each value, a failure is logged, and the end
 * of the query needs nothing.
 */
public abstract class CtxObserver extends DisposableObserver<Object> {
    @Override
    public void onError(Throwable e) {
        Log.e("ManagePolicy", "Policy query failed", e);
    }

    @Override
    public void onComplete() {
    }
}
