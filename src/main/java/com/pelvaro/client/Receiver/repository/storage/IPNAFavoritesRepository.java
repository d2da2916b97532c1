/*
 * Declares favourite handling per store and user: adding, removing and listing favourite resource
 * ids, plus getFavourites, which turns those ids into Resource objects and may return null.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.List;

public interface IPNAFavoritesRepository {

    int addPNAFavorite(@NonNull Store curStore, @NonNull String userName, @NonNull String pnaResourceId);
    int removePNAFavorite(@NonNull Store curStore, @NonNull String userName, @NonNull String pnaResourceId);
    List<String> getPNAFavorites(@NonNull Store curStore, @NonNull String userName );

    @Nullable List<Resource> getFavourites(@NonNull Store store, @NonNull String userName);

}
