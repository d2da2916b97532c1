package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.exceptions.AMSystemException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Operations on the saved stores, their resources, credentials and login state.
 */
public interface IStoreRepository
{

    /**
     * Identifies a store by SRID and address. The version is kept but never read.
     */
    public class StoreIdentity
    {
        private int version; // unused

        public StoreIdentity(String storeSRID, String storeAddress, int storeVersion)
        {
            this.srid = storeSRID;
            this.address = storeAddress;
            this.version = storeVersion;
        }

        public String getAddress()
        {
            return this.address;
        }

        public String getSrid()
        {
            return this.srid;
        }

        /**
         * An empty SRID counts as absent, the same as null.
         */
        public boolean hasSrid()
        {
            return this.srid != null && !this.srid.isEmpty();
        }

        private String srid;
        private String address;
    }

    /**
     * Pairs the text the user entered with the store it resolved to.
     */
    public class UserStoreInput
    {
        public UserStoreInput(String userInput, Store store)
        {
            this.userInput = userInput;
            this.store = store;
        }

        public Store getStore()
        {
            return store;
        }

        public String getUserInput()
        {
            return userInput;
        }

        @Override
        public String toString()
        {
            // Throws if the store is null.
            return "User Input='" + userInput + "\n, Store=" + store.toString() + "\n}\n";
        }

        private final String userInput;
        private final Store store;
    }

    void saveStoreFront(StoreFrontStore store);

    public String getLastStoreId();

    public void clearAll();

    public void processInput(UserStoreInput input, int version, String resolvedURL, String defaultStoreId);

    /**
     * Results are returned by filling the passed-in version holder and builders, so callers must
     * supply mutable instances.
     */
    UserStoreInput resolveInput(AtomicInteger version, StringBuilder resolvedURL, StringBuilder defaultStoreId);


    public List filterResources(Store store, String accountId, IResourceFilter.FilterType type);
    public String getDefaultStoreId();
    public void removeStore(Store store);
    public int indexOfStore(String attr, Store accounts);
    public List getResourcesFor(Store store);
    public void setLastSync(StoreFrontStore storeid, long syncTimeInMillis);
    public boolean isStoreAvailable(String accountId);
    public void storeCredentials(String username, String password, String accountId);
    public int addStores(String attr, List accounts);
    public UserStoreInput getStoreByAddress(String accountId);
    public List getStores();
    public String getStoreName(String accountId);
    public boolean hasStores();
    public void setDirty(StoreFrontStore storeid, boolean onOff);
    public List getAllStores();
    public String getStoreUrl(String storeAttr);
    public UserStoreInput findStore(String storeAttr);
    public void updateStore(String attr, Store accounts);
    public boolean isStoreRemoved(String accountId);
    public UserStoreInput createStore(String setting, Store accounts);
    public int countStores(String attr, Store account);
    public void logOut(LogoutState state);
    public void reloadStore(StoreFrontStore presentstorefront);
    public boolean isLoggedIn();
    public void reset();
    public List getStoresForUser(boolean associateUserAccountWithState);
    public String getStoreAddress(String storeName);
    public boolean isStoreActive(Store store);
    public boolean isStoreAllowed(String accountId);
    public AMParams.AMStoreConfig getStoreConfig(String accountId) throws AMSystemException;
    public void deleteStore(String accountId);
    public void notifyLogout(IStoreRepository.LogoutState state);
    public int getStoreVersion(String sourceLr, Store store);
    public AccountStorage getAccountStorage();

    /**
     * Controls whether logout is broadcast to other listeners, skips AML logout, or wipes the
     * token.
     */
    public enum LogoutState
    {
        sendLogoffBroadcastToOtherListeners,
        dontSendLogoffBroadcastToOtherListeners,
        dontlogOutAML,
        wipeToken
    }


}
