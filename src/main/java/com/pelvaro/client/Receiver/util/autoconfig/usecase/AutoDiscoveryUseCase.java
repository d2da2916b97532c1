/*
 * Decides whether exactly one configuration store applies and, if so, saves it as the app
 * configuration. When ManagedConfigManager reports screenshots as restricted, it reports not found
 * straight away. Otherwise it merges remote records that are config stores with the local stores,
 * dropping remote records whose id matches a local one. Zero stores reports not found and more
 * than one reports found-multiple. Exactly one store is saved through the PreferenceRepository,
 * after which a default SharedPreferences entry is cleared and found is reported. Each path ends
 * in one onSuccess call carrying a DiscoveryType string.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import android.content.SharedPreferences;

import androidx.annotation.StringDef;
import androidx.preference.PreferenceManager;

import app.talmeren.ManagedConfigManager;

import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.data.PreferenceRepository;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDiscoveryResponse;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class AutoDiscoveryUseCase extends AutoDiscoveryServiceUseCase<AutoDiscoveryRequest> {

    private static final String TAG = "AutoDiscoveryUseCase";
    public static final String CONFIGURATION_STORE_TYPE_KEY = "configuration_store_type";
    private final ConfigurationRepository configurationRepository;
    private final Logger logger;
    private final PreferenceRepository preferenceRepository;
    /**
     * Passed by reference to saveConfiguration and exposed through the getter, so callers and the
     * repository share one flag object; this class itself never changes its value.
     */
    private final AtomicBoolean triggeredFromBackgroundJob = new AtomicBoolean(false);

    public AutoDiscoveryUseCase(final ConfigurationRepository configurationRepository,
                                final PreferenceRepository preferenceRepository,
                                final Logger logger) {
        this.configurationRepository = configurationRepository;
        this.preferenceRepository = preferenceRepository;
        this.logger = logger;
    }

    @Override
    protected void executeUseCase() {
        logger.i(TAG, "executeUseCase: ");

        // Checked before any repository call, so a restricted device reports not found without
        // fetching any records.
        if (ManagedConfigManager.INSTANCE.getScreenshotRestricted()) {
            success(null, AutoDiscoveryOutput.AUTO_CONFIGURATION_STORE_NOT_FOUND);
            return;
        }

        List<ConfigurationRecord> configurationRecords = configurationRepository.getConfigurationRecords(getRequest().getUserInput());

        List<LocalConfigurationStore> localConfigurationStores = configurationRepository.getLocalConfigurationStores();

        List<ConfigurationRecord> filteredConfigurationRecords = filterConfigurationRecords(localConfigurationStores, configurationRecords);

        if (filteredConfigurationRecords.isEmpty() && localConfigurationStores.isEmpty()) {
            logger.i(TAG, "executeUseCase: Configuration stores: 0. Restoring defaults.");
            success(null, AutoDiscoveryOutput.AUTO_CONFIGURATION_STORE_NOT_FOUND);
            return;
        }

        // One remote store plus one local store with a different id gives 2 and reports multiple.
        // The same id on both gives 0 + 1, and the local store is configured.
        final int numberOfStores = filteredConfigurationRecords.size() + localConfigurationStores.size();

        if (numberOfStores > 1) {
            logger.i(TAG, String.format(Locale.US, "executeUseCase: Configuration stores: %d. Restoring defaults.", numberOfStores));
            success(null, AutoDiscoveryOutput.AUTO_CONFIGURATION_STORE_FOUND_MULTIPLE);
            return;
        }

        logger.i(TAG, "executeUseCase: Configuration stores: 1. Configuring.");

        // Safe to call here because the emptiness check above guarantees that at least one list
        // has an element.
        final ConfigurationRecord signInRecord = determineConfigStore(filteredConfigurationRecords,
                localConfigurationStores);

        this.preferenceRepository.saveConfiguration(getRequest().getApplicationContext(),
                getRequest().getUserInput(),
                signInRecord,
                triggeredFromBackgroundJob);

        SharedPreferences preference =
                PreferenceManager.getDefaultSharedPreferences(getRequest().getApplicationContext());
        if (preference != null) {
            // After saving, this entry is overwritten with an empty string. commit writes
            // synchronously, so the change is stored before success is reported.
            preference.edit()
                    .putString("backupGacsChannelKey","")
                    .commit();
        }

        success(signInRecord, AutoDiscoveryOutput.AUTO_CONFIGURATION_STORE_FOUND);
    }

    private void success(final ConfigurationRecord signInRecord,
                         @AutoDiscoveryUseCase.AutoDiscoveryOutput.DiscoveryType String type) {
        getUseCaseCallback().onSuccess(new AutoDiscoveryResponse(getRequest().getExtras(),
                signInRecord,
                type));
    }

    private void log(List<LocalConfigurationStore> localConfigurationStores, List<ConfigurationRecord> filteredConfigurationRecords) {
        // URLs are joined with no separator between them, so several stores print as one unbroken
        // string.
        logger.d(TAG, String.format(Locale.US,
                "executeUseCase: Local stores: (%d) %s",
                localConfigurationStores.size(),
                localConfigurationStores.stream()
                        .map(LocalConfigurationStore::getUrl)
                        .collect(Collectors.joining())));

        logger.d(TAG, String.format(Locale.US,
                "executeUseCase: Configuration stores: (%d) %s",
                filteredConfigurationRecords.size(),
                filteredConfigurationRecords.stream()
                        .map(LocalConfigurationStore::getUrl)
                        .collect(Collectors.joining())));
    }

    /**
     * Keeps records whose isConfigStore holds and whose id is not among the local ids, in their
     * original order. Remote [A id 1 store, B id 2 non-store] with local [id 1] gives [].
     */
    private List<ConfigurationRecord> filterConfigurationRecords(List<LocalConfigurationStore> localConfigurationStores, List<ConfigurationRecord> configurationRecords) {
        final Set<String> localIds = localConfigurationStores.stream()
                .map(LocalConfigurationStore::getId)
                .collect(Collectors.toSet());

        return configurationRecords.stream()
                .filter(ConfigurationRecord::isConfigStore)
                .filter(cr -> !localIds.contains(cr.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Prefers the first remote record and falls back to the first local store cast to
     * ConfigurationRecord, which needs that object to be one at run time. It throws when both
     * lists are empty.
     */
    private ConfigurationRecord determineConfigStore(List<ConfigurationRecord> configurationRecords, List<LocalConfigurationStore> localConfigurationStores) {
        if (configurationRecords.isEmpty() && localConfigurationStores.isEmpty()) {
            throw new IllegalArgumentException("Both configuration collections can't be empty!");
        }

        return configurationRecords.isEmpty() ? (ConfigurationRecord) localConfigurationStores.get(0) : configurationRecords.get(0);
    }

    /**
     * Returns the shared flag itself, so a value set by a caller is the one passed to
     * saveConfiguration.
     */
    public AtomicBoolean getTriggeredFromBackgroundJob(){
        return triggeredFromBackgroundJob;
    }

    public interface AutoDiscoveryOutput {
        String NO_DISCOVERY_PERFORMED = "no_discovery_performed";

        String AUTO_CONFIGURATION_STORE_FOUND = "auto_configuration_store_found";
        String AUTO_CONFIGURATION_STORE_FOUND_MULTIPLE = "auto_configuration_store_found_multiple";
        String AUTO_CONFIGURATION_STORE_NOT_FOUND = "auto_configuration_store_not_found";
        String AUTO_CONFIGURATION_STORE_ERROR = "auto_configuration_store_error";

        @StringDef({NO_DISCOVERY_PERFORMED,
                AUTO_CONFIGURATION_STORE_FOUND,
                AUTO_CONFIGURATION_STORE_FOUND_MULTIPLE,
                AUTO_CONFIGURATION_STORE_NOT_FOUND})
        @Retention(RetentionPolicy.SOURCE)
        @interface DiscoveryType {
        }

        ConfigurationRecord getConfigurationStore();
    }

    /**
     * Lookup contract: the remote records for a given string, which executeUseCase passes as the
     * user input, and the stores already known on the device.
     */
    public interface AutoDiscoveryRepository {
        List<ConfigurationRecord> getConfigurationRecords(String url);

        List<LocalConfigurationStore> getLocalConfigurationStores();
    }

}
