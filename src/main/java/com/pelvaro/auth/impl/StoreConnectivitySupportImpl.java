/*
 * Maps store IDs onto the connectivity layer: each method first fetches the store's configuration
 * by ID from the client dependencies, then passes it to the connectivity support for route
 * resolution or a location update.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.StoreConnectivitySupport;
import com.pelvaro.auth.exceptions.AuthManException;

public class StoreConnectivitySupportImpl implements StoreConnectivitySupport
{
	private final AMClientDependencies m_dependencies;
	private final ConnectivitySupport m_ConnectivitySupport;

	public StoreConnectivitySupportImpl(
		AMClientDependencies clientDeps,
		ConnectivitySupport conSupport)
	{
		m_dependencies = clientDeps;
		m_ConnectivitySupport = conSupport;
	}

	public Route getRouteForStore(String storeId) throws AuthManException
	{
		StoreConfiguration store = m_dependencies.getStore(storeId);
		Route route = m_ConnectivitySupport.getRouteForResource(store);
		return route;
	}

	public boolean updateLocationForStore(String storeId, OperationCanceller cancellationContext)
			throws AuthManException
	{
		StoreConfiguration store = m_dependencies.getStore(storeId);
		// The cancellation context is forwarded unchanged so the caller can abort the update, and
		// the returned flag comes straight from the connectivity support.
		boolean udpated = m_ConnectivitySupport.updateLocationForStore(store, cancellationContext);
		return udpated;
	}

}
