/*
 * Keeps the app's configured stores in step across three places: the database behind
 * ReceiverSqliteHelper, the in-memory list `configuredStores` loaded from it on demand, and the
 * map `storeWrappersByKey` keyed by lowercased store URL, with a static StoreWrapperRegistry list
 * as a fallback for lookups by ID. Writes such as addStore and updateStoreCache persist to the
 * database first and then replace or append the list entry with the same store URL, so the list
 * follows the database without a reload. The AccountStorage held in `storeActions` reads and
 * writes token and session fields of whichever listed store is flagged active, saving each change
 * through updateStoreCache. Logout paths clear session fields, deregister push, empty the URL map
 * and, in onLogout, set the list back to null so the next read reloads it. The read-write lock is
 * taken by updateStoreCache and removeStore for writing and by several lookup methods for reading;
 * the remaining methods use the list without it.
 */
package com.pelvaro.client.Receiver.repository.storage;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.TokenData;
import com.pelvaro.client.Receiver.common.PreferenceWriter2;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.AMSystemException;
import com.pelvaro.client.Receiver.fcm.PushDeregistrationUseCase;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.android.aml.AMLCWASsoHelper;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.shield.init.LeaseCleanupHelper;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.AppPreferences2;
import com.pelvaro.client.Receiver.util.BroadcastReceiverUtil;
import com.pelvaro.client.Receiver.util.SplashNavigator;
import com.pelvaro.client.Receiver.util.StoreUtil;
import com.pelvaro.client.Receiver.util.autoconfig.model.AutoConfigDbHelper;
import com.pelvaro.client.Receiver.util.autoconfig.model.Registry;
import com.pelvaro.sdk.auth.api.AuthSDK;
import app.auth2.AuthServiceClient;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import com.google.gson.Gson;
import app.talmeren.ManagedConfigManager;
import app.payload.CasEventHandler;
import app.payload.PayloadFormationHelper;
import org.koin.core.qualifier.QualifierKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.koin.java.KoinJavaComponent;

/**
 * Process-wide repository of configured stores, obtained via `getInstance`.
 */
public class StoreRepositoryImpl implements IStoreRepository {

    boolean refreshPending = false;
    boolean logoutPending = false;

    /** Repository-level lock for store state (configured stores + store wrappers). */
    private final ReadWriteLock storeLock = new ReentrantReadWriteLock();

    /**
     * Set to true by getStores; getStoreActions checks it so the stores are loaded at least once
     * before storeActions scans the list for the active store.
     */
    private Boolean storesRetrieved = false;

    /**
     * Starts empty and changes only through setSelectedStoreId; it is separate from the active
     * flag that findActiveStore reads.
     */
    private String selectedStoreId = "";

