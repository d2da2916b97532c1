/*
 * Serves favourite resources for PNA server stores by handing id storage to the shared
 * SQLLiteDBWrapper singleton and matching stored ids against a store's delivered resources. Every
 * method first checks that the store is a PNA server. For other stores, add and remove return 0
 * and getPNAFavorites returns null, while getFavourites returns an empty list. The repository is a
 * lazily created singleton obtained through getInstance.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;

import java.util.ArrayList;
import java.util.List;

public class PNAFavoritesRepository implements IPNAFavoritesRepository {

    @NonNull
    private final SQLLiteDBWrapper mSQLiteDBWrapperPNA;

    public static IPNAFavoritesRepository getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * The holder class is initialised on the first getInstance call, so the instance is built
     * lazily, and JVM class initialisation makes that happen only once.
     */
    private static class LazyHolder {
        static final PNAFavoritesRepository INSTANCE = new PNAFavoritesRepository();
    }

    private PNAFavoritesRepository() {
        // Takes the wrapper singleton once at construction; every favourite read and write in this
        // class goes through it.
        mSQLiteDBWrapperPNA = SQLLiteDBWrapper.getInstance();
    }

    @Override
    public int addPNAFavorite(@NonNull Store curStore, @NonNull String userName, @NonNull String pnaResourceId) {
        final int result;
        // Stores of other types are skipped without touching the database and report 0.
        if(curStore instanceof CitrixPNAServer)
        {
            result =mSQLiteDBWrapperPNA.addPNAFavorite(curStore, userName, pnaResourceId);
            return result;
        }
        return 0;
    }

    @Override
    public int removePNAFavorite(@NonNull Store curStore, @NonNull String userName, @NonNull String pnaResourceId) {
        final int result;
        // The same type check as in add: other stores report 0 and nothing is removed.
        if(curStore instanceof CitrixPNAServer)
        {
            result = mSQLiteDBWrapperPNA.removePNAFavorite(curStore, userName, pnaResourceId);
            return result;
        }
        return 0;

    }

    @Override
    public List<String> getPNAFavorites(@NonNull Store curStore, @NonNull String userName) {
        final List<String> pnaFavoritesResources;
        if(curStore instanceof CitrixPNAServer)
        {
            pnaFavoritesResources = mSQLiteDBWrapperPNA.getPNAFavorites(curStore, userName);
            return pnaFavoritesResources;
        }
        // Returns null, not an empty list, for stores of other types; getFavourites checks for
        // this null.
        return null;
    }

    /**
     * Returns the PNA store's resources that are saved as favourites for the user
     */
    @Override
    @Nullable
    public List<Resource> getFavourites(@NonNull Store store, @NonNull String userName) {

        // Created up front, so a non-PNA store, a null list or no matches all yield an empty list,
        // although the method is marked @Nullable.
        final List<Resource> favourites = new ArrayList<>();

        if (store instanceof CitrixPNAServer) {
            final CitrixPNAServer pnaStore = (CitrixPNAServer)store;
            final List<Resource> deliveredResources = pnaStore.getResources();

            final List<String> pnaFavorites = getPNAFavorites(store, userName);

            // Both lists are checked because either the database lookup or the store's resource
            // list may be null, and iterating a null list would throw.
            if (pnaFavorites != null && deliveredResources != null) {
                // Walks the stored ids in order and, for each one, scans the delivered resources
                // for the first matching id. For example, stored ids [b, a] against resources [a,
                // b, c] give [b, a]. Ids with no delivered match are dropped, and a stored id that
                // appears twice adds the same Resource twice.
                for(int iterator = 0; iterator<pnaFavorites.size(); iterator++) {
                    for(int i=0; i<deliveredResources.size(); i++) {
                        if(deliveredResources.get(i).getId().equals(pnaFavorites.get(iterator))) {
                            Resource favorite = deliveredResources.get(i);
                            // Sets the flag on the Resource taken from the delivered list; no copy
                            // is made here.
                            favorite.setFavourite(true);
                            favourites.add(favorite);
                            // Stops at the first match, so each stored id adds at most one entry
                            // even if several resources share that id.
                            break;
                        }
                    }
                }
            }
        }
        return favourites;
    }

}
