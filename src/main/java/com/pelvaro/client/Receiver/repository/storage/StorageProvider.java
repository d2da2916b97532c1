package com.pelvaro.client.Receiver.repository.storage;

import java.util.List;

/**
 * A process-wide AppRecordStorage whose methods each forward their arguments to the
 * ReceiverSqliteHelper singleton and return its result unchanged.
 */
public class StorageProvider implements AppRecordStorage
{
    /**
     * Fetched once, when the single instance is built.
     */
    final private ReceiverSqliteHelper storage = ReceiverSqliteHelper.getInstance();

    private StorageProvider() {}


    /**
     * The holder class is loaded only on the first getInstance call, and JVM class initialization
     * builds the instance exactly once, even with concurrent callers.
     */
    private abstract static class InstanceHolder {
        static final StorageProvider instance = new StorageProvider();
    }
    public static AppRecordStorage getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public int updateApp(String id, String cardJson) {
        // updateApp forwards to countServiceEndpoints and returns that int as its result.
        return storage.countServiceEndpoints(id, cardJson);
    }

    @Override
    public int insertApp(String id, String appGroupId, String endpoint, String title, String iconUrl) {
        return storage.addPinnedApp(id, appGroupId, endpoint, title, iconUrl);
    }



    @Override
    public List listApps(String groupId) {
        return storage.getServiceEndpoints(groupId);
    }

}
