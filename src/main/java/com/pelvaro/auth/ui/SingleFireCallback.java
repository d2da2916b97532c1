package com.pelvaro.auth.ui;

import citrix.auth.api.CredentialMap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * <b>PLATFORM:</b> Android
 *
 * <b>PURPOSE:</b>
 * Proxies any DialogCallback and allows it to be called once successfully. All subsequent calls to any of the
 * {@link DialogCallback DialogCallback's} methods are silently ignored.
 *
 * @exclude
 */
public class SingleFireCallback implements DialogBuilder.DialogCallback{
    private final DialogBuilder.DialogCallback delegate;
    private final AtomicInteger callGuard = new AtomicInteger(0);
    /**
     * Each wrapper counts calls across all three methods, so one instance serves exactly one
     * request.
     */
    public SingleFireCallback(DialogBuilder.DialogCallback delegate) {
        this.delegate = delegate;
    }
    @Override
    public void onSuccess(CredentialMap bitmapInfo) {
        // getAndIncrement is atomic, so exactly one caller across threads sees 0 and reaches the
        // delegate.
        if (callGuard.getAndIncrement()==0){
            delegate.onSuccess(bitmapInfo);
        }
    }
    @Override
    public void onCancel() {
        if (callGuard.getAndIncrement()==0) {
            delegate.onCancel();
        }
    }
    @Override
    public void onError(Exception e){
        if (callGuard.getAndIncrement()==0) {
            delegate.onError(e);
        }
    }
}
