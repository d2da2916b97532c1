package com.pelvaro.auth.impl;

import authservice.AuthChallenge2;
import authservice.RequestTokenRequest;
import authservice.RequestTokenResponse2;
import authservice.TokenChoice;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.PrimaryAuthException;

/**
 * Class to encapsulate the logic for obtaining a primary security token.
 */
public class PrimaryTokenObtainer {
    // The owner of this object.
    private final InternalRequestParams host;

    /**
     * Constructor.
     * @param host the owner.
     */
    protected PrimaryTokenObtainer(InternalRequestParams host) {
        this.host = host;
    }

    /**
     * Makes a new AuthenticatorFactory.
     * @return a new AuthenticatorFactory.
     */
    private AuthenticatorFactory newAuthServiceFactory() {
        return new AuthenticatorFactory(host);
    }

    /**
     * Makes a new CachePurger for the gateway session.
     * @return a new CachePurger.
     */
    private CachePurger newGatewayHelper() {
        return new CachePurger(host.getContext());
    }

    /**
     * Helper method to determine whether the primary token authentication was based on a CitrixAGBasic or CitrixAGBasicNoPassword
     * service (versus a different service, like SMAuth).
     * @param gatewayChoice the service choice as given by the gateway redirect
     * @param gatewaySession the session that was obtained from the gateway (can be null)
     * @return true if the service choice/realm was a gateway realm, otherwise false.
     */
    private boolean isBasicCredentialsRequest(TokenChoice gatewayChoice, AgSession gatewaySession) {
        //important we check for gatewaySession first - if this is null then NullPointExceptions will happen anyway when we call tokenData.setCredsFamily
        return gatewaySession != null && (gatewayChoice.protocol.equals("CitrixAGBasic") ||
            gatewayChoice.protocol.equals("CitrixAGBasicNoPassword"));
    }


    /**
     * Obtains the primary token corresponding to the protocol choice the user has made.
     * This interacts with the auth service but does not update any caches itself.
     * @throws AuthManException may throw
     * @param choice the realm choice made by the end user
     * @param choosenProtocol the protocol choice
     * @param gatewaySession the gateway session to authenticate with
     * @return a new TokenData containing the token.
     */
    protected TokenData obtainPrimaryToken(TokenChoice choice, AuthChallenge2 choosenProtocol, AgSession gatewaySession) throws AuthManException {
        // Bails out before any lifetime lookup or network call when the logon has been cancelled.
        host.throwIfCancelled();
        long authServiceLifetime = host.getCacheManager().getCacheExpiry(host.getStoreName());
        // A zero or negative cached lifetime for the store means none is set, so the context
        // default is sent instead.
        if (authServiceLifetime<=0)
            authServiceLifetime = host.getContext().getCacheLifetime();
        String lifetimeString = AuthUtils.formatTokenDuration(authServiceLifetime);
        RequestTokenRequest tokenRequest = new RequestTokenRequest(choosenProtocol, lifetimeString);
		TokenRequestHandler authenticator = newAuthServiceFactory().createAuthenticator(choice.protocol);
		RequestTokenResponse2 resp;
        try {
            // Only PrimaryAuthException is caught here; other AuthManExceptions reach the caller
            // unchanged.
            resp = authenticator.handleRequest(new AMUrl(choice.location), tokenRequest, gatewaySession);
        } catch(PrimaryAuthException e) {

            // Gateway-specific error codes are only acted on when a gateway session was used;
            // otherwise the original exception is rethrown.
            if(gatewaySession!=null) {
                switch(e.getErrorCode()) {
                    case InvalidGatewaySession:
                        // The expired session is purged first so that a retry after the temporary
                        // failure cannot reuse it.
                        newGatewayHelper().purgeInvalidSession(gatewaySession);
                        throw AuthManException.temporaryFailure("The gateway session expired during auth service logon");
                    case BadGatewaySessionCredentials:
                        // Every token and session sharing this session's credentials family is
                        // purged, because they all hold the rejected credentials.
                        newGatewayHelper().purgeCredsFamily(gatewaySession.getCredsFamily(), true, host.createAuthParams());
                        // A password logon would only retry the same credentials, so fail immediately.
                        if(gatewaySession.isPasswordLogon()) {
                            throw AuthManException.temporaryFailure("The gateway session contained invalid credentials");
                        }   
                }
            }

            // Reached for every other error code, and for bad credentials on a non-password logon,
            // so the original exception propagates.
            throw e;
        }
        TokenData tokenData = new TokenData(resp, new ProtScope(choosenProtocol));
        tokenData.setCreatedUsingGatewaySso(false);
        // The helper checks gatewaySession for null first, so the next line only reads its creds
        // family when a session exists.
        boolean isBasicCredentialsRequest = isBasicCredentialsRequest(choice, gatewaySession);
        // A token from a basic gateway realm joins the gateway session's creds family, so purging
        // that family also removes this token.
        tokenData.setCredsFamily(isBasicCredentialsRequest ? gatewaySession.getCredsFamily() : CredsFamily.getDefault());
        tokenData.setTokenFamily(TokenFamily.getDefault());
        tokenData.setPrimary(true);
        tokenData.setTokenServiceUrl(choosenProtocol.getServiceUrl());
        tokenData.setProtocol(choice.protocol);
        tokenData.setStoreId(host.getStoreName());
        AuthUtils.logDebugFormatted("generatedPrimaryTokenData=%s", tokenData);
        return tokenData;
    }
}
