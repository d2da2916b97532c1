/*
 * Carries the result of the discovery step to the next step: the configuration store record, the
 * discovery type and the extras kept by ConfigurationResponse.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryUseCase;

import java.util.Map;

/**
 * The configuration store that discovery found (null when none) and how it was found.
 */
public class AutoDiscoveryResponse extends ConfigurationResponse implements AutoDiscoveryUseCase.AutoDiscoveryOutput {
    private final ConfigurationRecord configurationStore;
    /**
     * StoreContractRequest.Factory copies this into the next request's extras, and
     * StoreContractResponse reads it back as its response type.
     */
    private final String discoveryType;

    public AutoDiscoveryResponse(Map<String, String> extras, ConfigurationRecord configurationStore, String discoveryType) {
        super(extras);
        this.configurationStore = configurationStore;
        this.discoveryType = discoveryType;
    }

    @Override
    public ConfigurationRecord getConfigurationStore() {
        return configurationStore;
    }

    public String getDiscoveryType() {
        return discoveryType;
    }

    @Override
    public String toString() {
        // Lists the record, the type and then the extras.
        return "AutoDiscoveryResponse{configurationStore=" + configurationStore + ", discoveryType=" + discoveryType + "} " + getExtras();
    }
}
