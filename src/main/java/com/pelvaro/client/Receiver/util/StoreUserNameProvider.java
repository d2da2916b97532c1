package com.pelvaro.client.Receiver.util;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;

import app.factory.ServiceFactory2;

/**
 * Looks up the signed-in user's full name of a saved store by the store's nickname.
 */
public final class StoreUserNameProvider {
    private static final StoreUserNameProvider INSTANCE = new StoreUserNameProvider();

    private StoreUserNameProvider() {
    }

    public static StoreUserNameProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The full user name of the saved store whose nickname is storeName, "" when none matches.
     */
    public String getUserName(String storeName) {
        if (storeName == null || storeName.isEmpty()) {
            return "";
        }
        for (IStoreRepository.UserStoreInput wrapper : ServiceFactory2.createStoreRepository().getStoreWrappers()) {
            Store store = wrapper.getStore();
            if (store != null && storeName.equals(store.getNickname())) {
                String userName = store.getFullUserName();
                return userName == null ? "" : userName;
            }
        }
        return "";
    }
}
