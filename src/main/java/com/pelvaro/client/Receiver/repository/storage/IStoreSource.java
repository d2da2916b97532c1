/*
 * Declares the source of saved stores: reading all stores as user-store inputs, adding one or many
 * stores under an account id, and removing stores by id, by account and store, by Store object, or
 * all at once.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.List;

public interface IStoreSource {

    @NonNull
    List<IStoreRepository.UserStoreInput> getStores();

    int addStore(@NonNull String accountId, @NonNull Store storeDetails);

    int addStores(@NonNull String accountId, @NonNull List<Store> storeList);

    int removeStore(@NonNull String storeId);

    int removeStore(@NonNull String accountId, @NonNull Store storeDetails);

    int removeStore(@NonNull Store storeToRemove);

    int removeAllStores();
}
