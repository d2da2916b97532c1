/*
 * Callback through which a listener is told that the store with the given id has changed.
 */
package com.pelvaro.client.Receiver.repository.storage;

public interface StoreChangeListener {

    void notifyStoreChanged(String storeId);
}
