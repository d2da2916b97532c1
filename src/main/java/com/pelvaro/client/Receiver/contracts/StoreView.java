/*
 * Declares a store screen's outputs: an error message, a list for a user store input, a URL, a
 * name, add and remove views, and an empty state.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.ui.ErrorListener;

public interface StoreView extends ErrorListener {
    void showStoreError(String message);

    void showStoreList(IStoreRepository.UserStoreInput userStoreInput);

    void showStoreUrl(String url);

    void showAddStore();

    void showRemoveStore();

    void showStoreName(String name);

    void showEmptyState();
}
