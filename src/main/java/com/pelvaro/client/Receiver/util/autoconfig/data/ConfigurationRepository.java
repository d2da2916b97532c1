/*
 * Turns user input into configuration records for auto-discovery, and lists the stores on the
 * device that act as configuration stores. getConfigurationRecords classifies the input with
 * UtilityProvider. An email first fetches a discovery configuration and then each record it
 * references, a domain name is parsed directly into references, and anything else yields an empty
 * list. ConfigurationDataSource fetches the records, while StoreDataSource supplies the references
 * of stores already on the device.
 */
package com.pelvaro.client.Receiver.util.autoconfig.data;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.payload.Configuration;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationUrl;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.AutoDiscoveryUseCase;
import com.pelvaro.client.Receiver.util.autoconfig.usecase.LocalConfigurationStore;
import com.pelvaro.client.Receiver.util.autoconfig.utils.UtilityProvider;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class ConfigurationRepository implements AutoDiscoveryUseCase.AutoDiscoveryRepository {

    private static final String TAG = "ConfigurationRepository";
    private final ConfigurationDataSource configurationDataSource;
    private final StoreDataSource storeDataSource;
    private final UtilityProvider utilityProvider;
    private final Logger logger;

    public ConfigurationRepository(ConfigurationDataSource aConfigurationDataSource, Logger aLogger,
                                   UtilityProvider aUtilityProvider, StoreDataSource aStoreDataSource) {
        configurationDataSource = aConfigurationDataSource;
        utilityProvider = aUtilityProvider;
        storeDataSource = aStoreDataSource;
        logger = aLogger;
    }

    /**
     * The domain itself is parsed into references, so no discovery configuration is fetched on
     * this path.
     */
    private List<ConfigurationRecord> getRecordsForDomain(String aDomain) {
        List<ConfigurationUrl> lReferences = utilityProvider.parseInputForConfigurationReference(aDomain);
        return configurationDataSource.discoverRecords(lReferences);
    }

    /**
     * Returns an empty list when no configuration is found or it lists no references. Lists
     * returned from here may be immutable (emptyList or singletonList), so callers should not add
     * to them.
     */
    private List<ConfigurationRecord> getRecordsForEmail(String aEmail) {
        Optional<Configuration> lConfiguration = configurationDataSource.discoverConfiguration(aEmail);

        if (lConfiguration.isPresent()) {
            List<ConfigurationUrl> lConfigurationReferences = lConfiguration.get().getConfigurationReferences();

            if (lConfigurationReferences == null || lConfigurationReferences.isEmpty()) {
                logger.i(TAG, String.format("getRecordsForEmail: No references are available: null: %b, empty: %b",
                                            lConfigurationReferences == null,
                                            lConfigurationReferences != null));
                return Collections.emptyList();
            }

            List<ConfigurationRecord> lFetchedRecords = configurationDataSource.discoverRecords(
                    lConfigurationReferences);

            // Remember which email was used for the lookup.
            lFetchedRecords.forEach((ConfigurationRecord aRecord) -> aRecord.setEmail(aEmail));

            // If no record could be fetched, fall back to a synthetic record for the first reference.
            if (lFetchedRecords.isEmpty()) {
                // Only the first reference is used. With references [A, B] and nothing fetched,
                // the result is one record with id -1 pointing at A's URL; setEmail has already
                // run, so it is not applied to this record.
                ConfigurationUrl lConfigurationRecord = lConfigurationReferences.get(0);
                ConfigurationRecord lRecord = new ConfigurationRecord.Builder()
                        .withId("-1")
                        .withName("Synthetic record")
                        .withUrl(lConfigurationRecord.getUrl())
                        .build();
                lFetchedRecords = Collections.singletonList(lRecord);
            }

            return lFetchedRecords;
        }

        logger.e(TAG, "getRecordsForEmail: The obtained configuration is null");
        return Collections.emptyList();
    }

    @Override
    public List<ConfigurationRecord> getConfigurationRecords(String aInput) {
        // An empty string is only logged. It still goes through the classification below and ends
        // in an empty list unless isEmail or isDomainName accepts it.
        if ((aInput != null) && aInput.isEmpty()) {
            logger.w(TAG, "getConfigurationRecords: User input is empty");
        }

        List<ConfigurationRecord> lConfigurationRecords;

        // Email is tested before domain name, so input that matches both is handled as an email.
        if (utilityProvider.isEmail(aInput)) {
            logger.i(TAG, "getConfigurationRecords: Input is an email");
            logger.d(TAG, String.format(Locale.US, "Added input email: %s", aInput));
            Objects.requireNonNull(aInput, "isEmail should not allow a null input!");
            lConfigurationRecords = getRecordsForEmail(aInput);
        } else if (utilityProvider.isDomainName(aInput)) {
            logger.i(TAG, "getConfigurationRecords: Domain name.");
            Objects.requireNonNull(aInput, "isDomainName should not allow a null input!");
            lConfigurationRecords = getRecordsForDomain(aInput);
        } else {
            logger.i(TAG, "getConfigurationRecords: Wrong input received");
            lConfigurationRecords = Collections.emptyList();
        }

        return lConfigurationRecords;
    }

    @Override
    public List<LocalConfigurationStore> getLocalConfigurationStores() {
        List<ConfigurationRecord> lConfigurationRecords = configurationDataSource.discoverRecords(
                storeDataSource.getLocalConfigurationReferences());
        logger.d(TAG, "getLocalConfigurationStores: Found: " + lConfigurationRecords.size());
        // The cast assumes that every record whose isConfigStore is true also implements
        // LocalConfigurationStore; a record that does not would raise ClassCastException.
        return lConfigurationRecords.stream()
                .filter(ConfigurationRecord::isConfigStore)
                .map(record -> (LocalConfigurationStore) record)
                .collect(Collectors.toList());
    }


    /**
     * Returns the input unchanged when it is an email, and null for anything else, including a
     * domain name.
     */
    public String getUserName(String aInput) {
        if (utilityProvider.isEmail(aInput)) {
            return aInput;
        } else {
            return null;
        }
    }

}
