/*
 * Tears down authorization. Each primary token is destroyed on the server through a DestroyToken
 * operation, which goes through a matching gateway session when the store's route uses a gateway.
 * Afterwards each listed gateway session is logged off. All public methods funnel into
 * destroyPrimaryTokensAndSessions, which handles tokens before sessions. AuthManExceptions are
 * logged and absorbed rather than returned. A session that cannot be logged off is parked in the
 * token caches as a zombie, and a session the server calls invalid is dropped from the list or
 * purged through CachePurger.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthorizationDestroyer {
    /**
     * Source of configuration, network state and token caches for every lookup below; also handed
     * to each CachePurger and gateway provider created here.
     */
    private AuthManComponents clientContext;

    public AuthorizationDestroyer(AuthManComponents clientContext) {
        this.clientContext = clientContext;
    }

    /**
     * callDestroyTokenOperation rethrows NetworkException and absorbs other AuthManExceptions;
     * destroyPrimaryTokenWithExtraSessions absorbs all AuthManExceptions.
     */
    private void callDestroyTokenOperation(TokenData tokenToDestroy,
                                           List<AgSession> vpnSessions) throws NetworkException {
        AuthUtils.logDebugFormatted("AuthorizationDestroyer.callDestroyTokenOperationInternal primaryTokenToDestroy=(%s)", tokenToDestroy);
        try {
            // Base request
            TokenOperation destroyTokenOp = new DestroyTokenOperation(tokenToDestroy);
            // The operation's HTTP host is a gateway-aware provider bound to the token's store.
            destroyTokenOp.setHost(new GatewayHttpProvider(
                    this.clientContext,
                    tokenToDestroy.getStoreId()));

            // Get the store configuration
            String storeId = tokenToDestroy.getStoreId();
            StoreConfiguration storeCfg;
            try {
                // An unknown store id ends the attempt after logging; the token is not destroyed.
                storeCfg = this.clientContext.getConfig().getStoreConfiguration(storeId);
            } catch (SystemException e) {
                AuthUtils.logErrorFormatted("Token not destroyed - store id not found by client dependencies = '%s'", storeId);
                return;
            }

            // If there is no route then we cannot destroy
            Route route = getRouteResolver().getRoute(storeCfg);
            if(route == null) {
                AuthUtils.logErrorFormatted("Token not destroyed - No Route to store '%s'", storeId);
                return;
            }

            // If we don't have a gateway in our route config do not add session.
            AgSession specificSession = null;
            if(route.getConnectivity() == Route.Connectivity.GATEWAY) {
                // Prefers a session from the caller's list and falls back to the cached session
                // for that gateway; with neither, the token cannot be routed and is left alone.
                specificSession = findAgSessionByGateway(vpnSessions, route.getGateway());
                if(specificSession == null) {
                    AuthUtils.logErrorFormatted("Token not destroyed - no session for required gateway=%s", route.getGateway());
                    return;
                }
                AuthUtils.logErrorFormatted("Using gateway session=(%s)", specificSession);
                destroyTokenOp.setAgSession(specificSession);
            }

            // Perform the actual destroy operation
            TokenOperation.Result result = destroyTokenOp.perform();
            switch(result) {
                case Destroyed:
                    AuthUtils.logDebugFormatted("callDestroyTokenOperationInternal status=%s", destroyTokenOp.getDestroyResult().status);
                    return;
                case Challenge:
                    AuthUtils.logDebugFormatted("callDestroyTokenOperationInternal failed with a challenge=%s", destroyTokenOp.getChallengeResult());
                    return;
                case InvalidAgSession:
                    AuthUtils.logError("callDestroyTokenOperationInternal failed with InvalidAgSession");
                    // The server rejected the gateway session, so it is removed from the caller's
                    // list or purged from the caches.
                    purgeInvalidSession(vpnSessions, specificSession);
                    return;
            }
            // Any other result becomes a protocol error, which the catch clauses below absorb
            // unless it is a NetworkException.
            throw AuthManException.protocolError("The server returned an unexpected DestroyToken response: '%s'", result);
        } catch (NetworkException e) {
            AuthUtils.logDebugFormatted("callDestroyTokenOperationInternal rethrowing caught NetworkException %s", e.getMessage());
            throw e;
        } catch (AuthManException e) {
            AuthUtils.logDebugFormatted("callDestroyTokenOperationInternal absorbed exception %s", e.getMessage());
        } finally {
            AuthUtils.logTrace("AuthorizationDestroyer.callDestroyTokenOperationInternal finished");
        }
    }

    private void destroyPrimaryTokenWithExtraSessions(TokenData tokenToDestroy,
                                                      List<AgSession> vpnSessions) {
        AuthUtils.logDebugFormatted("AuthorizationDestroyer.destroyPrimaryTokenWithExtraSessions primaryTokenToDestroy=(%s)", tokenToDestroy);
        try {
            // The catch keeps an AuthManException for one token from stopping the loop over the
            // remaining tokens and sessions.
            callDestroyTokenOperation(tokenToDestroy, vpnSessions);
        } catch(AuthManException ame) {
            AuthUtils.logDebugFormatted("destroyPrimaryTokenWithExtraSessions absorbed exception %s", ame.getMessage());
        }
    }

    private AgSession findAgSessionByGateway(
            List<AgSession> vpnSessionList,
            Gateway gatewayToLookup) {

        AuthUtils.logWarnFormatted("AuthorizationDestroyer.findAgSessionByGateway gateway=%s", gatewayToLookup);

        // The caller's list is searched first, in order, and the first session matching the
        // gateway wins.
        for(AgSession vpnSession : vpnSessionList) {
            if(vpnSession.matchesGateway(gatewayToLookup)) {
                AuthUtils.logError("Found session in the extra sessions list");
                return vpnSession;
            }
        }
        // When nothing in the list matches, the caches' session for this gateway is used; a null
        // result makes callDestroyTokenOperation give up.
        return this.getTokenCaches().getAgSessionByGateway(gatewayToLookup);
    }

    private CachePurger createCachePurger() {
        return new CachePurger(clientContext);
    }

    private RouteResolver getRouteResolver() {
        return this.clientContext.getNetworkState();
    }

    private TokenCaches getTokenCaches() {
        return this.clientContext.getTokenCaches();
    }

    private void logOffGatewaySession(AgSession sessionToDestroy) {
        AuthUtils.logWarnFormatted("AuthorizationDestroyer.logOffGatewaySession agSession=(%s)", sessionToDestroy);
        try {
            // A failed logoff is not propagated: the exception gains context, is logged, and the
            // session is recorded in the token caches as a zombie.
            sessionToDestroy.applyTo(clientContext);
        } catch(AuthManException ame) {
            ame.addInfo("During CAuthorizationDestroyer::LogOffGatewaySession with agSession=%s", sessionToDestroy);
            AuthUtils.logAuthException(ame);
            this.getTokenCaches().addZombieAgSession(sessionToDestroy);
        }
    }

    private void purgeInvalidSession(List<AgSession> sessions,
                                     AgSession sessionToPurge) {
        AuthUtils.logWarnFormatted("AuthorizationDestroyer.purgeInvalidSession agSessionToPurge=%s", sessionToPurge);
        Iterator<AgSession> i = sessions.iterator();
        while(i.hasNext()) {
            AgSession s = i.next();
            // A matching session is removed from the caller's list, which also stops
            // destroyPrimaryTokensAndSessions from logging it off later, and the cache purge below
            // is skipped.
            if(s.getId() == sessionToPurge.getId()) {
                i.remove();
                return;
            }
        }
        // Only a session not found in the list, such as one taken from the caches, is purged
        // through CachePurger.
        CachePurger cp = createCachePurger();
        cp.purgeInvalidSession(sessionToPurge);
    }

    // API Functions
    public void destroyPrimaryToken(TokenData tokenToDestroy) {
        AuthUtils.logDebugFormatted("AuthorizationDestroyer.destroyPrimaryToken primaryTokenToDestroy=(%s)", tokenToDestroy);
        // The single token gets an empty session list, so only a cached gateway session can route
        // it.
        List<TokenData> tokenList = new ArrayList<TokenData>();
        List<AgSession> agSessionList = new ArrayList<AgSession>();
        tokenList.add(tokenToDestroy);
        destroyPrimaryTokensAndSessions(tokenList, agSessionList);
    }

    public void destroyPrimaryTokensAndSessions(List<TokenData> removedTokens,
                                                List<AgSession> removedVpnSessions) {
        AuthUtils.logTrace("AuthorizationDestroyer.destroyPrimaryTokensAndSessions");
        // Tokens go first so that the gateway sessions in the list are still available to route
        // their DestroyToken calls; sessions are logged off afterwards, minus any the server
        // reported invalid.
        for(TokenData t : removedTokens)
            destroyPrimaryTokenWithExtraSessions(t, removedVpnSessions);
        for(AgSession s : removedVpnSessions)
            logOffGatewaySession(s);
    }

    public void destroySession(AgSession sessionToDestroy) {
        AuthUtils.logWarnFormatted("AuthorizationDestroyer.destroySession agSessionToDestroy=(%s)", sessionToDestroy);
        // Only this session is logged off; the token list stays empty, so no tokens are destroyed.
        List<TokenData> primaryTokensToDestroy = new ArrayList<TokenData>();
        List<AgSession> vpnSessionsToDestroy = new ArrayList<AgSession>();
        vpnSessionsToDestroy.add(sessionToDestroy);
        destroyPrimaryTokensAndSessions( primaryTokensToDestroy, vpnSessionsToDestroy);
    }

}
