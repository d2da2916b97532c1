/*
 * Keeps the app's stores in a database through a wrapper and mirrors them in an in-memory list
 * that is loaded on first read and set back to null to force a reload. Writes go to the database
 * and then patch that list, matching entries by URL ignoring case, and Citrix server entries are
 * kept out of it. A second map, keyed by lower-cased URL, holds stores that have logged on;
 * lookups by ID prefer those copies, then fall back to a separate in-memory list of stores found
 * during detection. The repository also builds store configs through the auth manager, returns
 * store resources, and holds one store picked for editing.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.AMSystemException;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.authMan.IAuthManager;
import com.pelvaro.client.Receiver.repository.casAnalytics.CasEventHandler;
import com.pelvaro.client.Receiver.repository.casAnalytics.EventPayloadFormationHelper;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StoreRepository implements IStoreRepository {
    private static final String TAG = "StoreRepo";
    private String mStoreToBeEditedAlphabet;
    /**
     * Set by setStoreToBeEdited together with the colour, alphabet and title fields;
     * clearStoreToBeEdited nulls only this one, which is enough because the getter returns early
     * when it is null.
     */
    private UserStoreInput mStoreToBeEdited;
    private int mStoreToBeEditedColor;
    private String mStoreToBeEditedTitle;

    @NonNull
    private final SQLLiteDBWrapper mSQLiteDBWrapper = SQLLiteDBWrapper.getInstance();

    /**
     * Keyed by the store URL lower-cased with Locale.ENGLISH, so URLs differing only in case share
     * one entry; filled on successful logon and emptied by syncStateOnlogOffAll.
     */
    @NonNull
    private final ConcurrentHashMap<String, UserStoreInput> mCacheSuccessfulLoggedOnStoreMap
            = new ConcurrentHashMap<>(64);

    /**
     * The nested class is initialised only when getInstance first touches it, and class
     * initialisation runs once, so every caller gets the same repository.
     */
    private static class LazyHolder {
        static final StoreRepository INSTANCE = new StoreRepository();
    }

    /**
     * Stores found during detection live only in memory here and are never written to the
     * database; entries are identified by store ID compared ignoring case.
     */
    private static class TempStores {
        private static List<UserStoreInput> mDetectionStores = new ArrayList<>();

        /**
         * A store whose ID already exists replaces that entry in place, so the list holds at most
         * one entry per ID; otherwise the new pair is appended.
         */
        public static void addDetectionStore(@NonNull String userInput, @NonNull Store store) {
            boolean isRecordAdded = false;
            if (mDetectionStores != null) {
                for (int i = 0; i < mDetectionStores.size(); i++) {
                    if (mDetectionStores.get(i).getPreferredStore().getStoreId().equalsIgnoreCase(store.getStoreId())) {
                        mDetectionStores.set(i, new UserStoreInput(userInput, store));
                        isRecordAdded = true;
                        break;
                    }
                }
                if (!isRecordAdded) {
                    mDetectionStores.add(new UserStoreInput(userInput, store));
                }
            }
        }

        public static void removeDetectionStore(@NonNull Store store) {
            if (mDetectionStores != null) {
                for (int i = 0; i < mDetectionStores.size(); i++) {
                    if (mDetectionStores.get(i).getPreferredStore().getStoreId().equalsIgnoreCase(store.getStoreId())) {
                        mDetectionStores.remove(i);
                        break;
                    }
                }
            }
        }
        /**
         * Returns the first entry whose store ID matches ignoring case, or null; a null ID never
         * matches and so gives null.
         */
        public static UserStoreInput getStore(String storeid) {
            if (mDetectionStores != null) {
                for (int i = 0; i < mDetectionStores.size(); i++) {
                    if (mDetectionStores.get(i).getPreferredStore().getStoreId().equalsIgnoreCase(storeid)) {
                        return mDetectionStores.get(i);
                    }
                }
            }
            return null;
        }
    }

    public static IStoreRepository getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void addDetectionStore(@NonNull String userInput, @NonNull Store store) {
        TempStores.addDetectionStore(userInput, store);
    }

    @Override
    public void removeDetectionStore(@NonNull Store store) {
        TempStores.removeDetectionStore(store);
    }

    /**
     * Null means not loaded yet: getStores and getStore fill it from the database, and the add
     * methods skip the cache while it is null, because the next load will read their rows anyway.
     */
    private List<UserStoreInput> mCachedLocalStores = null;

    private StoreRepository() {
    }

    @Override
    public int addStores(@NonNull String userInput, @NonNull List<Store> stores) {
        // A return code of 0 means the database write succeeded; any other code leaves the
        // in-memory list untouched and is passed back to the caller.
        int errorCodeFromPersistentStorage = mSQLiteDBWrapper.addStores(userInput, stores);

        // Update local cache only if successfully updated in permanent storage
        if (errorCodeFromPersistentStorage == 0) {
            boolean isRecordAdded;
            for (Store s : stores) {
                // Citrix servers are left out of the cached list, whatever the database wrapper
                // does with them.
                if (s.getStoreType() != Store.StoreType.CITRIX_SERVER) {
                    isRecordAdded = false;
                    if (mCachedLocalStores != null) {
                        for (int i = 0; i < mCachedLocalStores.size(); i++) {
                            // Entries are matched by full URL string ignoring case, so re-adding a
                            // store at the same URL replaces its entry together with the user
                            // input that produced it.
                            if (mCachedLocalStores.get(i).getPreferredStore().getUrl().toString().equalsIgnoreCase(s.getUrl().toString())) {
                                mCachedLocalStores.set(i, new UserStoreInput(userInput, s));
                                isRecordAdded = true;
                                break;
                            }
                        }
                        if (!isRecordAdded) {
                            mCachedLocalStores.add(new UserStoreInput(userInput, s));
                        }
                    }
                }
            }
        }

        return errorCodeFromPersistentStorage;
    }

    @Override
    public int addStore(@NonNull String userInput, @NonNull Store store) {
        int errorCodeFromPersistentStorage;

        // skip saving the Citrix Servers
        if (store.getStoreType() == Store.StoreType.CITRIX_SERVER) {
            // Citrix servers report success (0) without being stored or cached.
            errorCodeFromPersistentStorage = 0;
        }
        else {
            errorCodeFromPersistentStorage = mSQLiteDBWrapper.addStore(userInput, store);

            // Update the local cache, replacing an entry with the same URL
            boolean isRecordAdded = false;
            if (mCachedLocalStores != null) {
                for (int i = 0; i < mCachedLocalStores.size(); i++) {
                    if (mCachedLocalStores.get(i).getPreferredStore().getUrl().toString().equalsIgnoreCase(store.getUrl().toString())) {
                        mCachedLocalStores.set(i, new UserStoreInput(userInput, store));
                        isRecordAdded = true;
                        break;
                    }
                }
                if (!isRecordAdded) {
                    mCachedLocalStores.add(new UserStoreInput(userInput, store));
                }
            }
        }

        return errorCodeFromPersistentStorage;
    }

    /**
     * Changes the user name on every cached entry whose store ID matches ignoring case; nothing
     * happens while the cache is not loaded, and the database row is not touched.
     */
    private void setUserNameinStore(String storeId, String userName) {
        if(mCachedLocalStores != null) {
            for(int i = 0; i < mCachedLocalStores.size(); i++) {
                String generatedId = mCachedLocalStores.get(i).getPreferredStore().getStoreId();
                if(generatedId.equalsIgnoreCase(storeId)) {
                    mCachedLocalStores.get(i).getPreferredStore().setUserName(userName);
                }
            }
        }
    }

    @Override
    public int addOrUpdateStoreAfterSuccessfulLogon(@NonNull String userInput, @NonNull Store store) {
        int errorCodeFromPersistentStorage;

        switch (store.getStoreType()) {
            case CITRIX_SERVER:
                // skip saving the Citrix Servers
                errorCodeFromPersistentStorage = 0;
                break;

            case CITRIX_STOREFRONT:
				// A StoreFront store refreshes its display name and then falls through to the
				// default branch, so it is saved and cached like every other non-server type.
				CitrixStoreFront csf = ((CitrixStoreFront) store);
				csf.setDisplayNameUsingCurrentInfo();
            default:
                errorCodeFromPersistentStorage = mSQLiteDBWrapper.addStore(userInput, store);
                // Recorded as logged on before the cached list is patched, and whatever code the
                // database returned; getStore later prefers this copy over the list entry.
                mCacheSuccessfulLoggedOnStoreMap.put(store.getUrl().toString().toLowerCase(Locale.ENGLISH), new UserStoreInput(userInput, store));
// Update the local cache, replacing an entry with the same URL
                boolean isRecordAdded = false;
                if (mCachedLocalStores != null) {
                    for (int i = 0; i < mCachedLocalStores.size(); i++) {
                        if (mCachedLocalStores.get(i).getPreferredStore().getUrl().toString().equalsIgnoreCase(store.getUrl().toString())) {
                            mCachedLocalStores.set(i, new UserStoreInput(userInput, store));
                            isRecordAdded = true;
                            break;
                        }
                    }
                    if (!isRecordAdded) {
                        mCachedLocalStores.add(new UserStoreInput(userInput, store));
                    }
                }
                break;
        }

        return errorCodeFromPersistentStorage;
    }

    @Override
    public int removeStore(@NonNull String userInput, @NonNull Store store) {
        if (mCachedLocalStores != null) {
            for (int i = 0; i < mCachedLocalStores.size(); i++) {
                // Only the first entry with a matching URL is removed; the database removal runs
                // even when the cache is not loaded.
                if (mCachedLocalStores.get(i).getPreferredStore().getUrl().toString().equalsIgnoreCase(store.getUrl().toString())) {
                    mCachedLocalStores.remove(i);
                    break;
                }
            }
        }
        return mSQLiteDBWrapper.removeStore(userInput, store);
    }

    @Override
    public int removeStore(@NonNull String userInput) {
        if (mCachedLocalStores != null) {
            for (int i = 0; i < mCachedLocalStores.size(); i++) {
                // Removes every entry created from this user input; decrementing i after a removal
                // makes the next pass look at the element that shifted into slot i.
                if (mCachedLocalStores.get(i).getUserInput().equalsIgnoreCase(userInput)) {
                    mCachedLocalStores.remove(i);
                    i--;
                }
            }
        }
        return mSQLiteDBWrapper.removeStore(userInput);
    }

    @Override
    public int removeAllStores() {
        // Dropping the cache rather than clearing it means the next read reloads from the now
        // emptied database.
        mCachedLocalStores = null;
        return mSQLiteDBWrapper.removeAllStores();
    }

    @Override
    public List<UserStoreInput> getStores() {
        // The returned list is the cache itself, so later add and remove calls change what the
        // caller holds.
        if (mCachedLocalStores == null) {
            mCachedLocalStores = mSQLiteDBWrapper.getStores();
        }

        return mCachedLocalStores;
    }

    @Override
    @Nullable
    public UserStoreInput getStore(@NonNull String storeID) {
        boolean isTempStore = false;
        UserStoreInput storewrapper = null;
        // Loads the cache if needed so the search below can run.
        if (mCachedLocalStores == null) {
            mCachedLocalStores = mSQLiteDBWrapper.getStores();
        }
        if (null != storeID) {
            // For an ID matching ignoring case, the logged-on copy for that URL wins; without one
            // the cached entry is returned. isTempStore is set on any match, so the detection list
            // is searched only when the cached list has no match.
            for (UserStoreInput s : mCachedLocalStores) {
                String generatedId = s.getPreferredStore().getStoreId();
                if (generatedId.equalsIgnoreCase(storeID)) {
                    isTempStore = true;
                    storewrapper = getCachedStoreWrapper(s.getUserInput(), s.getPreferredStore());
                    if(storewrapper != null) {
                        break;
                    }
                    storewrapper = s;
                    break;
                }
            }
        }
        if (!isTempStore) {
            storewrapper = TempStores.getStore(storeID);
        }
        if(storewrapper == null) {
            Log.w(TAG, "StoreWrapper is empty");
        }
        return storewrapper;

    }


    @Override
    @Nullable
    public synchronized String getUserInput(String storeId) {
        UserStoreInput wrapper = getStore(storeId);
        return (wrapper == null) ? null : wrapper.getUserInput();
    }

    @Override
    @NonNull
    public synchronized  AMParams.AMStoreConfig getStoreConfig(@NonNull String storeId) throws AMSystemException {
        UserStoreInput wrapper = getStore(storeId);
        IAuthManager am = InjectionFactory.getAuthManager();
        AMParams.AMStoreConfig defaultConfig;
        //first get the default config
        try {
            defaultConfig = am.getDefaultStoreConfig(storeId);
        }
        catch (AMException e) {
            e.printStackTrace();
            throw new AMSystemException("cannot get default Store config for:" + storeId);
        }

        //if we have detailed receiver information get the updated config
        if (wrapper == null) {
            Log.w(TAG,"no current store wrapper returning default for store ID" + storeId );
        }
        else {
            Store cStore = wrapper.getPreferredStore();
            String currentStoreId = cStore.getStoreId();
            // getStore matched the ID ignoring case, but here an exact match is required, so an ID
            // differing only in case throws instead of returning a config.
            if (!currentStoreId.equals(storeId)) {
                Log.w(TAG,"Store ID mismatch:" + currentStoreId + ":" + storeId);
                throw new AMSystemException("Store ID mismatch");
            }
            List<Gateway> gateways = cStore.getGateways();
            List<Beacon> beacons = cStore.getBeacons();
            Gateway defaultGateway = cStore.getDefaultGateway();
            Log.i(TAG,"Default gateway from receiver:" + defaultGateway);
            Log.i(TAG,"isViaGateway from receiver:" + cStore.isViaGateway());

            try {
                defaultConfig = am.getUpdatedStoreConfig(defaultConfig, defaultGateway, gateways, beacons, cStore.isViaGateway());
            }
            catch (AMException e) {
                e.printStackTrace();
                throw new AMSystemException("cannot get updated Store config for:" + storeId);
            }
        }
        return defaultConfig;
    }

    @Override
    @Nullable
    public synchronized List<Resource> getResources(@NonNull Store store) {
        List<Resource> resources = null;


        if (store instanceof CitrixStoreFront) {
            CitrixStoreFront storeFront = (CitrixStoreFront) store;
            resources = storeFront.getResources();
        }

        if (store instanceof CitrixPNAServer) {
            CitrixPNAServer pnaServer = (CitrixPNAServer) store;
            resources = pnaServer.getResources();
        }

        return resources;
    }

    @Override
    @Nullable
    public  List<Resource> getFilteredResources(@NonNull Store store, String query, IResourceFilter.FilterType type) {
        List<Resource> resources = null;


        if (store instanceof CitrixStoreFront) {
            CitrixStoreFront storeFront = (CitrixStoreFront) store;
            resources = storeFront.getFilteredResources(query, type);
        }

        if (store instanceof CitrixPNAServer) {
            CitrixPNAServer pnaServer = (CitrixPNAServer) store;
            resources = pnaServer.getFilteredResources(query, type);
        }

        return resources;
    }

    @Override
    public boolean supportsWebUi(@NonNull Store store) {
        boolean supportsWeb = false;
        // Only StoreFront depends on the store's own web-UI readiness; Web Interface stores always
        // support it, and servers, PNA and unknown types never do.
        switch (store.getStoreType()) {
            case CITRIX_STOREFRONT:
                supportsWeb = store.isWebUIReady();
                break;
            case CITRIX_WI_STORE:
                supportsWeb = true;
                break;
            case CITRIX_SERVER:
            case CITRIX_PNA:
            default:
                break;
        }
        return supportsWeb;
    }

    @Override
    @Nullable
    public UserStoreInput getCachedStoreWrapper(@NonNull String userInput, @NonNull Store store) {
        // Looks up the logged-on map by the store URL lower-cased in the same way as when it was
        // stored, so a case-only URL difference still finds the entry.
        UserStoreInput storeToReturn = mCacheSuccessfulLoggedOnStoreMap.get(store.getUrl().toString().toLowerCase(Locale.ENGLISH));
        if(storeToReturn == null) {
            storeToReturn = null;
        }
        return storeToReturn;
    }

    @Override
    public boolean areThereLoggedOnStores() {
        return mCacheSuccessfulLoggedOnStoreMap.size() > 0;
    }

    @Override
    public void syncStateOnlogOffAll() {
        //remove all auth details from PNA stores
        UserStoreInput s;
        // Credentials are cleared on PNA stores before the map is emptied, since after clearing
        // these stores are no longer reachable from here.
        for (Map.Entry<String, UserStoreInput> entry : mCacheSuccessfulLoggedOnStoreMap.entrySet()) {
            s = entry.getValue();
            if( Store.StoreType.CITRIX_PNA == s.getPreferredStore().getStoreType()) {
                CitrixPNAServer PNAStore = (CitrixPNAServer) s.getPreferredStore();
                PNAStore.clearCredentials();
            }
        }
        //clear all successful logged on stores
        mCacheSuccessfulLoggedOnStoreMap.clear();
        //clear cached store list
        mCachedLocalStores = null;
    }

    @Override
	public void setOnlineAuthSucceeded(String storeId, String userName) {
		setUserNameinStore(storeId, userName);
        sendCasEvent(storeId);
    }

    private void sendCasEvent(String storeId) {
        try {
            UserStoreInput storeWrapper = getStore(storeId);
            if(storeWrapper != null && storeWrapper.getPreferredStore() != null){
                EventPayloadFormationHelper.getInstance().setStore(storeWrapper.getPreferredStore());
                // Treats the store as StoreFront; any exception here, a failed cast included, is
                // logged and swallowed so a logon never fails because of analytics.
                if (((CitrixStoreFront)storeWrapper.getPreferredStore()).isCasEnabledStore()) {
                    CasEventHandler.generateAccountLogonEvent(storeId, storeWrapper.getPreferredStore().getSRID());
                }
            }
        }catch (Exception ex) {
            Log.e(TAG, "Exception in sendCasEvent method : " + ex.toString());
        }
    }

    @Override
	public void setStoreToBeEdited(@NonNull UserStoreInput s, int color, String storeTitleAlphabet, String storeTitle) {
        mStoreToBeEdited = s;
		mStoreToBeEditedColor = color;
		mStoreToBeEditedAlphabet = storeTitleAlphabet;
		mStoreToBeEditedTitle = storeTitle;
    }

    @Override
	public UserStoreInput getStoreToBeEdited(AtomicInteger color, StringBuilder storeTitleAlphabet, StringBuilder storeTitle) {
		UserStoreInput s = mStoreToBeEdited;
		if (s == null)
			return null;
		color.set(mStoreToBeEditedColor);
		storeTitleAlphabet.append(mStoreToBeEditedAlphabet);
		storeTitle.append(mStoreToBeEditedTitle);
        return s;
    }

    @Override
    public void clearStoreToBeEdited() {
        mStoreToBeEdited = null;
    }

}
