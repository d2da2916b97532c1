/*
 * Declares per-Store resource records: add and remove by resource id with data, each returning an
 * int, and list the resources for a user name.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.List;

public interface ResourceStorage {
    int addResource(Store store, String rid, String data);

    List getResources(Store store, String userName);

    int removeResource(Store store, String rid, String data);
}
