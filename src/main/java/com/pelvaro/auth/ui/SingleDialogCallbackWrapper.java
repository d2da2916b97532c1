package com.pelvaro.auth.ui;

import citrix.auth.api.CredentialMap;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/*
 * This class ensures only a single call (onSuccess,
 * onCancel, or onError) reaches the wrapped callback.
 * <p>
 * If an attempt to call more than one function is made, only the first call will
 * be used; all other calls will be ignored.
 */
public class SingleDialogCallbackWrapper implements DialogBuilder.DialogCallback {

    /**
     * Counts the calls made; only the first one is forwarded.
     */
    private final AtomicInteger mCallsMade = new AtomicInteger(0);

    /**
     * The original callback to wrap
     */
    private final DialogBuilder.DialogCallback mCallback;

    /**
     * Wraps a {@link DialogBuilder.DialogCallback} under
     * a thin layer of protection to be sure no two calllbacks are used.
     *
     * @param wrapper the callback to wrap under this thin facade
     */
    public SingleDialogCallbackWrapper(@NotNull DialogBuilder.DialogCallback wrapper) {
        mCallback = wrapper;
    }

    @Override
    public void onSuccess(CredentialMap map) {
        if (mCallsMade.getAndIncrement() == 0) {
            mCallback.onSuccess(map);
        }
    }

    @Override
    public void onCancel() {
        if (mCallsMade.getAndIncrement() == 0) {
            mCallback.onCancel();
        }
    }

    @Override
    public void onError(Exception exception) {
        if (mCallsMade.getAndIncrement() == 0) {
            mCallback.onError(exception);
        }
    }
}
