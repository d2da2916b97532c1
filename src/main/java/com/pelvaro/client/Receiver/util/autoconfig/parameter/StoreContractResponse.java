/*
 * Final output of discovery: the record to sign in with and the input that started discovery, with
 * the discovery type passed along in the extras.
 */
package com.pelvaro.client.Receiver.util.autoconfig.parameter;

import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryProcessFinalStep;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryUseCase;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.StoreContractUseCase;

import java.util.Map;

/**
 * The end of discovery: the stores are in step and this is the store to sign in to.
 */
public class StoreContractResponse extends ConfigurationResponse
        implements StoreContractUseCase.StoreContractOutput, AutoDiscoveryProcessFinalStep {
    private final ConfigurationRecord signInRecord;
    private final String userInput;

    public StoreContractResponse(Map<String, String> extras, ConfigurationRecord signInRecord, String userInput) {
        super(extras);
        this.signInRecord = signInRecord;
        this.userInput = userInput;
    }

    @Override
    public ConfigurationRecord getSignInRecord() {
        return signInRecord;
    }

    @Override
    public String getResponseType() {
        // Reads the type that the request factory put in the extras; when it is absent or null,
        // reports that a configuration store was found.
        String type = getExtras().get(StoreContractRequest.DISCOVERY_TYPE);
        return type != null ? type : AutoDiscoveryUseCase.AutoDiscoveryOutput.AUTO_CONFIGURATION_STORE_FOUND;
    }

    /**
     * The e-mail that discovery was run for, if any.
     */
    @Override
    public String getUserName() {
        // Yields null both without a sign-in record and for a record with no e-mail, so callers
        // cannot tell the two apart.
        return signInRecord != null && signInRecord.getEmail() != null ? signInRecord.getEmail() : null;
    }
}
