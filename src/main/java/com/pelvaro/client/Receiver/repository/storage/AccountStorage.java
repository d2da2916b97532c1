package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

/**
 * Gives access to the account's server URL, store name, user name, password and auth token.
 */
public interface AccountStorage {
    boolean containsKey(String key);

    String getAuthToken();

    String getPassword();

    String getServerUrl();

    String getStoreName();

    String getUserName();

    boolean hasAccess(String key);

    boolean isAllowed(String key);

    boolean isCached(String key);

    int getVersion();

    /**
     * Binds the StoreFront store with two extra strings and reports whether that worked.
     */
    boolean bindStore(StoreFrontStore storeFrontStore, String first, String second);

    boolean removeEntry(String key);
}
