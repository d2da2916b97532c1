/*
 * Contract for the store repository screen: selecting, adding, clearing and refreshing stores,
 * fetching the list into a Consumer of StoreRecord, loading from a StoreRecord, switching auto
 * refresh, and reporting whether it is busy.
 */
package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.function.Consumer;

public interface StoreRepositoryView {
    void selectStore(String storeId);

    boolean isBusy();

    void fetchStoreList(Context context1, IStoreRepository.UserStoreInput userStoreInput, Consumer<IStoreRepository.StoreRecord> consumer);

    void loadStoresFrom(IStoreRepository.StoreRecord stableId, boolean enable);

    void clearStoreList();

    void addStore(String url, Store store, boolean selected);

    void setAutoRefresh(boolean enable);

    void refreshStores(IStoreRepository.UserStoreInput userStoreInput);
}
