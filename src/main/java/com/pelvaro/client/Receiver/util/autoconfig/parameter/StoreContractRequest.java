/*
 * Input to the store contract step: the discovery records to keep as saved stores and the record
 * to sign in with, plus the extras and user input of any ConfigurationRequest.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import android.content.Context;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.StoreContractUseCase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stores that discovery found, to be made the saved discovery stores, and the one to sign in
 * to.
 */
public class StoreContractRequest extends ConfigurationRequest implements StoreContractUseCase.StoreContractInput {
    /**
     * Extras key shared with StoreContractResponse, which reads the discovery type back under it.
     */
    static final String DISCOVERY_TYPE = "discoveryType";
    private final List<ConfigurationRecord> discoveryStoreRecords;
    private final ConfigurationRecord signInRecord;

    public StoreContractRequest(Context applicationContext, Map<String, String> extras, String userInputUrl,
                                List<ConfigurationRecord> discoveryStoreRecords, ConfigurationRecord signInRecord) {
        super(applicationContext, extras, userInputUrl);
        this.discoveryStoreRecords = discoveryStoreRecords;
        this.signInRecord = signInRecord;
    }

    @Override
    public List<ConfigurationRecord> getDiscoveryStoreRecords() {
        return discoveryStoreRecords;
    }

    @Override
    public ConfigurationRecord getSignInRecord() {
        return signInRecord;
    }

    /**
     * Follows discovery: the store it found is the one to keep and to sign in to.
     */
    public static class Factory extends RequestFactory<AutoDiscoveryResponse> {
        @Override
        public ConfigurationRequest fromResponse(Context applicationContext, String userInputUrl, AutoDiscoveryResponse response) {
            // Copies the previous extras into a new map, so adding the discovery type leaves the
            // response's own map untouched.
            Map<String, String> extras = new HashMap<>(response.getExtras());
            // A null discovery type is stored as a null value, which HashMap allows.
            extras.put(DISCOVERY_TYPE, response.getDiscoveryType());
            ConfigurationRecord store = response.getConfigurationStore();
            // With no store found, the list is empty and the sign-in record is null; otherwise the
            // same record is both the one list entry and the sign-in record.
            return new StoreContractRequest(applicationContext, extras, userInputUrl,
                    store == null ? Collections.emptyList() : Collections.singletonList(store), store);
        }
    }
}