    /**
     * Each method here finds the active store through findActiveStore, which returns the first
     * listed store whose active flag is set, and most return null, false or -1 when none is.
     * Methods that change a field edit the in-memory StoreFrontStore and then persist it with
     * updateStoreCache, using the identifier looked up by the store's ID.
     */
    private AccountStorage storeActions = new AccountStorage() {
        @Override
        public String getServerUrl() {
            StoreFrontStore activeStore = resolveActiveStore(StoreRepositoryImpl.this);
            return activeStore == null ? null : activeStore.getXaServerUrl();
        }

        @Override public String getStoreName() {
            StoreFrontStore activeStore = resolveActiveStore(StoreRepositoryImpl.this);
            return activeStore == null ? null : activeStore.getName();
        }

        @Override public boolean hasAccess(String mobileAccess) {
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            if (csf == null) {
                return false;
            }
            // Stores the argument as the active store's mobile access and saves it; the result is
            // true whenever a store is active, whatever the value passed.
            csf.setMobileAccess(mobileAccess);
            updateStoreCache(getStoreIdentifier(csf.getStoreId()), csf);
            return true;
        }

        // Returns the data store's token for the active store's ID as JSON, with the token's store
        // ID field replaced by the store's server URL. Returns null when no store is active, when
        // no token exists, or when the data-store lookup throws a RuntimeException, which is
        // logged.
        @Override public String getAuthToken() {
            String jsonTok = null;
            Gson gson = new Gson();
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            if (csf == null) {
                return null;
            }
            TokenData tokenData = null;
            AuthServiceClient ds = ServiceLocator.getDataStore();
            try {
                tokenData = ds.getTokenData(csf.getStoreId());
            } catch (RuntimeException e) {
                AppLogger.error("StoreRepo", "getAthenaPrimaryToken failed. Exception: " + AppLogger.getStackTraceString(e));
                return jsonTok;
            }

            if (tokenData != null) {
                jsonTok = gson.toJson(tokenData);
                // Serializing and parsing back with Gson builds a separate TokenData, so the
                // overwrite below changes only the returned JSON and not the object the data store
                // handed back.
                TokenData tokDataObj = gson.fromJson(jsonTok, TokenData.class);
                tokDataObj.setStoreId(csf.getXaServerUrl()); // setting serverUrl
                jsonTok = gson.toJson(tokDataObj);
            }
            return jsonTok;
        }

        // Empties the active store's client ID, session ticket, AML session data, background
        // switch, mobile access and cached data, saves the store, and tells AmlTokenDataSource
        // that the store with this alias changed. Returns 0 after doing so and -1 when no store is
        // active.
        @Override public int getVersion() {
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            if (csf == null) {
                return -1;
            }

            csf.setClientId("");
            csf.setSessionTicket("");
            csf.setAmlSessionData("");
            csf.setMobileBackgroundSwitch("");
            csf.setMobileAccess("");
            csf.setCachedData("");

            updateStoreCache(getStoreIdentifier(csf.getStoreId()), csf);
            AppLogger.info("StoreRepo", "!@ clear aml Token for store " + csf.getStoreAlias());
            new AmlTokenDataSource().notifyStoreChanged(csf.getStoreAlias());
            return 0;
        }

        // Parses the argument as StoreIdentity JSON and makes the storefront store whose server
        // URL equals its srid, ignoring case, the active one, recording the raw JSON as that
        // store's client ID. Returns false when the list is not loaded, when parsing yields null
        // (Gson does this for an empty string), or when no store matches.
        @Override public boolean isAllowed(String accountStoreId) {
            if (configuredStores == null) {
                return false;
            }

            Gson gson = new Gson();
            IStoreRepository.StoreIdentity identity = gson.fromJson(accountStoreId, IStoreRepository.StoreIdentity.class);
            if (identity == null) {
                return false;
            }

            // Without an srid the identity's address is treated as a store alias: the first
            // storefront store that has a server URL and that alias supplies the srid. Example:
            // address "sales" matching a store with alias "Sales" and server URL U becomes an
            // identity with srid U, address "sales" and 1.
            if (!identity.hasSrid()) {
                for (int i = 0; i < configuredStores.size(); i++) {
                    final Store.StoreType type = configuredStores.get(i).getStore().getStoreType();
                    if (type == Store.StoreType.CITRIX_STOREFRONT && configuredStores.get(i).getStore().getXaServerUrl() != null && configuredStores.get(i).getStore().getStoreAlias().equalsIgnoreCase(identity.getAddress())) {
                        identity = new IStoreRepository.StoreIdentity(
                                configuredStores.get(i).getStore().getXaServerUrl(), identity.getAddress(), 1);
                        break;
                    }
                }
            }

            // Both indexes keep the last match in list order, so if several stores share the
            // server URL or are flagged active, the later one is used.
            int indexStoreMatch = -1;
            int indexActive = -1;
            for (int i = 0; i < configuredStores.size(); i++) {
                final Store.StoreType type = configuredStores.get(i).getStore().getStoreType();
                if (type == Store.StoreType.CITRIX_STOREFRONT && configuredStores.get(i).getStore().getXaServerUrl() != null && configuredStores.get(i).getStore().getXaServerUrl().equalsIgnoreCase(identity.getSrid())) {
                    indexStoreMatch = i;
                }

                if (configuredStores.get(i).getStore().isActive()) {
                    indexActive = i;
                }
            }

            // The active store is cleared before the match is checked, so a call that matches
            // nothing leaves no store active; if the match is the active store itself it is
            // cleared and then set again.
            if (indexActive != -1) {
                configuredStores.get(indexActive).getStore().setActive(false);
            }

            if (indexStoreMatch != -1) {
                StoreFrontStore csf = (StoreFrontStore) configuredStores.get(indexStoreMatch).getStore();
                csf.setActive(true);
                csf.setClientId(accountStoreId);
                // Only the newly active store is persisted; the deactivated store's cleared flag
                // exists only in memory.
                updateStoreCache(getStoreIdentifier(csf.getStoreId()), csf);
                return true;
            }

            return false;
        }

        @Override public String getUserName() {
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            if (csf == null) {
                return null;
            }
            return csf.getUserName();
        }

        // Works on the store passed in rather than the active one. Parses tokenId as TokenData
        // JSON, stamps the store's ID on it, hands it to the data store and then clears the
        // data-store session; on success it keeps the token on the store and sets `second` as its
        // mobile access.
        @Override public boolean bindStore(StoreFrontStore first, String tokenId, String second) {
            StoreFrontStore csf = first;
            if (csf == null) {
                AppLogger.info("StoreRepo", "setAthenaDataFromAML can't work as csf null ");
                return false;
            }

            if (tokenId == null || tokenId.isEmpty()) {
                AppLogger.info("StoreRepo", "setAthenaDataFromAML can't work as passed Token is empty.");
                return false;
            }

            TokenData tokData = null;
            final Gson gson = new Gson();
            String tokenStr = tokenId; // primary token data from AML
            // Gson throws JsonSyntaxException for text that is not valid JSON; this parse sits
            // outside the try block, so that exception reaches the caller instead of returning
            // false.
            tokData = gson.fromJson(tokenStr, TokenData.class);
            tokData.setStoreId(csf.getStoreId()); // setting store id..

            try {
                AuthServiceClient ds = ServiceLocator.getDataStore();
                ds.storeToken(tokData);
                ds.clearSession();
            } catch (RuntimeException e) {
                AppLogger.error("StoreRepo", "setAthenaDataFromAML failed. Exception: " + AppLogger.getStackTraceString(e));
                return false;
            }

            tokenStr = gson.toJson(tokData);
            // The JSON text is encoded a second time as a JSON string, so for example {"a":1} is
            // stored as "{\"a\":1}" with quotes and escapes; containsKey stores the single-encoded
            // form instead.
            tokenStr = gson.toJson(tokenStr); // double encode the token data

            csf.setSessionTicket(tokenStr);
            csf.setMobileAccess(second);

            updateStoreCache(getStoreIdentifier(csf.getStoreId()), csf);
            return true;
        }

        @Override public String getPassword() {
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            if (csf == null) {
                return null;
            }
            return csf.getPassword();
        }

        // Stores the argument as the active store's background switch and saves it, which
        // getAthenaSecondaryTokenShareFile reads back; false only when no store is active.
        @Override public boolean removeEntry(String mobileBackgroundSwitch) {
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            if (csf == null) {
                return false;
            }
            csf.setMobileBackgroundSwitch(mobileBackgroundSwitch);
            updateStoreCache(getStoreIdentifier(csf.getStoreId()), csf);
            return true;
        }

        // Treats the argument as primary-token JSON: stamps the active store's ID on it, migrates
        // it to AML through AMLCWASsoHelper when the store has AML enabled, stores it in the data
        // store, and keeps its single-encoded JSON as the session ticket.
        @Override public boolean containsKey(String storeId) {
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            if (csf == null) {
                return false;
            }

            if (storeId == null || storeId.isEmpty()) {
                AppLogger.info("StoreRepo", "setAthenaPrimaryToken can't work as passed Token is empty.");
                return false;
            }

            TokenData tokData = null;
            final Gson gson = new Gson();
            String tokenStr = storeId; // primary token data from AML
            tokData = gson.fromJson(tokenStr, TokenData.class);
            tokData.setStoreId(csf.getStoreId()); // setting store id..

            AMLCWASsoHelper hlper = new AMLCWASsoHelper();
            if (csf.isAmlEnabled()) {
                // The migration runs before the data-store write, so it has already happened when
                // that write throws and false is returned.
                hlper.forceMigrateCwaTokenToAML(csf.getStoreAlias(), tokData);
            }

            AuthServiceClient ds = ServiceLocator.getDataStore();
            try {
                ds.storeToken(tokData);
            } catch (RuntimeException e) {
                AppLogger.error("StoreRepo", "setAthenaPrimaryToken failed. Exception: " + AppLogger.getStackTraceString(e));
                return false;
            }

            tokenStr = gson.toJson(tokData);
            csf.setSessionTicket(tokenStr);
            updateStoreCache(getStoreIdentifier(csf.getStoreId()), csf);
            return true;
        }

        @Override public String getActiveWorkSpaceStoreAddress() {
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            // Returns the active store's account ID, or null with no active store.
            return csf == null ? null : csf.getAccountId();
        }

        @Override public String getAthenaAuthDomain() {
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            // Returns the mobile access value written by hasAccess and bindStore and emptied by
            // getVersion and logout.
            return csf == null ? null : csf.getMobileAccess();
        }

        @Override public String getAthenaSecondaryTokenShareFile() {
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            // Returns the background switch value written by removeEntry.
            return csf == null ? null : csf.getMobileBackgroundSwitch();
        }

        @Override public String getShareFileData() {
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            return csf == null ? null : csf.getCachedData();
        }

        // Stores the argument as the active store's cached data, which getShareFileData returns;
        // getVersion and logout reset it to an empty string.
        @Override public boolean isCached(String storeId) {
            StoreFrontStore csf = resolveActiveStore(StoreRepositoryImpl.this);
            if (csf == null) {
                return false;
            }
            csf.setCachedData(storeId);
            updateStoreCache(getStoreIdentifier(csf.getStoreId()), csf);
            return true;
        }
    };

