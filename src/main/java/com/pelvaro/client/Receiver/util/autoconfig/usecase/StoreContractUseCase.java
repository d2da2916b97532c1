/*
 * Reconciles the stores held locally with the store records returned by discovery, then reports
 * completion through the use-case callback. executeUseCase reads the current stores once and hands
 * that one list to both repository diff queries, so additions and removals are computed against
 * the same snapshot. New records are saved, and stale stores are deleted only when the request
 * carries user input. Success is signalled on every path that does not throw, and it carries the
 * request's sign-in record.
 */
package com.pelvaro.client.Receiver.util.autoconfig.usecase;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.util.autoconfig.Logger;
import com.pelvaro.client.Receiver.util.autoconfig.data.StoreListRepository;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.StoreContractRequest;
import com.pelvaro.client.Receiver.util.autoconfig.parameter.StoreContractResponse;
import com.pelvaro.client.Receiver.util.autoconfig.payload.ConfigurationRecord;

import java.util.List;

public class StoreContractUseCase extends AutoDiscoveryServiceUseCase<StoreContractRequest> {
    private static final String TAG = "StoreContractUseCase";

    private final StoreListRepository storeListRepository;
    private final Logger logger;

    public StoreContractUseCase(StoreListRepository storeListRepository, Logger logger) {
        this.storeListRepository = storeListRepository;
        this.logger = logger;
    }

    /**
     * Only logs the sizes of the two diff lists; it does not change either list.
     */
    private void logResults(List<ConfigurationRecord> discoveryRecordsNotInStores, List<Store> storesNotInDiscoveryRecords) {
        int newRecord = discoveryRecordsNotInStores.size();
        int delRecord = storesNotInDiscoveryRecords.size();

        logger.i(TAG, "executeUseCase: New discovery records count: " + newRecord);
        logger.i(TAG, "executeUseCase: Delete records count: " + delRecord);
    }

    /**
     * Builds the response from the request's extras and user input plus the given record, so
     * getRequest() must already be set when this runs.
     */
    private void success(ConfigurationRecord signInRecord) {
        getUseCaseCallback().
            onSuccess(new StoreContractResponse(getRequest().getExtras(), signInRecord, getRequest().getUserInput()));
    }

    @Override
    protected void executeUseCase() {
        logger.i(TAG, "executeUseCase: ");

        // The request is read as StoreContractInput, so the request type must supply the discovery
        // records and the sign-in record.
        StoreContractInput input = getRequest();
        List<Store> storesInRealm = storeListRepository.getCurrentStores();

        List<ConfigurationRecord> discoveryRecordsNotInStores = storeListRepository
            .discoveryRecordsNotInStores(input.getDiscoveryStoreRecords(), storesInRealm);
        List<Store> storesNotInDiscoveryRecords = storeListRepository
            .storesNotInDiscoveryRecords(storesInRealm, input.getDiscoveryStoreRecords());

        logResults(discoveryRecordsNotInStores, storesNotInDiscoveryRecords);

        if (!discoveryRecordsNotInStores.isEmpty()) {
            storeListRepository.saveStores(discoveryRecordsNotInStores);
        } else {
            logger.i(TAG, "executeUseCase: No new store to add.");
        }

        // Deletion is scoped by the user input. With null input the stale stores stay in place and
        // only a warning is logged, but success is still reported below.
        if (!storesNotInDiscoveryRecords.isEmpty()) {
            String userInput = getRequest().getUserInput();
            if (userInput != null) {
                storeListRepository.deleteStores(userInput, storesNotInDiscoveryRecords);
            } else {
                logger.w(TAG, "executeUseCase: User input is null!");
            }
        } else {
            logger.i(TAG, "executeUseCase: No store to delete.");
        }

        success(input.getSignInRecord());
    }

    public interface StoreContractInput {
        List<ConfigurationRecord> getDiscoveryStoreRecords();
        ConfigurationRecord getSignInRecord();
    }

    public interface StoreContractOutput {
        ConfigurationRecord getSignInRecord();
    }
}
