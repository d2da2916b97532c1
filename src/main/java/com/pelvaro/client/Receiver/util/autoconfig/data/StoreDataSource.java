/*
 * Gives autoconfig the device's saved stores: their configuration references, the current store
 * URL, the full store list, and adding or removing stores for one input.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;

import java.util.List;

/**
 * The stores saved on the device, as autoconfig sees them.
 */
public interface StoreDataSource {
    List<ConfigurationUrl> getLocalConfigurationReferences();

    String getCurrentStoreUrl();

    List<Store> loadCurrentStores();

    int addStores(String aInput, List<Store> aStores);

    void removeStores(String aSelectedServer, List<Store> aStores);
}
