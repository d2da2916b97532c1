package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthSettings;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;
import com.pelvaro.auth.impl.network.NetworkLocationManager;
import com.pelvaro.auth.impl.network.NetworkLocationManagerFactory;

public class ConnectivitySupportImpl implements ConnectivitySupport
{	
	private final AMClientDependencies m_dependencies;
	private final NetworkLocationManagerCache m_networkLocationManagerCache;
	
	public ConnectivitySupportImpl(AMClientDependencies dependencies, NetworkLocationManagerFactory locationManagerFactory)
	{
		// Dependencies are needed later for the VPN gateway lookup, so a null is rejected here
		// rather than failing there.
		if(dependencies == null)
		{
			throw new RuntimeException("ConnectivitySupportImpl cosntructed with null AuthManDependencies");
		}
		this.m_dependencies = dependencies;
		this.m_networkLocationManagerCache = new NetworkLocationManagerCache(locationManagerFactory);
	}
	
	@Override
	public Route getRouteForResource(StoreConfiguration storeMetaData)
			throws AuthManException
	{	
		Route r = null;
		
		// A null configuration is logged and gives a null route instead of throwing.
		if ( storeMetaData == null )
		{
			Utils.amLog("ConnectivitySupportImpl::getRouteForResource was passed a null StoreConfiguration!");
		}
		else
		{
			Utils.amLog("ConnectivitySupportImpl::getRouteForResource starts for store %s", storeMetaData.getStoreId() );
			
			// The forced-gateway setting overrides both configuration and network location.
			if(AuthSettings.forceX1AuthViaGateway())
			{
				GatewayInfo gate = new GatewayInfo(new AMUrl(AuthSettings.getForcedX1AuthGatewayStr()), AuthSettings.getForcedX1AuthGatewayAuthType());
				r = Route.viaGateway(Gateway.create(gate));
				Utils.amLog("ConnectivitySupportImpl::getRouteForResource forceX1AuthViaGateway route is: %s" + r.toString() );
			}
			else
			{
				// Configuration is consulted first; the location manager, which may touch the
				// network, is used only when no fixed route exists.
				r = getFixedRoute(storeMetaData);
				
				if ( r != null ) 
				{
					Utils.amLog("ConnectivitySupportImpl::getRouteForResource route is from configuration / state: " + r.toString() );
				}
				else 
				{
					// Otherwise, return a route based on the state of the store's network location
					// manager.
					r = getRouteForResourceFromLocationManager(storeMetaData);
					Utils.amLog("ConnectivitySupportImpl::getRouteForResource route is: %s", r );
				}
			}
		}

		return r;
	}
	
	@Override
	public void clearCachedLocations()
	{
		m_networkLocationManagerCache.clearCachedLocations();
	}
	
	/***
	 * This method will return a route if it can be determined based on fixed configuration information or
	 * saved per-store state.
	 * @param storeMetaData The configuration related to the store
	 * @return A fixed route, or null if no fixed route is determinable
	 * @throws AuthManException
	 */
	private Route getFixedRoute(StoreConfiguration storeMetaData) throws AuthManException
	{
		Route r;
		
		GatewayInfo preferredGateway = storeMetaData.getPreferredGateway();
		
		// With no preferred gateway the route is always direct, whatever the route option says.
		if ( preferredGateway == null )
		{
			// No additional checking to do, because without gateways the route
			// is known to be direct.
			Utils.amLog("ConnectivitySupportImpl::getFixedRoute no gateways returning Direct route");
			r = Route.direct();
		}
		else // We have a gateway
		{
			// Handle route based on configuration and state, if possible.
			StoreConfiguration.RouteOption routeOption = storeMetaData.getRouteOption();
			switch ( routeOption )
			{
				case FixedDirect:
					Utils.amLog("ConnectivitySupportImpl::getFixedRoute StoreConfiguration is FixedDirect returning Direct route");
					r = Route.direct();
					break;
					
				case FixedViaGateway:
					Utils.amLog("ConnectivitySupportImpl::getFixedRoute StoreConfiguration is FixedViaGateway returning Gateway route");
					r = Route.viaGateway(preferredGateway);
					break;
					
				case Roaming:
					// In roaming mode a VPN link to the preferred gateway, or no internal beacon
					// to probe, both fix the route via the gateway; only otherwise is the location
					// check needed.
					if ( isVPNConnectedToPreferredGateway(storeMetaData) )
					{
						Utils.amLog("ConnectivitySupportImpl::getFixedRoute VPN is connected to Store gateway so returning Gateway route");
						r = Route.viaGateway(preferredGateway);
					}
					else if (!doesStoreHaveInternalBeacons(storeMetaData))
					{
						Utils.amLog("ConnectivitySupportImpl::getFixedRoute Store has no internal beacons so connectivity check not possible. Returning Gateway route");
						r = Route.viaGateway(preferredGateway);
					}
	 				else
	 				{
						Utils.amLog("ConnectivitySupportImpl::getFixedRoute The route is not fixed. Returning null");
						// Null tells callers to fall back to the network location manager.
						r = null;
	 				}
						
					break;
					
				default:
					throw AuthManException.systemError("Got an unknown RouteOption enum! : " + routeOption.toString());
			}
		}
		
		return r;
	}

