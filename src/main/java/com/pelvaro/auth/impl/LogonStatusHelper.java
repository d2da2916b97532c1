package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.AuthManRequest;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AccessDeniedException;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.InteractionNotAllowedException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Provides routines to fetch the cached or verified logon status for a
 * particular store.
 * 
 */
public class LogonStatusHelper {

    /**
     * Gets cached logon status for a given store. Note that this API is not
     * guaranteed to return an accurate answer (user may have been log of
     * elsewhere, revoked, etc). The status being returned is primarily
     * informational; and retrieved offline only. Callers of this API must
     * understand the limitations of the cached data.
     * 
     * @param authManDependencies
     *            dependencies required for AuthMan
     * @param storeId
     *            store id string
     * @return The cached logon status of the user in the store.
     */

    public static AuthMan.LogonStatus getCachedLogonStatusForStore(final AuthManDependencies authManDependencies,
            final String storeId) {
        // Every path that cannot find the store, or fails to load it, reports LoggedOff.
        AuthMan.LogonStatus status = AuthMan.LogonStatus.LoggedOff;

        StoreConfiguration sc;
        try {
            sc = authManDependencies.getClientDependencies().getStore(storeId);
            if (sc == null) {
                Utils.amLog("getCachedLogonStatusForStore could not find store %s returns LoggedOff", storeId);
                status = AuthMan.LogonStatus.LoggedOff;
                return status;
            }
        } catch (AuthManException e) {
            status = AuthMan.LogonStatus.LoggedOff;
            return status;
        }

        // does the store contain cached tokens of any kind?
        TokenCaches tokenCaches = authManDependencies.getTokenCaches();
        // Tokens are looked up both by store id and by token service URL; either one counts as a
        // cached primary token.
        boolean hasPrimaryTokenByStoreId = tokenCaches.hasPrimaryToken(storeId);

        // If a store ID cannot be turned into a token service URL,
        // getCachedLogonStatusForStore may give unpredictable results.
        // Here, just detect the scenario and log it.
        AMUrl storeServiceUrl = sc.getTokenServiceUrl();
        if (null == storeServiceUrl) {
            Utils.amWarn("getCachedLogonStatusForStore is being used with a NULL token service URL. "
                    + "Check data supplied in the StoreConfiguration.");
        }

        // This lookup still runs when the URL is null; the warning above only records that case.
        boolean hasPrimaryTokenByServiceUrl = tokenCaches.hasPrimaryToken(storeServiceUrl);
        boolean hasPrimaryToken = hasPrimaryTokenByStoreId || hasPrimaryTokenByServiceUrl;

        boolean hasGatewaySessionByStoreId = tokenCaches.hasGatewaySession(storeId);

        // Note the preferred gateway is returned from the store configuration
        GatewayInfo preferredGateway = sc.getPreferredGateway();

        // A gateway session counts if it is cached for the store id or for the store's preferred
        // gateway, so a logon shared through that gateway also counts.
        boolean hasGatewayByCommonGatewayLogon = tokenCaches.hasGatewaySession(preferredGateway);
        boolean hasGatewaySession = hasGatewaySessionByStoreId || hasGatewayByCommonGatewayLogon;

        Utils.amLog(
                "getCachedLogonStatusForStore for store(%s)"
                        + " has cached data hasPrimaryTokenByStoreId(%s) " + "hasPrimaryTokenByServiceUrl(%s) "
                        + "hasGatewaySessionByStoreId(%s) " + "hasGatewayByCommonGatewayLogon(%s) ",

                storeId, hasPrimaryTokenByStoreId, hasPrimaryTokenByServiceUrl, hasGatewaySessionByStoreId,
                hasGatewayByCommonGatewayLogon);

        // are we direct connected?
        Route currentRoute = null;
        try {
            currentRoute = authManDependencies.getConnectivitySupport().getRouteForResource(sc);
        } catch (AuthManException e) {
            // no route could be determined, continue with null
        }

        // With no route, including when route lookup threw, any cached primary token or gateway
        // session is enough to report LoggedOn.
        if (null == currentRoute) {
            // no route, so any cached logon counts
            boolean anyLogon = hasPrimaryToken || hasGatewaySession;
            if (anyLogon) {
                status = AuthMan.LogonStatus.LoggedOn;
            } else {
                status = AuthMan.LogonStatus.LoggedOff;
            }
        } else if (currentRoute.getConnectivity() == Route.Connectivity.DIRECT) {
            // we are on direct connectivity, so only the primary token matters
            if (hasPrimaryToken) {
                status = AuthMan.LogonStatus.LoggedOn;
            } else {
                status = AuthMan.LogonStatus.LoggedOff;
            }
        } else if (currentRoute.getConnectivity() == Route.Connectivity.GATEWAY) {
            // we are on gateway connectivity so a GW logon is definitely
            // required
            if (hasGatewaySession) {
                status = AuthMan.LogonStatus.LoggedOn;
            } else {
                status = AuthMan.LogonStatus.LoggedOff;
            }
        }

        Utils.amLog("getCachedLogonStatusForStore for store %s returns %s", storeId, status);
        return status;
    }

