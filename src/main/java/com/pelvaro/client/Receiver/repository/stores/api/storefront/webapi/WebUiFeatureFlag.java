package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import app.factory.ServiceFactory2;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The web UI features that a store enables (its configuration document's feature names), handed to
 * the page as its feature flags.
 */
public class WebUiFeatureFlag {

    public List<String> getEnabledFeatures(String storeId) {
        List<String> features = new ArrayList<>();
        IStoreRepository.UserStoreInput input = ServiceFactory2.createStoreRepository().findStore(storeId);
        if (input != null && input.getPreferredStore() instanceof StoreFrontStore) {
            for (Object feature : ((StoreFrontStore) input.getPreferredStore()).getEnabledFeatures()) {
                features.add((String) feature);
            }
        }
        return features;
    }
}