	private static boolean doesStoreHaveInternalBeacons(StoreConfiguration storeMetaData)
	{
		boolean doesStoreHaveInternalBeacons = false;
		
		BeaconInfo[] beaconInfos = storeMetaData.getBeacons();
		
		// Any one internal beacon is enough; an empty beacon array counts as none.
		for (BeaconInfo beaconInfo : beaconInfos)
		{
			if (beaconInfo.getBeaconType() == BeaconInfo.BeaconType.Internal)
			{
				doesStoreHaveInternalBeacons = true;
				break;
			}
		}
		
		return doesStoreHaveInternalBeacons;
	}
	
	/**
	 * Returns a route based on the current state of the store's network location manager.
	 * @param storeMetaData The configuration related to the store
	 * @return a route, or null if the location is PayWall or Unknown
	 * @throws TemporaryFailureException
	 * @throws AuthManException
	 */
	private Route getRouteForResourceFromLocationManager( StoreConfiguration storeMetaData ) throws TemporaryFailureException, AuthManException
	{
		Route r = null;
		
		GatewayInfo preferredGateway = storeMetaData.getPreferredGateway();
		NetworkLocationManager networkLocationManager = m_networkLocationManagerCache.getNetworkLocationManager(storeMetaData);
		
		NetworkLocation currentLocation = networkLocationManager.getNetworkLocation();
		
		switch ( currentLocation )
		{
		case Inside:
			Utils.amLog("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Inside returning Direct route");
			r = Route.direct();
			break;
			
		case Outside:
			Utils.amLog("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Outside returning Gateway route");
			r = Route.viaGateway(preferredGateway);
			break;
			
		case Found:
			// The Found state should never be seen outside of the network location manager.
			throw AuthManException.systemError("The NetworkLocation.Found enum was returned from NetworkLocationManager. That internal state should never get exposed!");

		// PayWall and Unknown both give null: no route can be chosen yet.
		case PayWall:
			Utils.amLog("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is PayWall returning null");
			r = null;
			break;
			
		case Unknown:
			Utils.amLog("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Unknown returning null");
			r = null;
			break;
		
		default: throw AuthManException.systemError("Unknown NetworkLocation type: " + currentLocation.name());
		}

		return r;
	}
	
	@Override
	public NetworkLocation getNetworkLocationForStore( StoreConfiguration storeMetaData )
	{
		NetworkLocationManager networkLocationManager = m_networkLocationManagerCache.getNetworkLocationManager(storeMetaData);
		
		NetworkLocation currentLocation = networkLocationManager.getNetworkLocation();
		
		return currentLocation;
	}
		

