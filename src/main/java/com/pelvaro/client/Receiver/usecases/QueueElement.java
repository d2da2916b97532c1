/*
 * Bundles a use case with its request and callback, so the three can be held and passed on as one
 * unit. All three are final and are set only in the constructor, and each getter returns the
 * reference it was given.
 */
package com.pelvaro.client.Receiver.usecases;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.usecases.callbacks.ICallBack;

public class QueueElement<T extends UseCase.Request, U extends UseCase.Response, V extends ICallBack> {

    @NonNull
    private final UseCase<T, U> mUseCase;

    @NonNull
    private final T mRequest;

    @NonNull
    private final V mCallback;


    public QueueElement(@NonNull final UseCase<T,U> useCase, @NonNull final T request, @NonNull final V callback ) {
        mUseCase = useCase;
        mRequest = request;
        mCallback = callback;
    }

    @NonNull
    public UseCase<T, U> getUseCase() {
        return mUseCase;
    }

    @NonNull
    public T getRequest() {
        return mRequest;
    }

    @NonNull
    public V getCallback() {
        return mCallback;
    }

    @Override
    public String toString() {
        // Prints all three parts through their own toString, so a logged element shows what will
        // run and who is notified.
        final StringBuilder sb = new StringBuilder("QueueElement{");
        sb.append("mUseCase=").append(mUseCase);
        sb.append(", mRequest=").append(mRequest);
        sb.append(", mCallback=").append(mCallback);
        sb.append('}');
        return sb.toString();
    }
}
