package com.pelvaro.auth;

import com.pelvaro.auth.exceptions.AuthManException;

/**
 * Interface implemented by classes that can store Route information for StoreId's
 * and provide that information when requested.
 */
public interface StoreConnectivitySupport
{
    /**
     * Retrieve the Route currently associated with the indicated StoreId.
     *
     * @param storeId DisplayName of the Store
     * @return Representation of the current route for this StoreId
     * @throws AuthManException
     */

    Route getRouteForStore( String storeId ) throws AuthManException;

    /** Requests a new location for the store, in the case where the previous location for this
     *  store failed to respond.
     *
     *  Returns "true" if a (probably) new Route has been determined, else false. An OperationCanceller
     *  object can be provide to abort this operation
     *
     * @param storeId Store Id DisplayName of the Store
     * @param canceller Interface for detecting whether (at time of query) this operation has been reported
     * as cancelled. May be null if the caller has not mechanism for doing so.
     *
     * @return Returns "true" if a (probably) new Route has been determined, else false
     * @throws AuthManException
     */
    boolean updateLocationForStore( String storeId, OperationCanceller canceller) throws AuthManException;
}