    /**
     * Database behind every persistent write in this class; `configuredStores` is reloaded from
     * its getStoreList.
     */
    private final ReceiverSqliteHelper storeDb;
    /**
     * Last operation result: these four fields are set together by setCachedState and read by
     * getCachedState while `cachedWrapper` is non-null; clearCachedWrapper drops only the wrapper,
     * which is enough to hide the rest.
     */
    private int cachedStatus;
    private String cachedSummary;
    private String cachedDetail;
    private IStoreRepository.UserStoreInput cachedWrapper;
    /* local storage for the stores */
    protected final Map storeWrappersByKey;
    /**
     * Null means not loaded: getStores, getConfiguredStore, getStoreIdByAlias and getStoreIdByUrl
     * load it from storeDb, and onLogout sets it back to null. Writers find entries by store URL
     * ignoring case, so each URL is meant to appear once.
     */
    List<IStoreRepository.UserStoreInput> configuredStores = null;
    /**
     * Used only by getAllConfigUris.
     */
    private final AutoConfigDbHelper autoConfigDb;

    /**
     * Private, so the one instance held by SharedInstanceHolder is the repository every caller
     * shares.
     */
    private StoreRepositoryImpl() {
        this.storeDb = ReceiverSqliteHelper.getInstance();
        // A ConcurrentHashMap lets logout, setActiveStore and syncStateOnlogOffAll iterate over it
        // while entries are put, without ConcurrentModificationException.
        this.storeWrappersByKey = new ConcurrentHashMap(64);
        this.autoConfigDb = new AutoConfigDbHelper(CitrixApplication.getAppContext());
    }

    /**
     * Used by storeActions to reach findActiveStore on the outer instance.
     */
    static StoreFrontStore resolveActiveStore(StoreRepositoryImpl storeRepo) {
        return storeRepo.findActiveStore();
    }

    /** Process-wide shared singleton. */
    public static IStoreRepository getInstance() {
        // The holder class is initialized on first access, so the instance, its database helper
        // and AutoConfigDbHelper are created lazily and only once, with the JVM's
        // class-initialization locking.
        return SharedInstanceHolder.INSTANCE;
    }

    /**
     * Compares ignoring case; getConfiguredStore rejects a null ID before this is reached.
     */
    private static boolean matchesStoreId(String storeId, UserStoreInput wrapper) {
        return storeId.equalsIgnoreCase(wrapper.getStore().getStoreId());
    }

    /**
     * Prefers the wrapper in storeWrappersByKey with the same store URL, which may carry a
     * different identifier or store object than the list entry, and falls back to the list entry.
     */
    private IStoreRepository.UserStoreInput resolveCachedWrapper(IStoreRepository.UserStoreInput wrapper) {
        IStoreRepository.UserStoreInput cached = findCachedWrapper(wrapper.getIdentifier(), wrapper.getStore());
        return cached != null ? cached : wrapper;
    }

    /**
     * Takes the first list entry whose store ID matches, then swaps in the URL-keyed wrapper when
     * there is one; empty when nothing matches.
     */
    private Optional<IStoreRepository.UserStoreInput> findStoreInList(String storeId, List<IStoreRepository.UserStoreInput> stores) {
        return stores.stream()
                .filter(w -> matchesStoreId(storeId, w))
                .findFirst()
                .map(this::resolveCachedWrapper);
    }

    private static IStoreRepository.UserStoreInput findInRegistry(String storeId) {
        return StoreWrapperRegistry.findStoreById(storeId);
    }

    private static IStoreRepository.UserStoreInput storeNotFound(String storeId) {
        AppLogger.warn("StoreRepo", "StoreWrapper not found for ID: " + storeId);
        return null;
    }

    /**
     * onLogout passes each store's AML-enabled flag and alias, so AuthSDK.logout is called with
     * the alias only for AML stores.
     */
    private void logoutAml(boolean isLoggedIn, String storeID) {
        if (isLoggedIn) {
            AppLogger.info("StoreRepo", "!@ logging out aml...");
            AuthSDK.logout(storeID);
        } else {
            AppLogger.info("StoreRepo", "!@ not logging out aml...");
        }
    }

    /**
     * Deletes the database entry for the given store.
     *
     * @param store the store object
     */
    @Override
    public void deactivateStore(StoreFrontStore store) {
        // Sets the logged-out flag to false on the object and deletes its database row; neither
        // the list nor the URL map is changed.
        store.setLoggedOut(false);
        storeDb.deleteStoreEntry(store.getStoreId());
    }

    /**
     * Get the ID of the currently selected store
     *
     * @return the currently selected store ID
     */
    @Override
    public String getSelectedStoreId() {
        return this.selectedStoreId;
    }

    /**
     * Logs out all the Storefront stores.
     *
     */
    @Override
    public void logoutAllStorefrontStores() {
        // For each saved storefront store with AML enabled that is logged in, clears the logged-in
        // flag and saves the store through addStore, which also reserializes it and refreshes its
        // URL-map entry.
        final List<IStoreRepository.UserStoreInput> allStoresFromDb = getSavedStores();
        if (allStoresFromDb == null) {
            AppLogger.info("StoreRepo", "List of saved stores are null");
            return;
        }

        // An empty list needs no work.
        if (allStoresFromDb.size() <= 0) {
            return;
        }
        for (IStoreRepository.UserStoreInput wrapper : allStoresFromDb) {
            final Store storeDbObj = wrapper.getStore();
            if (storeDbObj != null && storeDbObj.getStoreType().equals(Store.StoreType.CITRIX_STOREFRONT)) {
                if ((storeDbObj.isAmlEnabled()) && (storeDbObj.isLoggedIn())) {
                    storeDbObj.setLoggedIn(false);
                    // The list returned by getSavedStores is `configuredStores` itself, and since
                    // the store is already in it, updateStoreCache replaces its entry with set
                    // instead of adding one, so this loop over the same list keeps running.
                    addStore(wrapper.getIdentifier(), wrapper.getStore());
                }
            }
        }
    }


