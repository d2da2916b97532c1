/*
 * Decides how to reach a store: directly, through its preferred gateway, or with no answer yet
 * (null). getRoute first honours a server URL set in AuthEnvironment. Otherwise it takes a fixed
 * route from the store's route option, VPN state and beacon list, and only when that gives null
 * does it read the store's location tracker from the NetworkLocationManagerCache. confirmRoute
 * runs the same fixed check and otherwise updates that tracker, reporting whether the user moved
 * Inside or Outside. reset hands all tracker state to the cache to dispose, so getRoute and
 * confirmRoute share tracker state through the cache until then.
 */
package com.pelvaro.auth.impl;

import citrix.auth.api.AuthService;
import citrix.auth.api.CancellationToken;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation;

import network.location.LocationTracker;
import network.location.LocationTrackerFactory;

/*
* Resolves the route to a store, either from the store configuration and VPN state or from the
* network location checks kept per store.
*/
public class AuthSessionFactory implements RouteResolver {
    /**
     * Must be non-null, as the constructor enforces; its gateway list is read on every fixed-route
     * check of a roaming store.
     */
    private final AuthService dependencies; // source of the VPN connected gateways.
    /**
     * Yields the LocationTracker for a store on demand; the same entry is read by
     * getRouteFromLocationManager and updated by legacyUpdateLocationForStore.
     */
    private final NetworkLocationManagerCache locationManager;

    /**
     * Fails fast on a null authService instead of failing later inside
     * isVpnConnectedToPreferredGateway; networkLocationFactory is passed to the cache unchecked.
     */
    public AuthSessionFactory(AuthService authService, LocationTrackerFactory networkLocationFactory) {
        // Check for an actual dependency bridge:
        if (authService == null) {
            throw new RuntimeException("ConnectivitySupportImpl cosntructed with null AuthManDependencies");
        }
        this.dependencies = authService;
        locationManager = new NetworkLocationManagerCache(networkLocationFactory);
    }

    /**
     * Returns true at the first beacon of type Internal; an empty beacon list gives false.
     */
    private static boolean hasInternalBeacon(StoreConfiguration storeConfiguration) {
        for (BeaconInfo beaconInfo : storeConfiguration.getBeacons()) {
            if (beaconInfo.getBeaconType() == BeaconInfo.BeaconType.Internal)
                return true;
        }
        return false;
    }
    /**
     * Returns a route that needs no location check, or null when one is needed. Example: a Roaming
     * store with a preferred gateway, no matching VPN gateway and one Internal beacon returns
     * null, while the same store with no beacons returns the gateway route.
     */
    private Route getFixedRoute(StoreConfiguration storeConfiguration) throws SystemException {
        final GatewayInfo preferredGatewayInfo = storeConfiguration.getPreferredGateway();
        // Tested before the route option, so a store without a preferred gateway is Direct even
        // when set to FixedViaGateway or Roaming.
        if (preferredGatewayInfo == null) {
            AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute no gateways returning Direct route");
            return Route.direct();
        }

        StoreConfiguration.RouteOption routeOption = storeConfiguration.getRouteOption();
        switch (routeOption) {
            case FixedDirect:
                AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute StoreConfiguration is FixedDirect returning Direct route");
                return Route.direct();
            case FixedViaGateway:
                AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute StoreConfiguration is FixedViaGateway returning Gateway route");
                return Route.fromGatewayInfo(preferredGatewayInfo);
            case Roaming:
                // fall below
                break;
            default:
                // Reached only by a RouteOption constant not listed above, which surfaces as a
                // SystemException.
                throw  AuthManException.systemError("Got an unknown RouteOption enum! : " + routeOption.toString());
        }

        // Checked before the beacon test, so a VPN match gives the gateway route even when
        // internal beacons exist.
        boolean isVPNConnected = isVpnConnectedToPreferredGateway(storeConfiguration);
        if (isVPNConnected) {
            AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute VPN is connected to Store gateway so returning Gateway route");
            return Route.fromGatewayInfo(preferredGatewayInfo);
        }
        // The location check needs an internal beacon to probe, so without one the gateway route
        // is the fallback.
        if (!hasInternalBeacon(storeConfiguration)) {
            AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute Store has no internal beacons so connectivity check not possible. Returning Gateway route");
            return Route.fromGatewayInfo(preferredGatewayInfo);
        }
        AuthUtils.logTrace("ConnectivitySupportImpl::getFixedRoute The route is not fixed. Returning null");
        // Null makes getRoute and confirmRoute fall through to the location tracker.
        return null;
    }

