package com.pelvaro.auth.impl;

import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;

/**
 * An interface to methods for determining the network location of a store and
 * the route to use to reach it.
 */
public interface ConnectivitySupport
{	
	/**
	 * Updates the network location for a store.
	 * 
	 * @param metaData The configuration related to the store
	 * @param cancellationContext may be NULL. A potential cancellation notifier about a calling thread's
	 * 					intention to cancel an operation prior to its completion.
	 * @return true if the network location has changed and the new location is inside or outside
	 * @throws AuthManException if the cancellationContext is detected to be cancelled, or on other errors.
	 */
	boolean updateLocationForStore( StoreConfiguration metaData, OperationCanceller cancellationContext) throws AuthManException;
	
	/**
	 * Returns the network location for a store.
	 *
	 * @param metaData The configuration related to the store
	 * @return the location
	 */
	NetworkLocation getNetworkLocationForStore( StoreConfiguration metaData );

	/**
	 * Returns the route and gateway to use to reach the supplied resource. This call may
	 * have network or service interaction costs if information about the resource's location
	 * is not already cached locally.
	 *
	 * @param metaData Configuration data used to determine location
	 * @return a route if one was determined and otherwise null.
	 * @throws AuthManException if the route cannot be determined due to an error.
	 */
	Route getRouteForResource( StoreConfiguration metaData ) throws AuthManException;
	
	/**
	 * Will clear any cached locations so that the next location query
	 * will try and calculate the location again
	 */
	void clearCachedLocations();
}
