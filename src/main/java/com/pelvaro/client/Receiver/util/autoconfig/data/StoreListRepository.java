/*
 * Compares discovery records with the saved discovery stores by URL and keeps the two in step.
 * getCurrentStores narrows the saved list to discovery stores. The two difference methods then
 * find records with no store and stores with no record, both comparing URLs through key.
 * saveStores and deleteStores hand those results to the StoreDataSource, and records with a null
 * URL are left out of both comparisons.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.repository.stores.DiscoveryStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps the stores that discovery added in step with the discovery records: adds the records that
 * have no store yet and names the stores whose record is gone.
 */
public class StoreListRepository {
    private static final String TAG = "StoreListRepository";
    private final StoreDataSource storeDataSource;
    private final Logger logger;

    public StoreListRepository(StoreDataSource storeDataSource, Logger logger, UtilityProvider utilityProvider) {
        this.storeDataSource = storeDataSource;
        this.logger = logger;
    }

    public String getCurrentStoreUrl() {
        return storeDataSource.getCurrentStoreUrl();
    }

    /**
     * The saved stores that discovery added.
     */
    public List<Store> getCurrentStores() {
        return storeDataSource.loadCurrentStores().stream()
                .filter(store -> store.getStoreType() == Store.StoreType.DISCOVERY_STORE)
                .collect(Collectors.toList());
    }

    public List<ConfigurationRecord> discoveryRecordsNotInStores(List<ConfigurationRecord> records, List<Store> stores) {
        // String.valueOf turns a null store URL into the text "null" before it is keyed.
        Set<String> storeUrls = stores.stream().map(store -> key(String.valueOf(store.getUrl()))).collect(Collectors.toSet());
        // Records without a URL are never returned, since there is nothing to turn into a store.
        return records.stream().filter(record -> record.getUrl() != null && !storeUrls.contains(key(record.getUrl())))
                .collect(Collectors.toList());
    }

    public List<Store> storesNotInDiscoveryRecords(List<Store> stores, List<ConfigurationRecord> records) {
        Set<String> recordUrls = records.stream().filter(record -> record.getUrl() != null)
                .map(record -> key(record.getUrl())).collect(Collectors.toSet());
        // A store is returned when no record with a URL shares its key; with an empty record list
        // every store is returned.
        return stores.stream().filter(store -> !recordUrls.contains(key(String.valueOf(store.getUrl()))))
                .collect(Collectors.toList());
    }

    /**
     * Saves a discovery store for each record, under the e-mail the record was found with (or its
     * URL).
     */
    public void saveStores(List<ConfigurationRecord> records) {
        for (ConfigurationRecord record : records) {
            try {
                // Each record gets its own one-element list and addStores call, so the logged
                // count is per record and the input can differ between records.
                List<Store> stores = new ArrayList<>();
                stores.add(new DiscoveryStore(record.getId(), new URL(record.getUrl()), record.getName()));
                String input = record.getEmail() != null ? record.getEmail() : record.getUrl();
                logger.i(TAG, "saveStores: added " + storeDataSource.addStores(input, stores) + " for " + input);
            } catch (MalformedURLException e) {
                logger.e(TAG, "saveStores: bad record URL " + record.getUrl());
            }
        }
    }

    public void deleteStores(String userInput, List<Store> stores) {
        storeDataSource.removeStores(userInput, stores);
    }

    /**
     * Compares URLs loosely: it trims, lowercases in the root locale and drops one trailing slash,
     * so " A/B/ " and "a/b" give the same key.
     */
    private static String key(String url) {
        String lower = url.trim().toLowerCase(Locale.ROOT);
        return lower.endsWith("/") ? lower.substring(0, lower.length() - 1) : lower;
    }
}