    /**
     * Callers reach this only after getFixedRoute returned null, which requires a non-null
     * preferred gateway, so the Outside case never builds a route from null.
     */
    private Route getRouteFromLocationManager(StoreConfiguration storeConfiguration) throws SystemException {
        final GatewayInfo preferredGatewayInfo = storeConfiguration.getPreferredGateway(); // The route may be for Gateway
        LocationTracker locationManagerEntry = locationManager.getOrCreateEntry(storeConfiguration);
        NetworkLocation networkLocation = locationManagerEntry.getLocation();
        switch (networkLocation) {
            case Inside:
                AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Inside returning Direct route");
                return Route.direct();
            case Outside:
                AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Outside returning Gateway route");
                return Route.fromGatewayInfo(preferredGatewayInfo);
            // Found is treated as a state the tracker must not report, so it is raised as a
            // SystemException.
            case Found:
                throw AuthManException.systemError("The NetworkLocation.Found enum was returned from NetworkLocationManager. That " +
                        "internal state should never get exposed!");
            case PayWall:
                // Null here lets getRoute return no route while the location cannot be settled.
                AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is PayWall returning null");
                return null;
            case Unknown:
                AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResourceFromLocationManager state is Unknown returning null");
                return null;
            default:
                throw AuthManException.systemError("Unknown NetworkLocation type: " + networkLocation.name());
        }
    }
    /**
     * Compares the preferred gateway by logon point with each gateway from the AuthService and
     * stops at the first match; a null preferred gateway or a null list gives false.
     */
    private boolean isVpnConnectedToPreferredGateway(StoreConfiguration storeConfiguration) throws SystemException {
        GatewayInfo[] vpnConnectedGateways = dependencies.getGatewayInfoList();
        GatewayInfo preferredGateway = storeConfiguration.getPreferredGateway();
        if (preferredGateway != null && vpnConnectedGateways != null) {
            // todo: Are these matches by correct method isSameUrl, isSameLogonPoint?
            for (GatewayInfo vpnGateway : vpnConnectedGateways) {
                if (preferredGateway.isSameLogonPoint(vpnGateway)) {
                    AuthUtils.logDebugFormatted("ConnectivitySupportImpl::isVPNConnectedToPreferredGateway  Store '%s' has VPN connected preferred gateway '%s'",
                            storeConfiguration.getStoreId(), preferredGateway.getLogonPointUrl().toString());
                    return true;
                }
            }
        }
        AuthUtils.logDebugFormatted("ConnectivitySupportImpl::isVPNConnectedToPreferredGateway Store '%s' The preferred gateway is not VPN connected",
                storeConfiguration.getStoreId());
        return false;
    }

    /**
     * Returns true only when the location changed and the new value is Inside or Outside. Example:
     * Unknown to Inside gives true, Inside to Unknown gives false, and Inside to Inside gives
     * false.
     */
    private  boolean legacyUpdateLocationForStore(StoreConfiguration storeConfiguration, CancellationToken cancellationToken) throws CancelledByUserException {
        /// <summary>
        /// Calls NetworkLocationManager to perform an update the users location by
        /// checking the internal Store beacons. It should be called only when there is no "Fixed Connectivity"
        /// for this store i.e. when the StoreSettings contain a Proxy or Rules specified.
        /// </summary>
        /// <param name="storeConfiguration"></param>
        /// <param name="cancellationToken"></param>
        /// <returns>Returns true when there has been a location change for the user i.e. entry to or exit from network.</returns>
        throwIfCancelled(cancellationToken);
        LocationTracker locationManagerEntry = locationManager.getOrCreateEntry(storeConfiguration);
        // Read before the update so the value after it can be compared.
        NetworkLocation oldNetworkLocation = locationManagerEntry.getLastLocation();

        AuthUtils.logTrace("ConnectivitySupportImpl::legacyUpdateLocationForStore oldNetworkLocation is " + oldNetworkLocation.name());
        AuthUtils.logTrace("ConnectivitySupportImpl::legacyUpdateLocationForStore calling locationManager.doNetworkLocationCheck.");
        {
            // The cancellation token is passed into the update so it can observe the caller's
            // cancel.
            locationManagerEntry.update(cancellationToken);
        }
        AuthUtils.logTrace("ConnectivitySupportImpl::legacyUpdateLocationForStore finished locationManager.doNetworkLocationCheck call.");

        NetworkLocation newNetworkLocation = locationManagerEntry.getLastLocation();
        AuthUtils.logTrace("ConnectivitySupportImpl::legacyUpdateLocationForStore newLocation is " + newNetworkLocation.name());
        boolean locationUpdated = oldNetworkLocation != newNetworkLocation &&
                (newNetworkLocation == NetworkLocation.Inside ||
                 newNetworkLocation == NetworkLocation.Outside);
        // A cancel that arrives during the update still ends the call with
        // CancelledByUserException, not a result.
        throwIfCancelled(cancellationToken);
        return locationUpdated;
    }
    /**
     * A null token means the operation cannot be cancelled; a cancelled token raises
     * CancelledByUserException with an empty message.
     */
    private static void throwIfCancelled(CancellationToken cancellationToken) throws CancelledByUserException {
        if (cancellationToken != null) {
            if (cancellationToken.isCancelled()) {
                AuthUtils.logTrace("ConnectivitySupportImpl::throwIfCancelled cancelling due to caller cancel notification.");
                throw AuthManException.cancelledByUser("");
            }
        }
    }

