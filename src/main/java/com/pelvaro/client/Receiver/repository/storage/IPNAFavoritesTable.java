/*
 * Table-level contract for the same per-store, per-user favourite resource ids, where add and
 * remove return an int and listing returns the stored ids as strings.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.List;

public interface IPNAFavoritesTable {

    int addPNAFavorite(@NonNull Store curStore, @NonNull String userName, @NonNull String pnaResourceId);
    int removePNAFavorite(@NonNull Store curStore, @NonNull String userName, @NonNull String pnaResourceId);
    List<String> getPNAFavorites(@NonNull Store curStore, @NonNull String userName);
}
