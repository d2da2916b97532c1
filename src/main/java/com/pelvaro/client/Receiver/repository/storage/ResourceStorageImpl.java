/*
 * Provides one shared ResourceStorage that works only with PnaStore instances. It keeps favourite
 * resource ids through ReceiverSqliteHelper and maps them back onto the store's own resource list.
 * Other store types get 0 from both writes, an empty list from getResources and null from
 * getResourceIds.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.ArrayList;
import java.util.List;

public class ResourceStorageImpl implements ResourceStorage {
    /**
     * Fetched once, when the single instance is constructed.
     */
    private final ReceiverSqliteHelper sqliteHelper = ReceiverSqliteHelper.getInstance();

    private ResourceStorageImpl() {
    }

    /**
     * The JVM initializes InstanceHolder on the first call, so the instance is created lazily and
     * only once.
     */
    public static ResourceStorage getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public int addResource(Store store, String rid, String data) {
        if (store instanceof PnaStore) {
            // Writes go through updateEndpoint here, while removeResource below goes through
            // insertEndpoint.
            return this.sqliteHelper.updateEndpoint(store, rid, data);
        }
        return 0;
    }

    @Override
    public List getResources(Store store, String userName) {
        int i;
        List<Resource> localList = new ArrayList();
        if (store instanceof PnaStore) {
            List<Resource> resourceList = ((PnaStore) store).getResourceList();
            // Output follows the order of the stored ids. For example, stored [b, a, x] over
            // resources [a, b] gives [b, a]: x is skipped and both results are flagged as
            // favourites. The flag is set on the store's own Resource objects, and a stored id
            // that appears twice adds the same object twice.
            List<String> storeRids = getResourceIds(store, userName);
            if (!(storeRids == null || resourceList == null)) {
                for (i = 0; i < storeRids.size(); i++) {
                    for (int j = 0; j < resourceList.size(); j++) {
                        if (((Resource) resourceList.get(j)).getId().equals(storeRids.get(i))) {
                            Resource newResource = (Resource) resourceList.get(j);
                            newResource.setFavourite(true);
                            localList.add(newResource);
                            break;
                        }
                    }
                }
            }
        }
        return localList;
    }

    @Override
    public int removeResource(Store store, String rid, String data) {
        if (store instanceof PnaStore) {
            return this.sqliteHelper.insertEndpoint(store, rid, data);
        }
        return 0;
    }

    /**
     * Returns null for a non-PnaStore, which getResources checks before iterating.
     */
    public List getResourceIds(Store store, String username) {
        if (store instanceof PnaStore) {
            return this.sqliteHelper.getEndpoints(store, username);
        }
        return null;
    }

    private static abstract class InstanceHolder {
        static final ResourceStorageImpl INSTANCE = new ResourceStorageImpl();

        private InstanceHolder() {
        }
    }
}
