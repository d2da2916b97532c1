package com.pelvaro.Receiver.managepolicy;

import io.reactivex.Observable;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the managed policy from PolicyService. The service connection arrives on the main thread,
 * so a read made there takes the policy straight from PolicyImpl instead of waiting for it.
 */
public class PolicyClient {
    private static PolicyClient instance;
    private final Context context;
    private final PolicyConnectionFactory connectionFactory = new PolicyConnectionFactory();

    private PolicyClient(Context context) {
        this.context = context;
    }

    public static synchronized PolicyClient getInstance(Context context) {
        if (instance == null) {
            instance = new PolicyClient(context.getApplicationContext());
        }
        return instance;
    }

    private Bundle readAll() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return new PolicyImpl(new PolicyCallbackImpl(), context).getAll();
        }
        PolicyServiceBinder binder = (PolicyServiceBinder) connectionFactory.createObservable(context).blockingFirst();
        try {
            return binder.policy.getAll();
        } catch (RemoteException e) {
            return null;
        } finally {
            binder.unbind();
        }
    }

    public Map.Entry<String, Object> getArray(String key) {
        Bundle all = readAll();
        return new AbstractMap.SimpleImmutableEntry<>(key, all == null ? null : all.getParcelableArray(key));
    }

    /**
     * Emits whether the policy's "stores" list holds a store whose url is one of storeKeys.
     */
    public Observable<Boolean> containsPublishedStore(List<String> storeKeys) {
        return Observable.fromCallable(() -> {
            Parcelable[] stores = (Parcelable[]) getArray("stores").getValue();
            if (stores != null) {
                for (Parcelable store : stores) {
                    String url = store instanceof Bundle ? ((Bundle) store).getString("url") : null;
                    if (url != null && storeKeys.contains(url)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }
}
