/*
 * Chooses a sign-in configuration record and a list of discovery records for the request's user
 * input, and reports the outcome through the use-case callback. It fetches records from the
 * repository and fails when there are none. It then prefers a store carried on the request and
 * otherwise takes the first fetched record. Every path ends in exactly one callback: onSuccess
 * with an AutoDetectionResponse, or onError with ERROR_AUTO_CONFIGURATION_FAILED.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.data.ConfigurationRepository;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDetectionRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.AutoDetectionResponse;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.ErrorResponse;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

import java.util.List;
import java.util.Locale;

public class AutoDetectionUseCase extends AutoDiscoveryServiceUseCase<AutoDetectionRequest> {

    private final Logger logger;
    private final ConfigurationRepository repository;
    private static final String TAG = "AutoDetectionUseCase";
    private static final int FIRST_ELEMENT = 0;

    AutoDetectionUseCase(final ConfigurationRepository repository,
                         final Logger logger
    ) {
        this.repository = repository;
        this.logger = logger;
    }

    @Override
    protected void executeUseCase() {
        final List<ConfigurationRecord> configurationStores =
                repository.getConfigurationRecords(getRequest().getUserInput());

        logger.i(TAG, String.format(Locale.US,
                "executeUseCase: Detecting among %d records.",
                configurationStores.size()));

        // Checked before the fallback, because detectFromUniverse reads element 0 and would fail
        // on an empty list.
        if (configurationStores.isEmpty()) {
            final IllegalStateException stateException =
                    new IllegalStateException("No records to detect from!");
            logger.e(TAG, "detectSignInStore", stateException);
            error("No records to detect from!");
            return;
        }

        // The request is cast to AutoDetectionInput, so the request object must implement that
        // interface as well as its declared type.
        final DetectionResult result = detectFromConfig(configurationStores,
                ((AutoDetectionInput) getRequest()).getConfigurationStore());

        if (result.isFound) {
            success(result.getSignInRecord(), result.getDiscoveryRecords());
            return;
        }

        final DetectionResult resultUniverse = detectFromUniverse(configurationStores);

        if (resultUniverse.isFound) {
            success(resultUniverse.getSignInRecord(), resultUniverse.getDiscoveryRecords());
            return;
        }

        error("SignIn store not found!");
    }

    private DetectionResult detectFromUniverse(List<ConfigurationRecord> configurationRecords) {
        // The first record becomes the sign-in store and the rest become discovery records, so A,
        // B, C gives A and [B, C]. subList is a view backed by the fetched list, not a copy.
        final ConfigurationRecord signInRecord = configurationRecords.get(FIRST_ELEMENT);
        final List<ConfigurationRecord> discoveryRecords =
                configurationRecords.subList(FIRST_ELEMENT + 1, configurationRecords.size());

        logger.d(TAG, "detectSignInStore: sign in record is the first element:"
                + signInRecord.getUrl());
        logger.i(TAG, "detectSignInStore: sign in record is the first element from set.");

        return DetectionResult.found(signInRecord, discoveryRecords);
    }

    /**
     * Wraps the request extras and the reason in an ErrorResponse with the auto-configuration
     * failure type.
     */
    private void error(final String reason) {
        getUseCaseCallback().onError(new ErrorResponse(getRequest().getExtras(),
                ErrorType.ERROR_AUTO_CONFIGURATION_FAILED,
                reason));
    }

    private DetectionResult detectFromConfig(List<ConfigurationRecord> configurationRecords, ConfigurationRecord signInRecord) {

        // A preset store is used as the sign-in record as given, and the full fetched list becomes
        // the discovery list without that store being removed from it.
        if (signInRecord != null) {
            logger.i(TAG, "detectSignInStore: sign in record is the configuration record.");
            return DetectionResult.found(signInRecord, configurationRecords);
        }

        return DetectionResult.notFound();
    }

    private void success(final ConfigurationRecord signInRecord,
                         final List<ConfigurationRecord> disRecords) {
        getUseCaseCallback().onSuccess(new AutoDetectionResponse(getRequest().getExtras(), signInRecord, disRecords));
    }

    public interface AutoDetectionOutput {
        List<ConfigurationRecord> getDiscoveryStoreRecords();

        ConfigurationRecord getSignInRecord();
    }

    /**
     * Implemented by the request. The store it returns is used directly, and null means the use
     * case picks from the fetched records instead.
     */
    public interface AutoDetectionInput {
        ConfigurationRecord getConfigurationStore();
    }

}
