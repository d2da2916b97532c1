/*
 * Contract for a list of stores. It loads or fetches stores from a UserStoreInput and reports its
 * items, size, counts, position, title, subtitle, label and URL. It also reports whether it is
 * loading, refreshing, visible, selected or empty.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;

import java.util.List;

public interface StoreListView {

    void setRefreshing(boolean b);

    void loadStores(IStoreRepository.UserStoreInput userStoreInput, int position, String label, String stableId);

    List getItems();

    int getPosition();

    void setPosition(int position);

    void setCount(int count);

    boolean isEmpty();

    boolean isLoading();

    String getLabel();

    String getSubtitle();

    String getTitle();

    String getUrl();

    int getSize();

    List getStores();

    boolean isVisible();

    boolean isSelected();

    boolean isRefreshing();

    void refresh();

    void fetchStores(IStoreRepository.UserStoreInput userStoreInput);

    int getStoreCount();
}