    /**
     * This routine will determine whether the user is logged on to the store
     * specified. The logic used to determine the logon status is as follows:
     *
     * 1. Is the store cached? If "NO" {User is logged off} If "Yes" go to 2
     * (getCachedLogonStatusForStore).
     *
     * 2. Add the extra headers for auth requests configured for the store.
     * Set up the auth request parameters to allow for logon to take place
     * silently, i.e. no UI, no password prompt.
     *
     * 3. Perform AuthManRequest.execute against the token validation service
     * URL of the store.
     *
     * 4. If result of call is successful return {LoggedOn}, otherwise return
     * {LoggedOff}
     * 
     * note that this routine is not guaranteed to return an accurate answer
     * (user may have been logged off elsewhere, revoked, etc). The status being
     * returned is primarily informational.
     *
     * @param authManDependencies
     *            dependencies required for AuthMan
     * @param authMan
     *            AuthManager instance
     * @param storeId
     *            store id string
     * @return The logon status of the user in the store.
     **/

    public static AuthMan.LogonStatus verifyLogonStatusForStore(final AuthManDependencies authManDependencies,
            final AuthMan authMan,
            final String storeId) {
        Utils.amLog("verifyLogonStatusForStore starts for store %s", storeId);
        AuthMan.LogonStatus status;
        // The network check only runs when cached data suggests a logon; a cached LoggedOff is
        // returned without contacting the server.
        if (getCachedLogonStatusForStore(authManDependencies, storeId) == AuthMan.LogonStatus.LoggedOff) {
            status = AuthMan.LogonStatus.LoggedOff;
            Utils.amLog("verifyLogonStatusForStore for store %s returns %s", storeId, status);
        } else {
            try {
                StoreConfiguration sc = authManDependencies.getClientDependencies().getStore(storeId);

                // set up request params for a silent request
                AuthManRequestParams params = new AuthManRequestParams();
                params.setStoreId(storeId);
                // Disallowing logon and UI keeps this check silent, so a missing or expired
                // session fails instead of prompting the user.
                params.setAllowLogon(false);
                params.setAllowUI(false);
                params.setAlwaysAllowGatewayToStoreSSOn(true);

                AMUrl tokenValidationServiceUrl = sc.getTokenValidationServiceUrl();
                if (null == tokenValidationServiceUrl) {
                    Utils.amWarn("verifyLogonStatusForStore is being used with a NULL token validation service URL. "
                            + "Check data supplied in the StoreConfiguration.");
                    status = AuthMan.LogonStatus.LoggedOff;
                    return status;
                }

                HttpGet getRequest = new HttpGet(tokenValidationServiceUrl.getCanonicalUrlStr());

                Map<String, String> extraAuthHeaders = authManDependencies.getClientDependencies()
                        .getExtraHeadersForAuthRequests(storeId);
                AuthHttpUtils.addHeaderMapToRequest(extraAuthHeaders, getRequest);
                getRequest.setHeader("Accept", "*/*");

                AuthManRequest request = authMan.createRequest(getRequest, params);
                HttpResponse response = request.execute();
                // The response body is consumed before the status code is read; only HTTP 200
                // counts as LoggedOn and every other code is LoggedOff.
                AuthHttpUtils.consumeResponse(response);
                Boolean successfulResponse = (200 == response.getStatusLine().getStatusCode());
                if (successfulResponse) {
                    status = AuthMan.LogonStatus.LoggedOn;
                } else {
                    status = AuthMan.LogonStatus.LoggedOff;
                }
            } catch (NetworkException ex) {
                Utils.amLog("verifyLogonStatusForStore caught NetworkException - ServerUnreachable: %s", ex.getMessage());
                status = AuthMan.LogonStatus.ServerUnreachable;
            } catch (AccessDeniedException e) {
                Utils.amLog("verifyLogonStatusForStore caught AccessDeniedException - LoggedOff");
                status = AuthMan.LogonStatus.LoggedOff;
            } catch (InteractionNotAllowedException e) {
                Utils.amLog("verifyLogonStatusForStore caught InteractionNotAllowedException - LoggedOff");
                status = AuthMan.LogonStatus.LoggedOff;
            } catch (PrimaryAuthException e) {
                Utils.amLog("verifyLogonStatusForStore caught PrimaryAuthException - LoggedOff");
                status = AuthMan.LogonStatus.LoggedOff;
            } catch (AuthManException ex) {
                Utils.amLog("verifyLogonStatusForStore caught AuthManException - LoggedOff - Exception %s", ex);
                status = AuthMan.LogonStatus.LoggedOff;
            } catch (Throwable throwable) {
                Utils.amLog("verifyLogonStatusForStore caught throwable '%s' - LoggedOff - '%s' ", throwable
                        .getClass()
                        .getCanonicalName(), throwable.getMessage());
                status = AuthMan.LogonStatus.LoggedOff;
            }

            Utils.amLog("verifyLogonStatusForStore for store %s returns %s", storeId, status);
        }
        return status;
    }
}
