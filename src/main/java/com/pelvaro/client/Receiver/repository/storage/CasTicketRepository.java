package com.pelvaro.client.Receiver.repository.storage;

import android.support.annotation.NonNull;

import java.util.Hashtable;

/**
 *  This is the class that provides CAS token & customer id data.
 */
public class CasTicketRepository implements ICasTicketRepository
{
    @NonNull
    private final SQLLiteDBWrapper mSQLiteDBWrapperCas;
    /**
     * private constructor.
     */
    private CasTicketRepository()
    {
        mSQLiteDBWrapperCas = SQLLiteDBWrapper.getInstance();
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialisation
     * makes that thread-safe.
     */
    private static class LazyHolder
    {
        static final CasTicketRepository INSTANCE = new CasTicketRepository();
    }

    /**
     * Every caller shares one instance, backed by the SQLLiteDBWrapper singleton.
     */
    public static ICasTicketRepository getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    /* Adds event hub data to sqlite db.
     * @param storeId
     * @param endPoint
     * @param token
     * @param expiry
     * @param customerId
     * @param dsAuth
     * @return returns status of adding the CAS token for the store to local repository.
     */
    public boolean addEventHubData(@NonNull final String storeId, @NonNull final String endPoint, @NonNull final String token, 
                                      @NonNull final String expiry, @NonNull final String customerId, final String dsAuth)
    {
        // Delegates to the wrapper; an empty or null storeId is handled there.
        return mSQLiteDBWrapperCas.addEventHubData(storeId, endPoint, token, expiry, customerId, dsAuth);
    }

    /* Remove event hub data based on store id from sqlite db.
     * @param storeId
     * @return  returns status of removing the CAS token for the store from local repository.
     */
    public int removeEventHubData(@NonNull final String storeId)
    {
        // The result code comes from the wrapper, not a row count.
        return mSQLiteDBWrapperCas.removeEventHubData(storeId);
    }

    /* Get event hub data.
     * @param storeId
     * @return returns event hub info, customer id, expiry, and CAS token, if exists, for a store.
     */
    public Hashtable getEventHubData(@NonNull final String storeId)
    {
        // The returned table may be empty when the store has no entry.
        return mSQLiteDBWrapperCas.getEventHubData(storeId);
    }
}
