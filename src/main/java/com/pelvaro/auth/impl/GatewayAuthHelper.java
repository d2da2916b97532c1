/*
 * Offers two gateway session operations over one request context: reporting a session as invalid,
 * which a CachePurger built from the context purges, and getting the session a request needs,
 * which a SessionCreator retrieves or creates. Each call builds a new purger or creator, so the
 * helper itself holds only the context.
 */
package com.pelvaro.auth.impl;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Helper class to provide useful gateway methods.
 */
public class GatewayAuthHelper {
    private final InternalRequestParams gatewayAuth;

    public GatewayAuthHelper(InternalRequestParams gatewayContext) {
        this.gatewayAuth = gatewayContext;
    }
        
    private CachePurger createReporter() {
        return new CachePurger(gatewayAuth.getContext());
    }

    private SessionCreator createRetriever() {
        return new SessionCreator(gatewayAuth);
    }

    public void reportInvalidAgSession(AgSession agSession) {
        AuthUtils.logWarnFormatted("GatewayAuth.reportInvalidAgSession agSession=%s", agSession);
        createReporter().purgeInvalidSession(agSession);
    }

    /**
     * Retrieves the AG session needed to access the request's URL, creating one if needed.
     */
    public AgSession retrieveOrCreateAgSession(HttpRequestBase req) {
        AuthUtils.logWarnFormatted("GatewayAuth.retrieveOrCreateAgSessionIfNeededToAccessStore storeId='%s'",
                                 gatewayAuth.getStoreName());
        return createRetriever().retrieveOrCreateAgSessionIfNeededToAccessUrl(req);
    }
}