	private static void throwIfCancelled( OperationCanceller cancellationContext ) throws CancelledByUserException
	{
		if ( ( cancellationContext != null ) && cancellationContext.isCancelled() )
		{
			Utils.amLog("ConnectivitySupportImpl::throwIfCancelled cancelling due to caller "
						+ "cancel notification.");
			throw AuthManException.cancelledByUser("");
		}
	}
	
	
	/**
	 * Updates connectivity status for the store and returns an indication of whether or not
	 * the location (inside/outside state) has changed.
	 * 
	 * @param storeMetaData The configuration related to the store
	 * @param cancellationContext may be NULL. A potential cancellation notifier about a calling thread's
	 * 					intention to cancel an operation prior to its completion.
	 * @return true if the location changed to inside or outside; false otherwise or if the route is fixed
	 */
	@Override
	public boolean updateLocationForStore( StoreConfiguration storeMetaData, OperationCanceller cancellationContext ) throws AuthManException
	{	
		boolean bUpdateLocationForStore = false;
		
		Utils.amLog("ConnectivitySupportImpl::updateLocationForStore starts for store %s", storeMetaData.getStoreId() );
		throwIfCancelled(cancellationContext);
		
		// Handle route based on configuration and state, if possible.
		Route fixedRoute = getFixedRoute(storeMetaData);
		
		// A fixed route means location checks cannot change the route, so no check is run and
		// false is returned.
		if ( fixedRoute != null )
		{
			// In this case, we return false, since location state is not
			// changing.
			Utils.amLog("ConnectivitySupportImpl::updateLocationForStore returning false. Fixed route: %s", 
					         fixedRoute.getConnectivity().name());
		}
		else // Route is not determined by configuration/state.
		{
			bUpdateLocationForStore = legacyUpdateLocationForStore(storeMetaData, cancellationContext);
			Utils.amLog("ConnectivitySupportImpl::updateLocationForStore returning value: " + Boolean.toString(bUpdateLocationForStore));
		}
		return bUpdateLocationForStore;
	}
	

	
	/**
	 * Runs a network location check for the store without any interface checks.
	 * @param storeMetaData The configuration related to the store
	 * @param cancellationContext may be NULL. A potential cancellation notifier about a calling thread's
	 * 					intention to cancel an operation prior to its completion.
	 * @return Returns true if the location of a store changes and the new location is inside or outside.
	 * @throws AuthManException
	 */
	private boolean legacyUpdateLocationForStore( StoreConfiguration storeMetaData, OperationCanceller cancellationContext ) throws AuthManException
	{
		throwIfCancelled(cancellationContext);

		
		NetworkLocationManager networkLocationManager = m_networkLocationManagerCache.getNetworkLocationManager(storeMetaData);
		// Both readings skip the interface check so that only the effect of doNetworkLocationCheck
		// is compared.
		NetworkLocation oldNetworkLocation = networkLocationManager.getNetworkLocationWithoutInterfaceCheck();
		Utils.amLog("ConnectivitySupportImpl::legacyUpdateLocationForStore oldNetworkLocation is " + oldNetworkLocation.name() );
		
		Utils.amLog("ConnectivitySupportImpl::legacyUpdateLocationForStore calling locationManager.doNetworkLocationCheck.");
		// Accesses the network.
		networkLocationManager.doNetworkLocationCheck( cancellationContext );
		
		Utils.amLog("ConnectivitySupportImpl::legacyUpdateLocationForStore finished locationManager.doNetworkLocationCheck call.");
		// Get the updated network location from the location manager.
		NetworkLocation newLocation = networkLocationManager.getNetworkLocationWithoutInterfaceCheck();
		
		Utils.amLog("ConnectivitySupportImpl::legacyUpdateLocationForStore newLocation is " + newLocation.name() );
		
		// The changed state will only occur if the state differs and the the new state
		// is inside/outside.
		boolean bChangedState = false;
		
		if ( oldNetworkLocation != newLocation )
		{
			// A change into PayWall or Unknown is not reported; only new Inside or Outside counts.
			// Example: Unknown to Inside is true, Inside to Unknown is false.
			if ( newLocation == NetworkLocation.Inside || newLocation == NetworkLocation.Outside )
			{
				bChangedState = true;
			}
		}

		// Checked again after the network call so a cancellation during it is reported rather than
		// its result.
		throwIfCancelled(cancellationContext);

		return bChangedState;
	}
	
	private boolean isVPNConnectedToPreferredGateway(StoreConfiguration storeMetaData) throws AuthManException
	{
		boolean vpnConnectedToStoreGateway = false;
		
		GatewayInfo[] vpnGateways = m_dependencies.getVPNConnectedGateways();
	
		final GatewayInfo preferredGateway = storeMetaData.getPreferredGateway();
		
		// Without a preferred gateway or with no VPN gateways reported, the answer is false.
		if ( (preferredGateway != null) && (vpnGateways != null) )
		{
			for ( GatewayInfo vpnGateway : vpnGateways )
			{
				// Matching is by gateway URL only.
				if ( preferredGateway.hasEqualUrl(vpnGateway) )
				{
					Utils.amLog("ConnectivitySupportImpl::isVPNConnectedToPreferredGateway  Store '%s' has VPN connected preferred gateway '%s'", 
							    storeMetaData.getStoreId(),
							    preferredGateway.getLogonPointUrl().toString());
					
					vpnConnectedToStoreGateway = true;
					break;
				}
			}
		}

		if ( !vpnConnectedToStoreGateway )
		{
			Utils.amLog("ConnectivitySupportImpl::isVPNConnectedToPreferredGateway Store '%s' The preferred gateway is not VPN connected", 
						 storeMetaData.getStoreId());
		}
		
		return vpnConnectedToStoreGateway;
	}
}