    /**
     * Location state lives only in the cache, so disposing its entries is all this reset needs to
     * do.
     */
    @Override
    public void reset() {
        // Clean any Network Location state owned by NetworkLocationManager:
        locationManager.disposeAll();
    }
    /**
     * Returns null for a null configuration rather than throwing; otherwise tries the environment
     * override, then the fixed route, then the tracker, stopping at the first of these that
     * applies.
     */
    @Override
    public Route getRoute(StoreConfiguration storeConfiguration) throws BadArgumentException, FormatException, SystemException {
        if (storeConfiguration == null) {
            AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResource was passed a null StoreConfiguration!");
            return null;
        }

        AuthUtils.logDebugFormatted("ConnectivitySupportImpl::getRouteForResource starts for store %s", storeConfiguration.getStoreId());

        // When the environment carries a server URL, every store gets a gateway route built from
        // that URL and the environment's auth type, and the store configuration is not consulted.
        if (AuthEnvironment.hasServerUrl()) {
            final Route forceX1AuthViaGateway = Route.fromGateway(Gateway.create(new GatewayInfo(new AMUrl(AuthEnvironment.getServerUrl()), AuthEnvironment.getAuthType())));
            AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResource forceX1AuthViaGateway route is: %s" + forceX1AuthViaGateway);
            return forceX1AuthViaGateway;
        }
        Route route = getFixedRoute(storeConfiguration);
        if (route != null) {
            AuthUtils.logTrace("ConnectivitySupportImpl::getRouteForResource route is from configuration / state: " + route.toString());
            return route;
        }
        // May still be null when the tracker reports PayWall or Unknown.
        route = getRouteFromLocationManager(storeConfiguration);
        AuthUtils.logDebugFormatted("ConnectivitySupportImpl::getRouteForResource route is: %s", route);
        return route;
    }

    /**
     * Expects a non-null storeConfiguration. Returns false whenever a fixed route applies, since
     * no tracking is done then; otherwise returns whether the tracker's location changed.
     */
    @Override
    public boolean confirmRoute(StoreConfiguration storeConfiguration, CancellationToken cancellationToken) throws CancelledByUserException, SystemException {
        AuthUtils.logDebugFormatted("ConnectivitySupportImpl::updateLocationForStore starts for store %s", storeConfiguration.getStoreId());
        // Checked before any work, so a call that is already cancelled never touches the tracker.
        throwIfCancelled(cancellationToken);

        final Route route = getFixedRoute(storeConfiguration);
        if (route != null) {
            AuthUtils.logDebugFormatted("ConnectivitySupportImpl::updateLocationForStore returning false. Fixed route: %s", route.getConnectivity().name());
            return false;
        }
        boolean locationUpdated =  legacyUpdateLocationForStore(storeConfiguration, cancellationToken);
        AuthUtils.logTrace("ConnectivitySupportImpl::updateLocationForStore returning value: " + Boolean.toString(locationUpdated));
        return locationUpdated;
    }
}