    /**
     * Cache the result of an operation in memory.
     *
     * @param UserStoreInputResult - unique identifier and store object for the current store.
     * @param resultStatus         - the status to return to the caller.
     * @param statusSummary        - the status summary to return to the caller.
     * @param statusDetail         - the status detail to return to the caller.
     */
    @Override
    public void setCachedState(UserStoreInput UserStoreInputResult, int resultStatus, String statusSummary, String statusDetail) {

        // Keeps references to the caller's objects; a later change to the wrapper's store is seen
        // by getCachedState.
        this.cachedWrapper = UserStoreInputResult;
        this.cachedStatus = resultStatus;
        this.cachedSummary = statusSummary;
        this.cachedDetail = statusDetail;
    }

    /**
     * Get the cached result of an operation.
     *
     * @param resultStatus  - the status to return to the caller.
     * @param statusSummary - the status summary to return to the caller.
     * @param statusDetail  - the status detail to return to the caller.
     * @return UserStoreInputResult - unique identifier and store object for the current store.
     */
    @Override
    public IStoreRepository.UserStoreInput getCachedState(AtomicInteger resultStatus, StringBuilder statusSummary, StringBuilder statusDetail) {
        // With no cached wrapper the output parameters are left untouched and null is returned.
        if (this.cachedWrapper == null) {
            return null;
        }
        resultStatus.set(cachedStatus);
        // The summary and detail are appended rather than replacing the builders' content: a
        // builder already holding "x" with summary "ok" ends as "xok", so callers pass empty
        // builders.
        statusSummary.append(cachedSummary);
        statusDetail.append(cachedDetail);

        return cachedWrapper;
    }

    /**
     * Filter resources/apps of a store based on a resource filter.
     *
     * @return List                - a list of the filtered apps/resources.
     */
    @Override
    public List getFilteredResources(Store store, String resourceFilter, IResourceFilter.FilterType resourceFilterType) {
        // Stays null for store types other than StoreFrontStore and PnaStore.
        List filteredResources = null;

        if (store instanceof StoreFrontStore) {
            filteredResources = ((StoreFrontStore) store).getFilteredResources(resourceFilter, resourceFilterType);
        }
        if (store instanceof PnaStore) {
            filteredResources = ((PnaStore) store).getFilteredResources(resourceFilter, resourceFilterType);
        }

        return filteredResources;
    }

    /**
     * Get the ID of the current store.
     *
     * @return the current store ID.
     */
    @Override
    public String getActiveStoreId() {

        // findActiveStore casts the active entry to StoreFrontStore, so this also requires the
        // active store to be of that class.
        final Store store = findActiveStore();
        if (store == null) {
            return null;
        }
        return store.getStoreId();
    }

    /**
     * Remove a store from the in-memory registry.
     *
     * @param store - the store object
     */
    @Override
    public void removeFromRegistry(final Store store) {
        StoreWrapperRegistry.removeStoreFromRegistry(store);
    }

    /**
     * Add or update the app store database with the specified store.
     *
     * @param storeId - the ID for the store to add or update.
     * @param store   - the store object to add or update.
     */
    @Override
    public int updateStoreCache(final String storeId, final Store store) {
        // Server-type stores are never persisted here and give 0. Otherwise, under the write lock,
        // the store gets its managed display name, is written with insertStore, and is mirrored
        // into the list.
        int result = 0;
        if (store.getStoreType() == Store.StoreType.CITRIX_SERVER) {
            return result;
        }
        this.storeLock.writeLock().lock();
        try {
            // The managed display name is looked up by store ID first and then by alias, and is
            // applied only if the managed store type for either key equals the store's type.
            // Example: no name for the ID, "HR Portal" for alias "hr" with a matching type, so the
            // display name becomes "HR Portal".
            String dName = ManagedConfigManager.getDisplayName(storeId);
            if (dName == null) {
                dName = ManagedConfigManager.getDisplayName(store.getStoreAlias());
            }

            if (dName != null) {
                if ((ManagedConfigManager.getStoreType(storeId) == store.getStoreType()) ||
                        (ManagedConfigManager.getStoreType(store.getStoreAlias()) == store.getStoreType())) {
                    store.setDisplayName(dName);
                }
            }

            // The list is mirrored whatever insertStore returns, unlike addStores, which mirrors
            // only on 0.
            result = this.storeDb.insertStore(storeId, store);

            // When the list is not loaded only the database is written; the next load picks the
            // store up.
            if (configuredStores != null) {
                boolean storeUpdated = false;

                for (int i = 0; i < configuredStores.size(); i++) {
                    // The entry with the same store URL, ignoring case, is replaced by a new
                    // wrapper carrying the given identifier; a store with a new URL is appended.
                    if (((UserStoreInput) configuredStores.get(i)).getStore().getStoreUrl().toString().equalsIgnoreCase(store.getStoreUrl().toString())) {
                        configuredStores.set(i, new UserStoreInput(storeId, store));
                        storeUpdated = true;
                        break;
                    }
                }

                if (!storeUpdated) {
                    configuredStores.add(new UserStoreInput(storeId, store));
                }
            }
        } finally {
            this.storeLock.writeLock().unlock();
        }

        return result;
    }

    /**
     * Enumerate services on a store
     *
     * @param store - the store being enumerated
     * @return a list of services of the store.
     */
    @Override
    public List getStoreServices(Store store) {
        // Returns the store's resource list under the read lock; null for types other than
        // StoreFrontStore and PnaStore.
        this.storeLock.readLock().lock();
        try {
            List services = null;

            if (store instanceof StoreFrontStore) {
                services = ((StoreFrontStore) store).getResourceList();
            }

            if (store instanceof PnaStore) {
                services = ((PnaStore) store).getResourceList();
            }

            return services;
        } finally {
            this.storeLock.readLock().unlock();
        }
    }

    @Override
    public void setStoreLastSync(StoreFrontStore storeObj, long xaLastsync) {
        // Updates the object and its database timestamp with the same value.
        storeObj.setLastSyncTime(xaLastsync);
        storeDb.setStoreTimestamp(storeObj.getStoreId(), xaLastsync);
    }

