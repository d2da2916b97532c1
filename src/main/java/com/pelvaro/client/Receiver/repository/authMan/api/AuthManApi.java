/*
 * Turns the receiver's own Gateway and Beacon store records into the auth library's configuration
 * objects. getGatewayParams and getBeaconParams convert single entries. getUpdatedStoreConfig
 * gathers the converted entries, a route option and two optional URLs into a new
 * StoreConfiguration. That new configuration keeps the address and id of an existing one.
 * getDefaultStoreConfig builds a minimal starting configuration from a store URL alone, and
 * getURIFromURL resolves a path against a URL's host. Every library exception is logged and
 * rethrown as an AMException with a specific ErrorType, except in getUpdatedStoreConfig's final
 * construction step.
 */
package com.pelvaro.client.Receiver.repository.authMan.api;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.impl.HttpUtils;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AuthManApi {
    /**
     * Log tag shared with GatewayApI, so log lines from both classes carry the same tag.
     */
    private static final String TAG = "AMAdapter";

    /**
     * Returns the gateway's stored params when it has them; otherwise it builds them from its URL
     * string and auth type. A parse failure and a bad argument both map to
     * ERROR_AMPARAM_GATEWAY_INFO_GENERATION_FAILED, with the cause kept.
     */
    private AMParams.AMGatewayParams getGatewayParams(Gateway gateway) throws AMException {
        AMParams.AMGatewayParams params = gateway.getParams();
        if (params == null) {
            try {
                params = new AMParams.AMGatewayParams(new AMUrl(gateway.getUrl()), AMParams.toGatewayAuthType(gateway.getAuthType()));
            } catch (FormatException e) {
                AppLogger.info(TAG, AppLogger.stackTraceOf(e));
                throw new AMException(ErrorType.ERROR_AMPARAM_GATEWAY_INFO_GENERATION_FAILED, e);
            } catch (BadArgumentException e2) {
                AppLogger.info(TAG, AppLogger.stackTraceOf(e2));
                throw new AMException(ErrorType.ERROR_AMPARAM_GATEWAY_INFO_GENERATION_FAILED, e2);
            }
        }
        return params;
    }

    AMParams.AMBeaconInfo getBeaconParams(Beacon beacon) throws AMException {
        try {
            URL url = beacon.getUrl();
            if (url == null) {
                AppLogger.info(TAG, "Beacon URL is null - this will cause AMUri host error");
                throw new AMException(ErrorType.ERROR_AMPARAM_BEACON_INFO_GENERATION_FAILED, 
                    new IllegalArgumentException("Beacon URL cannot be null"));
            }
            
            // Safety check to prevent AMUri null host error
            String host = url.getHost();
            if (host == null || host.trim().isEmpty()) {
                AppLogger.info(TAG, "Beacon URL has null/empty host which causes AMUri error: " + url.toString());
                throw new AMException(ErrorType.ERROR_AMPARAM_BEACON_INFO_GENERATION_FAILED, 
                    new IllegalArgumentException("Beacon URL host cannot be null or empty: " + url.toString()));
            }
            
            return new AMParams.AMBeaconInfo(AMParams.toBeaconType(beacon.getType()), url);
        } catch (AuthManException | AMException e) {
            AppLogger.info(TAG, "AuthManException in getBeaconParams: " + AppLogger.stackTraceOf(e));
            throw new AMException(ErrorType.ERROR_AMPARAM_BEACON_INFO_GENERATION_FAILED, e);
        }
    }

    public AMParams.AMStoreConfig getDefaultStoreConfig(String storeUrl) throws AMException {
        StoreConfiguration sConf;
        try {
            // The store id is the URL plus "_DEBUG", so storeUrl "S" gives id "S_DEBUG". There are
            // no gateways, beacons or extra URLs, and routing is fixed direct.
            sConf = new StoreConfiguration(storeUrl, storeUrl + "_DEBUG", null, null, StoreConfiguration.RouteOption.FixedDirect, null, null, null);
        } catch (BadArgumentException e) {
            AppLogger.info(TAG, "Cannot create store config:" + storeUrl + " with error: " + AppLogger.stackTraceOf(e));
            throw new AMException(ErrorType.ERROR_AMPARAM_GENERATION_FAILED, e);
        }
        return new AMParams.AMStoreConfig(sConf);
    }

    /**
     * Parses URL as an AMUrl and resolves path against its host. Any failure becomes
     * ERROR_AUTHMAN_URI_GENERATE_EXCEPTION, with a message naming both inputs.
     */
    public URI getURIFromURL(String URL, String path) throws AMException {
        try {
            return HttpUtils.constructUrlFromHostRelativePath(new AMUrl(URL), path).getUri();
        } catch (AuthManException e) {
            AppLogger.info(TAG, AppLogger.stackTraceOf(e));
            String message = "getUriAccountsDocument:" + URL + " path:" + path;
            AppLogger.info(TAG, message);
            throw new AMException(ErrorType.ERROR_AUTHMAN_URI_GENERATE_EXCEPTION, message, e);
        }
    }

    /**
     * Builds a new configuration that keeps the address and id of storeConfig and takes everything
     * else from the arguments. The storeConfig argument itself is only read.
     */
    public AMParams.AMStoreConfig getUpdatedStoreConfig(AMParams.AMStoreConfig storeConfig, Gateway primaryGateway, List<Gateway> gateways, List<Beacon> beacons, boolean bForceBehindGateway, URL atomUrl, URL remoteAccessUrl) throws AMException {
        StoreConfiguration sConf;
        GatewayInfo primaryGatewayInfo;
        BeaconInfo[] beaconArray;
        List<GatewayInfo> gatewayList = null;
        if (gateways != null && !gateways.isEmpty()) {
            gatewayList = new ArrayList<>(gateways.size());
            for (Gateway g : gateways) {
                gatewayList.add(getGatewayParams(g));
            }
        }
        // The primary gateway is appended after the listed ones and is not deduplicated. Gateways
        // [A, B] with primary P give [A, B, P], and a P that is also in gateways appears twice.
        if (primaryGateway != null) {
            gatewayList = gatewayList == null ? new ArrayList<>() : gatewayList;
            primaryGatewayInfo = getGatewayParams(primaryGateway);
            gatewayList.add(primaryGatewayInfo);
        } else {
            primaryGatewayInfo = null;
        }

        GatewayInfo[] gatewayInfos = null;

        // An empty list is passed on as null, so with no gateways and no primary the configuration
        // gets no gateway array at all.
        if (gatewayList != null) {
            if (!gatewayList.isEmpty()) {
                gatewayInfos = gatewayList.toArray(new GatewayInfo[gatewayList.size()]);
            }
        }

        if (beacons != null && !beacons.isEmpty()) {
            List<BeaconInfo> beaconList = new ArrayList<>(beacons.size());
            for (Beacon b : beacons) {
                beaconList.add(getBeaconParams(b));
            }
            beaconArray = beaconList.toArray(new BeaconInfo[beaconList.size()]);
        } else {
            beaconArray = null;
        }
        StoreConfiguration.RouteOption routeOption = StoreConfiguration.RouteOption.FixedDirect;
        // Only two route options are possible here: fixed direct by default, or fixed via gateway
        // when forced.
        if (bForceBehindGateway) {
            routeOption = StoreConfiguration.RouteOption.FixedViaGateway;
        }
        try {
            AMUrl atomUrlAMUrl = (atomUrl != null) ? new AMUrl(atomUrl) : null;
            AMUrl remoteAccessUrlAMUrl = (remoteAccessUrl != null) ? new AMUrl(remoteAccessUrl) : null;

            sConf = new StoreConfiguration(storeConfig.getStoreAddress(), storeConfig.getStoreId(), gatewayInfos, primaryGatewayInfo, routeOption, beaconArray, atomUrlAMUrl, remoteAccessUrlAMUrl);
        } catch (BadArgumentException e) {
            sConf = null;
            AppLogger.info(TAG, "Cannot create store config:" + storeConfig + " with error: " + AppLogger.stackTraceOf(e));
        } catch (FormatException e2) {
            sConf = null;
            AppLogger.info(TAG, AppLogger.stackTraceOf(e2));
        }
        return new AMParams.AMStoreConfig(sConf);
    }
}
