/*
 * Implements SessionEntryStorage as a single shared object that forwards each count, load and save
 * call straight to the shared ReceiverSqliteHelper, adding no logic of its own, so every result
 * and failure comes from that helper.
 */
package com.pelvaro.client.Receiver.repository.storage;

import java.util.Hashtable;

public class StorageIndexImpl implements SessionEntryStorage{

    private final ReceiverSqliteHelper storage;

    /**
     * The instance is built when getInstance first touches this holder, and class initialization
     * runs once, so every caller gets the same object.
     */
    private abstract static class InstanceHolder {
        static final StorageIndexImpl instance = new StorageIndexImpl();
    }

    private StorageIndexImpl() {
        storage = ReceiverSqliteHelper.getInstance();
    }

    public static SessionEntryStorage getInstance() {
        return InstanceHolder.instance;
    }


    @Override
    public int countEntries(String storeId) {
        return storage.countLeaseRows(storeId);
    }

    @Override
    public Hashtable loadEntries(String storeId){
        return storage.getLeaseTable(storeId);
    }
    @Override
    public boolean saveEntry(String bid, String visitInt,String appMruList,String rda,String bro,String poly) {
        return storage.updateLease(bid, visitInt, appMruList, rda, bro, poly);
    }
}