    @Override
    public boolean isStoreRegistered(final String uid) {
        // The store is found by ID in the list or registry, but it counts as registered only when
        // its lowercased URL is a key of storeWrappersByKey, which holds only stores passed to
        // addStore since the last clear.
        final IStoreRepository.UserStoreInput wrapper = getStoreWrapper(uid);
        if (wrapper == null) {
            AppLogger.warn("StoreRepo", "Store with ID " + uid + " not found in cache.");
            return false;
        }
        final String storeUid = wrapper.getStore().getStoreUrl().toString().toLowerCase(Locale.ENGLISH);
        return storeWrappersByKey.containsKey(storeUid);
    }

    @Override
    public void onStoreUpdated(String storeId, String xaServerUrl, String xaSessionUrl) {
        // The list entries get the new URLs first, so sendCasEvent, which reads the wrapper back,
        // sees them; the session URL is also saved as a preference under the store ID.
        updateStoreFields(storeId, xaServerUrl, xaSessionUrl);
        saveStoreSetting(storeId, xaSessionUrl);
        ReceiverSqliteHelper.getInstance().countStoreRowsByKey(storeId, xaServerUrl);
        sendCasEvent(storeId);
    }

    /**
     * Update the app store database with the specified list of store objects.
     *
     * @param storeId     - the common ID for the stores to add or update.
     * @param storeList - a list of store objects to be added or updated.
     */
    @Override
    public int addStores(final String storeId, final List storeList) {
        // Writes every store in one database call and mirrors them into the list only when that
        // call returns 0; server-type stores are left out of the list. No lock is taken here.
        final int result = storeDb.insertStores(storeId, storeList);
        if (result == 0) {
            for (Store storeDbObj : (List<Store>) storeList) {
                if (storeDbObj.getStoreType() != Store.StoreType.CITRIX_SERVER) {
                    if (configuredStores != null) {
                        boolean updated = false;

                        for (int i = 0; i < configuredStores.size(); i++) {
                            if (((UserStoreInput) configuredStores.get(i)).getStore().getStoreUrl().toString().equalsIgnoreCase(storeDbObj.getStoreUrl().toString())) {
                                configuredStores.set(i, new UserStoreInput(storeId, storeDbObj));
                                updated = true;
                                break;
                            }
                        }

                        if (!updated) {
                            configuredStores.add(new UserStoreInput(storeId, storeDbObj));
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Retrieve the identifier and store object for the specified store.
     *
     * @param storeId - the ID for the store to be retrieved.
     * @return UserStoreInputResult - unique identifier and store object for the specified store.
     */
    @Override
    public IStoreRepository.UserStoreInput getStoreWrapper(String storeId) {
        // Looks in the configured list first, which getConfiguredStore may load, then in the
        // static registry, and returns null with a warning when neither has the ID. The read lock
        // is reentrant, so the nested lock in getConfiguredStore does not block.
        storeLock.readLock().lock();
        try {
            if (storeId == null) {
                AppLogger.warn("StoreRepo", "Null storeID provided to getStore");
                return null;
            }

            return Optional.ofNullable(Optional.ofNullable(getConfiguredStore(storeId))
                    .orElseGet(() -> findInRegistry(storeId)))   // fallback
                    .orElseGet(() -> storeNotFound(storeId)); // warning + null
        } finally {
            storeLock.readLock().unlock();
        }
    }

    /**
     * The preference key is the store ID and the value the session URL.
     */
    void saveStoreSetting(final String storeId, final String xaSessionUrl) {
        AppPreferences2.getInstance().putString(storeId, xaSessionUrl);
    }

    @Override
    public List getSavedStores() {
        // Non-blocking: a loaded, non-empty list is returned as is instead of being reread.
        return getStores(false);
    }

    /**
     * Hands the store to the payload helper and logs an account logon when the store asked for CAS
     * events. The cast needs a StoreFrontStore; any exception, a ClassCastException for other
     * types included, is caught and logged.
     */
    void sendCasEvent(final String storeId) {
        try {
            final IStoreRepository.UserStoreInput wrapper = getStoreWrapper(storeId);
            if (wrapper != null && wrapper.getStore() != null) {
                PayloadFormationHelper.getInstance().setStore(wrapper.getStore());
                StoreFrontStore csfStore = (StoreFrontStore) wrapper.getStore();
                if (csfStore.isCasRequested()) {
                    CasEventHandler.logAccountLogon(storeId, wrapper.getStore().getXaServerUrl());
                }
            }
        } catch (Exception e) {
            AppLogger.error("StoreRepo", "Exception in sendCasEvent method : " + e.toString());
        }
    }

    @Override
    public String getStoreIdByAlias(final String storeAlias) {
        // Returns the ID of the first storefront store whose alias matches ignoring case, loading
        // the list when needed; null when none does.
        if (configuredStores == null) {
            configuredStores = this.storeDb.getStoreList();
        }

        for (UserStoreInput wrapper : (List<UserStoreInput>) configuredStores) {
            final Store store = wrapper.getStore();
            if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT && store.getStoreAlias().equalsIgnoreCase(storeAlias)) {
                return store.getStoreId();
            }
        }

        return null;
    }

    /**
     * Updates every list entry with the matching ID, as the loop has no break, and changes memory
     * only; storefront stores also get the server URL as their server host.
     */
    void updateStoreFields(final String storeId, final String xaServerUrl, final String xaSessionUrl) {
        if (null != configuredStores) {
            for (int i = 0; i < configuredStores.size(); i++) {
                if (((UserStoreInput) configuredStores.get(i)).getStore().getStoreId().equalsIgnoreCase(storeId)) {
                    final Store store = ((UserStoreInput) configuredStores.get(i)).getStore();
                    store.setXaSessionUrl(xaSessionUrl);
                    if (store instanceof StoreFrontStore) {
                        ((StoreFrontStore) store).setServerHost(xaServerUrl);
                    }
                }
            }
        }
    }

    @Override
    public boolean hasLoggedInStore() {
        // Returns true as soon as any saved store has AML enabled.
        final List<IStoreRepository.UserStoreInput> userStores = getSavedStores();
        for (IStoreRepository.UserStoreInput wrapper : userStores) {
            if (wrapper.getStore().isAmlEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the store's changed properties and pending IDs to the database, then empties both
     * collections so a later addStore does not write them again.
     */
    final void persistEndpoints(final StoreFrontStore storeDbObj) {
        AppLogger.debug("StoreRepo", "Insert lease service and lease sync service endpoints to db");
        if (storeDbObj.getChangedProperties().size() > 0) {
            storeDb.putEventHubData(storeDbObj.getStoreId(), storeDbObj.getChangedProperties());
            storeDbObj.getChangedProperties().clear();
        }
        if (storeDbObj.getPendingIds().size() > 0) {
            storeDb.countEventHubEntries(storeDbObj.getStoreId(), storeDbObj.getPendingIds());
            storeDbObj.getPendingIds().clear();
        }
    }

    /**
     * Set or clear the enabled flag of a store and persist it.
     *
     * @param store   - the store to update
     * @param enabled - the new value of the flag
     */
    @Override
    public void setStoreEnabled(StoreFrontStore store, boolean enabled) {
        // Sets the flag on the object first and then in the database.
        store.setStoreFlag(enabled);
        storeDb.setStoreFlag(store.getStoreId(), enabled);
    }

    /**
     * Retrieve all stored config uris from DB
     *
     * @return list of stored URIs.
     */
    @Override
    public List getAllConfigUris() {
        return Registry.getAllConfigURIsFromDb(autoConfigDb);
    }

    @Override
    public String getStoreIdentifier(String storeId) {
        // Returns the identifier part of the wrapper that getStoreWrapper finds, or null when none
        // is found.
        this.storeLock.readLock().lock();
        try {
            final IStoreRepository.UserStoreInput wrapper = getStoreWrapper(storeId);
            if (wrapper == null) {
                return null;
            }
            return wrapper.getIdentifier();
        } finally {
            this.storeLock.readLock().unlock();
        }
    }

    @Override
    public IStoreRepository.UserStoreInput getConfiguredStore(final String storeId) {
        // Loads the list from the database on first use and returns the first entry with the ID,
        // ignoring case, preferring its URL-keyed wrapper; null for a null ID or no match.
        this.storeLock.readLock().lock();
        try {
            if (storeId == null) {
                AppLogger.warn("StoreRepo", "Null storeID provided to getConfiguredStore");
                return null;
            }

            if (configuredStores == null) {
                configuredStores = this.storeDb.getStoreList();
            }

            return Optional.ofNullable(configuredStores)
                    .flatMap(stores -> findStoreInList(storeId, stores))
                    .orElse(null);
        } finally {
            this.storeLock.readLock().unlock();
        }
    }

    @Override
    public void registerStore(final String storeId, final Store store) {
        // The registry replaces an entry with the same store ID, ignoring case, rather than adding
        // a second one.
        StoreWrapperRegistry.putStore(storeId, store);
    }

    @Override
    public boolean setActiveStore(String storeId) {
        // Marks exactly the listed stores whose ID matches, ignoring case, as active and all
        // others inactive, then does the same for storefront entries in the URL map. Changes stay
        // in memory; false only when the list is not loaded, true even if no ID matched.
        if (configuredStores == null) {
            return false;
        }

        for (int i = 0; i < configuredStores.size(); i++) {
            configuredStores.get(i).getStore().setActive(configuredStores.get(i).getStore().getStoreId().equalsIgnoreCase(storeId));
        }

        for (Map.Entry<String, UserStoreInput> entry: ((Map<String, UserStoreInput>) this.storeWrappersByKey).entrySet()) {
            final UserStoreInput storeWrapper = entry.getValue();
            if (Store.StoreType.CITRIX_STOREFRONT == storeWrapper.getStore().getStoreType()) {
                Store store = storeWrapper.getStore();
                store.setActive(store.getStoreId().equalsIgnoreCase(storeId));
            }
        }

        return true;
    }

    @Override
    public IStoreRepository.UserStoreInput findCachedWrapper(String storeId, Store store) {
        // The storeId argument is not used; the lookup is by the store's lowercased URL only.
        return (IStoreRepository.UserStoreInput) this.storeWrappersByKey.get(store.getStoreUrl().toString().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public int removeStore(final String storeId, final Store store) {
        // Under the write lock, drops the first list entry with the same URL, ignoring case, and
        // then returns the result of storeDb.updateStore for the store.
        this.storeLock.writeLock().lock();
        try {
            if (configuredStores != null) {
                for (int i = 0; i < configuredStores.size(); i++) {
                    if (((UserStoreInput) configuredStores.get(i)).getStore().getStoreUrl().toString().equalsIgnoreCase(store.getStoreUrl().toString())) {
                        configuredStores.remove(i);
                        AppLogger.debug("StoreRepo", "removed from mCachedLocalStores " + store.getStoreUrl());
                        break;
                    }
                }
            }
            return this.storeDb.updateStore(storeId, store);
        } finally {
            this.storeLock.writeLock().unlock();
        }
    }

    @Override
    public void onLogout(final LogoutState logoutState) {
        // Only the sendLogoffBroadcastToOtherListeners state logs out AML for each loaded store;
        // the list is dropped in every case so the next read reloads it from the database.
        if (configuredStores != null && logoutState == LogoutState.sendLogoffBroadcastToOtherListeners) {
            for (IStoreRepository.UserStoreInput wrapper : (List<IStoreRepository.UserStoreInput>) configuredStores) {
                final Store store = wrapper.getStore();
                logoutAml(store.isAmlEnabled(), store.getStoreAlias());
            }
        }
        configuredStores = null;
    }

    @Override
    public void syncStateOnlogOffAll() {
        // Clears the session of each PnaStore in the URL map and then empties the map; the list
        // and the database are left as they are.
        for (UserStoreInput wrapper : ((Map<String, UserStoreInput>) storeWrappersByKey).values()) {
            if (wrapper.getStore() instanceof PnaStore) {
                ((PnaStore) wrapper.getStore()).clearSession();
            }
        }
        storeWrappersByKey.clear();
    }

    @Override
    public void markStoreUpdated(StoreFrontStore store) {
        // Flags the store's resources as dirty in memory and removes its database record.
        store.setResourcesDirty(true);
        storeDb.removeStoreRecord(store.getStoreId());
    }

    @Override
    public boolean hasStores() {
        // Counts only the URL map, so stores that were loaded into the list but never passed to
        // addStore are not counted.
        return storeWrappersByKey.size() > 0;
    }

    /**
     * Clear the cached state so this state will not be returned on the next access.
     */
    @Override
    public void clearCachedWrapper() {
        this.cachedWrapper = null;
    }

    @Override
    public List getStores(boolean blocking) {
        this.storeLock.readLock().lock();
        try {
            // Reloads from the database when the list is null or empty, or when blocking is true;
            // otherwise the loaded list is returned.
            if ((configuredStores == null || configuredStores.isEmpty() || blocking)) {
                configuredStores = storeDb.getStoreList();
            }
            storesRetrieved = true;
            return configuredStores;
        } finally {
            this.storeLock.readLock().unlock();
        }
    }

    @Override
    public String getStoreIdByUrl(final String xaServerUrl) {
        // Returns the ID of the first storefront store whose server URL matches ignoring case,
        // loading the list when needed; null when none does.
        if (configuredStores == null) {
            configuredStores = this.storeDb.getStoreList();
        }

        for (UserStoreInput wrapper : (List<UserStoreInput>) configuredStores) {
            final Store store = wrapper.getStore();
            if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT &&
                    store.getXaServerUrl() != null &&
                    store.getXaServerUrl().equalsIgnoreCase(xaServerUrl)) {
                return store.getStoreId();
            }
        }

        return null;
    }

    /**
     * Get the current status of a specified store
     *
     * @param store The details of the store to check.
     * @return A boolean indicating whether the store is available.
     */
    @Override
    public boolean isStoreAvailable(final Store store) {
        // A storefront store is available when it has AML enabled or is a valid StoreFrontStore;
        // WI stores always are; server, PNA and any other type never are.
        switch (store.getStoreType()) {
            case CITRIX_STOREFRONT:
                return store.isAmlEnabled() || (store instanceof StoreFrontStore && ((StoreFrontStore) store).isValid());
            case CITRIX_WI_STORE:
                return true;
            case CITRIX_SERVER:
            case CITRIX_PNA:
            default:
                return false;
        }
    }

    /**
     * The wrapper and AML check use storeID, but the token check goes through storeActions, which
     * reads the token of the active store rather than of storeID.
     */
    @Override public boolean hasPrimaryToken(String storeID) {
        UserStoreInput wrapper = getStoreWrapper(storeID);
        Store store = null;
        if (wrapper == null) {
            return false;
        } else {
            store = wrapper.getStore();
        }

        return store instanceof StoreFrontStore && store.isAmlEnabled() && (getStoreActions().getAuthToken() != null);
    }

    /**
     * Get the store configuration for a specified store.
     *
     * @param storeID - ID for the store to get config for;
     * @return AMParams.AMStoreConfig
     */
    @Override
    public AMParams.AMStoreConfig getStoreConfig(String storeID) throws AMSystemException {
        // Builds the store's parameters from the data store's defaults; failing to get those
        // throws AMSystemException before the store is looked at.
        this.storeLock.readLock().lock();
        try {
            IStoreRepository.UserStoreInput wrapper = getStoreWrapper(storeID);
            AMParams.AMStoreConfig storeConfig = null;
            AuthServiceClient ds = ServiceLocator.getDataStore();
            AMParams.AMStoreConfig defaultConfig = null;

            try {
                defaultConfig = ds.resolveParams(storeID);
            } catch (AMException e) {
                AppLogger.error("StoreRepo", AppLogger.getStackTraceString(e));
                throw new AMSystemException("cannot get default Store config for:" + storeID);
            }

            // With no wrapper found here, a second lookup goes through the repository from
            // ServiceFactory2; if that finds nothing either, the defaults are returned unchanged.
            if (wrapper == null) {
                AppLogger.warn("StoreRepo", "no current store wrapper returning default for store ID" + storeID);
                wrapper = ServiceFactory2.createStoreRepository().getStoreWrapper(storeID);

                if (wrapper == null) {
                    return defaultConfig;
                }
            }

            final Store receiverStore = wrapper.getStore();
            final String csfID = receiverStore.getStoreId();
            // sanity check
            if (!csfID.equals(storeID)) {
                AppLogger.warn("StoreRepo", "Store ID mismatch:" + csfID + ":" + storeID);
                throw new AMSystemException("Store ID mismatch");
            }

            List mApps = receiverStore.getGateways();
            List mResources = receiverStore.getBeacons();
            Gateway mgway = receiverStore.getDefaultGateway();
            AppLogger.info("StoreRepo", "Default gateway from receiver:" + mgway);
            AppLogger.info("StoreRepo", "isViaGateway from receiver:" + receiverStore.isViaGateway());

            try {
                // The default parameters are combined with the store's gateways, beacons, default
                // gateway, via-gateway flag and login and logout URLs; a failure is rethrown as
                // AMSystemException.
                storeConfig =
                        ds.buildGatewayParams(defaultConfig, mgway, mApps, mResources, receiverStore.isViaGateway(), receiverStore.getLoginUrl(), receiverStore.getLogoutUrl());
            } catch (AMException e) {
                AppLogger.traceError2("StoreRepo", "AddAccount", "Failed to get store config with error: " + e.getLocalizedMessage());
                throw new AMSystemException("cannot get updated Store config for:" + storeID);
            }

            return storeConfig;
        } finally {
            this.storeLock.readLock().unlock();
        }
    }

    /**
     * Set the ID of the currently selected store
     *
     * @param storeId The ID of the store to select as the current store.
     */
    @Override
    public void setSelectedStoreId(String storeId) {
        this.selectedStoreId = storeId;
    }

    /**
     * Logs out all stores and clears the cached store wrappers.
     *
     * @param logoutState the logout state
     */
    @Override
    public void logout(final LogoutState logoutState) {
        // Clear the persisted flag
        clearPendoFeatureIntro();

        // Logout clears the feature-intro preferences, ends PNA sessions in the URL map, resets
        // StoreUtil, then deregisters push and wipes the session of each AML storefront store,
        // sends the sign-out broadcast when allowed, and empties the URL map last.
        AppLogger.info("StoreRepo", "!@ logoutState is " + logoutState);

        for (Map.Entry<String, UserStoreInput> entry: ((Map<String, UserStoreInput>) this.storeWrappersByKey).entrySet()) {
            final UserStoreInput storeWrapper = entry.getValue();
            if (Store.StoreType.CITRIX_PNA == storeWrapper.getStore().getStoreType()) {
                PnaStore store = (PnaStore) storeWrapper.getStore();
                store.clearSession();
            }
        }

        StoreUtil storeUtil = new StoreUtil(new SplashNavigator(), CitrixApplication.getInstance());
        storeUtil.reset();

        if (configuredStores != null) {
            for (UserStoreInput wrapper : (List<UserStoreInput>) configuredStores) {
                final Store store = wrapper.getStore();
                if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT && store.isAmlEnabled()) {
                    // The observer only logs its outcome; the field clearing below does not depend
                    // on whether deregistration succeeds.
                    new PushDeregistrationUseCase().execute(wrapper, new io.reactivex.observers.DisposableObserver() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onNext(Object response) {
                            onRegistrationCompleted((String) response);
                        }

                        /**
                         * Logs that device de-registration completed.
                         */
                        public void onRegistrationCompleted(String response) {
                            AppLogger.debug("StoreRepo", "Device de-registration completed");
                        }

                        @Override
                        public void onError(Throwable e) {
                            AppLogger.debug("StoreRepo", "!@ Device de-registration failed with error:" + e.getMessage());
                        }
                    });

                    StoreFrontStore csfStore = (StoreFrontStore) store;
                    csfStore.setCachedData("");
                    csfStore.setClientId("");
                    csfStore.setSessionTicket("");
                    csfStore.setAmlSessionData("");
                    csfStore.setMobileBackgroundSwitch("");
                    csfStore.setMobileAccess("");
                    csfStore.setAuthContext(null);
                    // The store is marked logged out and its lease data cleaned up before it is
                    // persisted, so the saved row already carries the cleared state.
                    csfStore.setLoggedOut(true);
                    LeaseCleanupHelper.Companion.cleanUp(csfStore.getStoreId());
                    // updateStoreCache replaces this store's entry in the same list with set,
                    // which is not a structural change, so this loop over configuredStores keeps
                    // running.
                    updateStoreCache(wrapper.getIdentifier(), csfStore);
                }
            }
        }

        // Notify other listeners unless the logout state says not to.
        if (!logoutState.equals(LogoutState.dontSendLogoffBroadcastToOtherListeners)) {
            // Any logout state other than dontSendLogoffBroadcastToOtherListeners sends the
            // sign-out broadcast.
            BroadcastReceiverUtil.sendBroadCastCompatSignOut(CitrixApplication.getInstance().getContext());
        }
        // The map is emptied only after the PNA loop above has read it; configuredStores is kept,
        // and only onLogout drops it.
        storeWrappersByKey.clear();
    }

    @Override
    public int addStore(final String storeId, final Store store) {
        // Storefront stores get a GUID when theirs is empty, have their apps, resources, gateways
        // and services serialized, and have pending endpoint data written before the store itself
        // is saved. Server-type stores return 0 without touching the map or the database.
        switch (store.getStoreType()) {
            case CITRIX_STOREFRONT:
                StoreFrontStore csfStore = (StoreFrontStore) store;
                if (csfStore.getStoreGuid().isEmpty()) {
                    csfStore.generateStoreGuid();
                }
                csfStore.serializeApps();
                csfStore.serializeResources();
                csfStore.serializeGateways();
                csfStore.serializeServices();
                persistEndpoints(csfStore);
                break;
            case CITRIX_SERVER:
                return 0;
            default:
                break;
        }
        // The URL map entry is put before the database write, so it exists even when
        // updateStoreCache reports a failure.
        storeWrappersByKey.put(store.getStoreUrl().toString().toLowerCase(Locale.ENGLISH),
                new IStoreRepository.UserStoreInput(storeId, store));
        return updateStoreCache(storeId, store);
    }

    @Override public AccountStorage getStoreActions() {
        // Loads the saved stores once if nothing has loaded them yet, so the active-store lookups
        // in storeActions have a list to scan.
        if (!storesRetrieved) {
            AppLogger.info( "StoreRepo", "Stores were never retrieved, maybe Receiver is not running");
            getSavedStores();
        }

        return storeActions;
    }

    private void clearPendoFeatureIntro() {
        // Fetches the preference writer registered in Koin under the qualifier name
        // "pendoFeatureIntro" and clears it on every logout.
        final PreferenceWriter2 featureIntroPreferenceStore = (PreferenceWriter2) KoinJavaComponent.get(PreferenceWriter2.class, QualifierKt.named("pendoFeatureIntro"));
        featureIntroPreferenceStore.clear();
    }

    /**
     * Returns the first listed store flagged active, cast to StoreFrontStore; an active store of
     * another class makes the cast throw ClassCastException. Returns null, with a log line, when
     * the list is not loaded or no store is active.
     */
    private StoreFrontStore findActiveStore() {
        if (configuredStores != null) {
            for (int i = 0; i < configuredStores.size(); i++) {
                if (configuredStores.get(i).getStore().isActive()) {
                    return (StoreFrontStore) configuredStores.get(i).getStore();
                }
            }
        }
        AppLogger.info("StoreRepo", "No Active Front Door Store");
        return null;
    }

    private abstract static class SharedInstanceHolder {
        static final StoreRepositoryImpl INSTANCE = new StoreRepositoryImpl();
    }

    /* Memory registry for the stores */
    abstract static class StoreWrapperRegistry {
        private static List storeWrappers = new ArrayList();

        /**
         * Replaces the wrapper for a store with the same ID or appends a new one, so each ID
         * appears at most once.
         */
        public static synchronized void putStore(final String storeID, final Store store) {
            if (null == storeWrappers) {
                return;
            }

            for (int i = 0; i < storeWrappers.size(); i++) {
                if (((UserStoreInput) storeWrappers.get(i)).getStore().getStoreId().equalsIgnoreCase(store.getStoreId())) {
                    storeWrappers.set(i, new UserStoreInput(storeID, store));
                    return;
                }
            }

            storeWrappers.add(new UserStoreInput(storeID, store));
        }

        /**
         * Returns the first wrapper whose store ID matches, or null; getStoreWrapper uses this
         * when the configured list has no match.
         */
        public static synchronized IStoreRepository.UserStoreInput findStoreById(final String storeID) {
            if (storeWrappers != null) {
                for (int i = 0; i < storeWrappers.size(); i++) {
                    if (((UserStoreInput) storeWrappers.get(i)).getStore().getStoreId().equalsIgnoreCase(storeID)) {
                        return (UserStoreInput) storeWrappers.get(i);
                    }
                }
            }
            return null;
        }

        /**
         * Removes only the first wrapper whose store ID matches the given store's ID.
         */
        public static synchronized void removeStoreFromRegistry(Store store) {
            if (storeWrappers != null) {
                for (int i = 0; i < storeWrappers.size(); i++) {
                    if (((UserStoreInput) storeWrappers.get(i)).getStore().getStoreId().equalsIgnoreCase(store.getStoreId())) {
                        storeWrappers.remove(i);
                        break;
                    }
                }
            }
        }
    }
}
