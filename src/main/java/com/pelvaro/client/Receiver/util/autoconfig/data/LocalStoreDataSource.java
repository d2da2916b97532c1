/*
 * Adapts IStoreRepository to StoreDataSource: it lists, adds and removes stores and derives a URL
 * for each stored store. getStoreUrl chooses that URL, preferring the user's own input when it is
 * a domain name and otherwise taking the store URL with its path stripped by removePath. Both
 * getLocalConfigurationReferences and getCurrentStoreUrl go through it.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

public class LocalStoreDataSource implements StoreDataSource {

    private static final String TAG = "LocalStoreDataSource";
    private final IStoreRepository storeRepository;
    private final UtilityProvider utilityProvider;
    private final Logger logger;

    public LocalStoreDataSource(IStoreRepository aStoreRepository, UtilityProvider aUtilityProvider,
                                Logger aLogger) {
        storeRepository = aStoreRepository;
        utilityProvider = aUtilityProvider;
        logger = aLogger;
    }

    @Override
    public List<ConfigurationUrl> getLocalConfigurationReferences() {
        // Builds one reference per stored store, in the order the repository returns them.
        return storeRepository.getStoreWrappers().stream()
                .map(this::getStoreUrl)
                .map(storeUrl -> new ConfigurationUrl.Builder().withUrl(storeUrl).build())
                .collect(Collectors.toList());
    }


    private String getStoreUrl(IStoreRepository.UserStoreInput aUserStoreInput) {
        String lStoreUrl;
        String lUserInput = aUserStoreInput.getUserInput();
        if (utilityProvider.isDomainName(lUserInput)) {
            lStoreUrl = lUserInput;
        } else {
            lStoreUrl = removePath(aUserStoreInput.getStore().getUrl());
        }

        return lStoreUrl;
    }

    @Override
    public String getCurrentStoreUrl() {
        // Returns null when there are no stores, no active store id, or no wrapper for that id.
        if (storeRepository.hasStores()) {
            String lCurrentStoreId = storeRepository.getActiveStoreId();
            if (lCurrentStoreId != null) {
                IStoreRepository.UserStoreInput lUserStore = storeRepository.getStoreWrapper(lCurrentStoreId);
                if (lUserStore != null) {
                    return getStoreUrl(lUserStore);
                }
            }
        }
        return null;
    }

    @Override
    public List<Store> loadCurrentStores() {
        return storeRepository.getStoreWrappers().stream()
                .map(IStoreRepository.UserStoreInput::getStore)
                .collect(Collectors.toList());
    }

    @Override
    public int addStores(String aInput, List<Store> aStores) {
        return storeRepository.addStores(aInput, aStores);
    }

    @Override
    public void removeStores(String aSelectedServer, List<Store> aStores) {
        // Removal is done one store at a time, each with the same selected server.
        aStores.forEach(store -> storeRepository.removeStore(aSelectedServer, store));
    }

    String removePath(URL aUrl) {
        String lPath = aUrl.getPath();
        if (lPath.isEmpty() || lPath.equals("/")) {
            return aUrl.toExternalForm();
        }
        String lFullUrl = aUrl.toExternalForm();
        return lFullUrl.substring(0, lFullUrl.indexOf(lPath));
    }
}
