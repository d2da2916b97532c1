/*
 * Declares the contract for keeping, looking up, activating and logging out configured stores,
 * plus the small value types it passes around. UserStoreInput pairs the text the user typed with a
 * Store object, and that user input is the key handed back to updateStoreCache, addStore and
 * removeStore. Most default methods are aliases that forward straight to one abstract method. The
 * rest add a type check or change a store and then save it through updateStoreCache or addStore.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.client.Receiver.exceptions.AMSystemException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public interface IStoreRepository
{

    /**
     * Value holder for a store's SRID and address; these are fixed once constructed, as no setters
     * exist.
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

        public boolean hasSrid()
        {
            // Both null and an empty string count as having no SRID, so callers need not check
            // each case.
            return this.srid != null && !this.srid.isEmpty();
        }

        private String srid;
        private String address;
    }

    /**
     * Common shape of a store entry: the Store and the raw text it was added under.
     */
    public abstract class StoreRecord
    {
        public abstract Store getStore();

        public abstract String getUserInput();
    }

    /**
     * Immutable pair of user input and Store; getPreferredStore returns the same object as
     * getStore, and getIdentifier the same string as getUserInput.
     */
    public class UserStoreInput extends StoreRecord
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

        public Store getPreferredStore()
        {
            return store;
        }

        public String getIdentifier()
        {
            return userInput;
        }

        public String getUserInput()
        {
            return userInput;
        }

        @Override
        public String toString()
        {
            // The constructor does not reject a null store, and this line then throws
            // NullPointerException.
            return "User Input='" + userInput + "\n, Store=" + store.toString() + "\n}\n";
        }

        private final String userInput;
        private final Store store;
    }

    public void deactivateStore(StoreFrontStore store);

    public String getSelectedStoreId();

    public void logoutAllStorefrontStores();

    public void setCachedState(UserStoreInput storeInput, int resultStatus, String statusSummary, String statusDetail);

    /**
     * Results are returned by filling the passed-in status holder and builders, so callers must
     * supply mutable instances.
     */
    UserStoreInput getCachedState(AtomicInteger resultStatus, StringBuilder statusSummary, StringBuilder statusDetail);


    public List getFilteredResources(Store store, String resourceFilter, IResourceFilter.FilterType resourceFilterType);
    public String getActiveStoreId();
    public void removeFromRegistry(Store store);
    public int updateStoreCache(String storeId, Store store);
    public List getStoreServices(Store store);
    public void setStoreLastSync(StoreFrontStore storeObj, long xaLastsync);
    public boolean isStoreRegistered(String uid);
    public void onStoreUpdated(String storeId, String xaServerUrl, String xaSessionUrl);
    public int addStores(String storeId, List storeList);
    public UserStoreInput getStoreWrapper(String storeId);
    public List getSavedStores();
    public String getStoreIdByAlias(String storeAlias);
    public boolean hasStores();
    public void setStoreEnabled(StoreFrontStore store, boolean enabled);
    public List getAllConfigUris();
    public String getStoreIdentifier(String storeId);
    public UserStoreInput getConfiguredStore(String storeId);
    public void registerStore(String storeId, Store store);
    public boolean hasPrimaryToken(String storeID);
    public UserStoreInput findCachedWrapper(String storeId, Store store);
    public int removeStore(String storeId, Store store);
    public void logout(LogoutState logoutState);
    public void markStoreUpdated(StoreFrontStore store);
    public boolean hasLoggedInStore();
    public void clearCachedWrapper();
    public List getStores(boolean blocking);
    public String getStoreIdByUrl(String xaServerUrl);
    public boolean isStoreAvailable(Store store);
    public boolean setActiveStore(String storeId);
    public AMParams.AMStoreConfig getStoreConfig(String storeID) throws AMSystemException;
    public void setSelectedStoreId(String storeId);
    public void onLogout(LogoutState logoutState);
    /** Clears the PNA sessions and the logged-on store cache before all stores are logged off. */
    public void syncStateOnlogOffAll();
    /**
     * Returns true for every web-interface store, and for a StoreFront store only once
     * isWebUIReady reports true. Any other type gives false, and a null store throws
     * NullPointerException.
     */
    default boolean supportsWebUi(Store store) {
        return store.getStoreType() == Store.StoreType.CITRIX_WI_STORE
                || (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT && store.isWebUIReady());
    }
    public int addStore(String storeId, Store store);
    public AccountStorage getStoreActions();

    default AccountStorage getActiveStore() { return getStoreActions(); }

    // The names that callers use for the methods above.
    default UserStoreInput findStore(String storeId) { return getStoreWrapper(storeId); }
    default void updateStore(String storeId, Store store) { updateStoreCache(storeId, store); }
    default boolean isLoggedIn() { return hasLoggedInStore(); }
    default List getStores() { return getSavedStores(); }
    default List getAllStores() { return getSavedStores(); }
    @SuppressWarnings("unchecked")
    default List<UserStoreInput> getStoreWrappers() { return getSavedStores(); }
    default void setLogoutState(LogoutState state) { logout(state); }
    default void notifyLogoutState(LogoutState state) { onLogout(state); }
    default void clearLogoutState(LogoutState state) { onLogout(state); }
    default UserStoreInput getStore(String storeId) { return getStoreWrapper(storeId); }
    default UserStoreInput getUserStoreInput(String storeId) { return getStoreWrapper(storeId); }
    default UserStoreInput getStoreRecord(String storeId) { return getStoreWrapper(storeId); }
    default UserStoreInput getRecord(String storeId) { return getStoreWrapper(storeId); }
    default UserStoreInput findStoreRecord(String storeId) { return getStoreWrapper(storeId); }
    default UserStoreInput findUserInput(String storeId) { return getStoreWrapper(storeId); }
    /**
     * Despite the name, this returns getStoreIdentifier's result for the store id.
     */
    default String getUserInput(String storeId) { return getStoreIdentifier(storeId); }
    default List getStoreRecords(boolean blocking) { return getStores(blocking); }
    default List getUserInputs() { return getSavedStores(); }
    default List<UserStoreInput> getAllUserStoreInputs() { return getStoreWrappers(); }
    /**
     * Only StoreFront and PNA stores expose a resource list. Any other type yields null rather
     * than an empty list, and so does a null store, because both instanceof checks are false for
     * null.
     */
    default List getResources(Store store) {
        if (store instanceof StoreFrontStore) {
            return ((StoreFrontStore) store).getResourceList();
        }
        return store instanceof PnaStore ? ((PnaStore) store).getResourceList() : null;
    }
    default List getResourcesForStore(Store store) { return getResources(store); }
    /**
     * Goes through updateStoreCache, whereas saveUserInput below goes through addStore; pick the
     * alias by which of the two the caller needs.
     */
    default int insertStore(String userInput, Store store) { return updateStoreCache(userInput, store); }
    default UserStoreInput findStoreInput(String userInput, Store store) { return findCachedWrapper(userInput, store); }
    default UserStoreInput getCachedStoreWrapper(String userInput, Store store) { return findCachedWrapper(userInput, store); }
    default UserStoreInput findStoreRecordFor(String userInput, Store store) { return findCachedWrapper(userInput, store); }
    default void save(String userInput, Store store) { registerStore(userInput, store); }
    default void putStore(String userInput, Store store) { registerStore(userInput, store); }
    default void release(Store store) { removeFromRegistry(store); }
    default void removeTemporaryStore(Store store) { removeFromRegistry(store); }
    default void removeDetectionStore(Store store) { removeFromRegistry(store); }
    default void addTemporaryStore(String userInput, Store store) { registerStore(userInput, store); }
    default void addDetectionStore(String userInput, Store store) { registerStore(userInput, store); }
    default int deleteStore(String userInput, Store store) { return removeStore(userInput, store); }
    default List<UserStoreInput> getUserStoreInputs() { return getStoreWrappers(); }
    @SuppressWarnings("unchecked")
    default List<UserStoreInput> getRoamingStoreInputs(boolean blocking) { return getStores(blocking); }
    default UserStoreInput loadSelectedStore(AtomicInteger resultStatus, StringBuilder statusSummary, StringBuilder statusDetail) { return getCachedState(resultStatus, statusSummary, statusDetail); }
    default void clearSelectedStore() { clearCachedWrapper(); }
    default String getActiveFrontDoorStoreID() { return getActiveStoreId(); }
    default String getCurrentStoreId() { return getActiveStoreId(); }
    default boolean hasCurrentStore() { return hasStores(); }
    default int saveUserInput(String userInput, Store store) { return addStore(userInput, store); }
    /** Logs one store off as logout does for all: a PNA store drops its session; a logged-in AML store is marked logged out and saved. */
    default void logOff(String userInput, Store store) {
        if (store instanceof PnaStore) {
            ((PnaStore) store).clearSession();
        }
        // setLoggedIn(false) must come before addStore so the saved copy records the logged-out
        // state. Stores that are not AML-enabled or not logged in are not saved again. A null
        // store throws here, since the instanceof check above is false for null.
        if (store.isAmlEnabled() && store.isLoggedIn()) {
            store.setLoggedIn(false);
            addStore(userInput, store);
        }
    }
    default boolean getStoreInfo(Store store) { return isStoreAvailable(store); }
    default boolean clearActiveStore() { return setActiveStore(""); }
    /** Makes the saved StoreFront store with this alias the active one, whose tokens the account storage serves. */
    default boolean refreshStore(String storeAlias) { return setActiveStore(getStoreIdByAlias(storeAlias)); }
    default boolean loadStore(String storeAlias) { return refreshStore(storeAlias); }
    /**
     * The flag is set on the object first and then saved under the key that getStoreIdentifier
     * returns for its store id.
     */
    default void saveAdvancedResiliency(StoreFrontStore store, boolean casRequested) {
        store.setCasRequested(casRequested);
        updateStoreCache(getStoreIdentifier(store.getStoreId()), store);
    }

    /**
     * Does nothing when no entry exists for storeId or its store is not a StoreFront store. The
     * store is saved under the wrapper's user input, not under storeId, and the user name goes to
     * setSessionId.
     */
    default void updateUserDetails(String storeId, String domain, String userName) {
        UserStoreInput wrapper = getStoreWrapper(storeId);
        if (wrapper != null && wrapper.getStore() instanceof StoreFrontStore) {
            StoreFrontStore store = (StoreFrontStore) wrapper.getStore();
            store.setDomainName(domain);
            store.setSessionId(userName);
            updateStoreCache(wrapper.getIdentifier(), store);
        }
    }

    /**
     * Scans the saved entries in list order and saves store under the input of the first entry
     * whose store has the same id, then stops. Entries with a null store are skipped, and with no
     * match nothing is saved. Example: entries for ids a and b with a store id of b: the first is
     * passed over and the second is updated.
     */
    default void persistStore(Store store) {
        for (UserStoreInput wrapper : getStoreWrappers()) {
            if (wrapper.getStore() != null && wrapper.getStore().getStoreId().equals(store.getStoreId())) {
                updateStoreCache(wrapper.getIdentifier(), store);
                return;
            }
        }
    }

    /**
     * Values passed to logout, onLogout and their aliases; what each one does is left to the
     * implementation.
     */
    public enum LogoutState
    {
        sendLogoffBroadcastToOtherListeners,
        dontSendLogoffBroadcastToOtherListeners,
        dontlogOutAML,
        wipeToken
    }


}
