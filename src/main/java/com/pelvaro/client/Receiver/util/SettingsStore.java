package com.pelvaro.client.Receiver.util;

import android.os.Binder;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

/**
 * Carries a store to another screen of the app inside a Bundle (Bundle.putBinder), without
 * serializing it.
 */
public class SettingsStore extends Binder {
    private final IStoreRepository.UserStoreInput storeInput;

    public SettingsStore(IStoreRepository.UserStoreInput storeInput) {
        this.storeInput = storeInput;
    }

    public IStoreRepository.UserStoreInput getStoreInput() {
        return storeInput;
    }
}
