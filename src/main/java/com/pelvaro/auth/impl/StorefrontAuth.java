/*
 * Obtains tokens for services that answer with a 401 challenge, caching primary and secondary
 * tokens in the request's token caches. challengeFrom extracts the challenge, and
 * acquireSecondaryToken drives the recursive getTokenForChallenge and caches its secondary result.
 * getTokenForChallenge runs request-token operations, reusing a cached primary token where one
 * exists. It recurses on nested challenges to get an authorization token and passes a choices
 * response to handleChoicesResponse. That method runs a logon task through the cache host's
 * runTask and stores the new primary token. purgeCachesForChallenge and reportChallenge discard
 * cached tokens or families according to a challenge's reason.
 */
package com.pelvaro.auth.impl;

import authservice.AuthChallenge2;
import authservice.TokenChoice;
import authservice.TokenChoices;
import com.pelvaro.auth.impl.LogonMutex.AuthManRunnable;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.TemporaryFailureException;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class StorefrontAuth {

    /**
     * Raised on entry to getTokenForChallenge and lowered in its finally block, so it counts the
     * active recursion levels on this instance; above 5 the call fails.
     */
    private int m_challengeChainDepth;

    private final InternalRequestParams m_requestParams;

    public StorefrontAuth(
            final InternalRequestParams requestParams) {
        m_challengeChainDepth=0;
        m_requestParams = requestParams;
    }

    /**
     * Returns null for a null response or any status other than 401; for a 401 it returns whatever
     * extractIfPresent finds in the headers for the service URL.
     */
    public static AuthChallenge2 challengeFrom(final HttpResponse httpResponse, final AMUrl canonicalServiceUrl) {
        AuthChallenge2 protocol = null;
        if (httpResponse != null)
        {
             if (HttpStatus.SC_UNAUTHORIZED == httpResponse.getStatusLine().getStatusCode())
             {
                 protocol = AuthChallenge2.extractIfPresent(httpResponse.getAllHeaders(), canonicalServiceUrl);
             }
        }
        return protocol;
    }
    
    /**
     * Each call builds a new helper from the request context, so no purge state is kept between
     * calls.
     */
    private CachePurger cacheActions() {
        return new CachePurger(m_requestParams.getContext());
    }

    private SessionCreator sessionExecutor() {
        return new SessionCreator(m_requestParams);
    }
    
    private TokenCaches getTokenCaches() {
        return m_requestParams.getTokenCaches();
    }

    /**
     * A temporary failure is only logged and the method returns without caching anything; any
     * other AuthManException propagates to the caller.
     */
    public void acquireSecondaryToken(final AuthChallenge2 challenge) throws AuthManException {
        try {
            TokenData secondaryToken;
            secondaryToken = getTokenForChallenge(challenge);
            if (secondaryToken.isPrimary()) {
                throw AuthManException.protocolError("A primary token was generated to access a service - this may indicate that a client application was incorrectly configured with a token service URL");
            }
            getTokenCaches().addSecondaryToken(secondaryToken);
        } catch (TemporaryFailureException ex) {
            AuthUtils.logDebugFormatted("Caught CTemporaryFailureException: %s", ex.getMessage());
            AuthUtils.logTrace("Not adding a secondary token to the caches");
        }
    }

    /**
     * LogonTask gets its logon operation from this overridable factory, so a subclass can change
     * how primary tokens are obtained.
     */
    protected PrimaryTokenObtainer newLogonOperation() {
        return new PrimaryTokenObtainer(m_requestParams);
    }

    /**
     * Depth example: a top-level call runs at depth 1, a retry after a Challenge recurses at depth
     * 2, and a sixth nested level throws before any request is made.
     */
    TokenData getTokenForChallenge(final AuthChallenge2 authChallenge) throws AuthManException {
        try {
            m_challengeChainDepth++;
            AuthUtils.logDebugFormatted("getTokenForChallengeLoop authChallenge=(%s)", authChallenge);
            AuthUtils.logDebugFormatted("m_challengeChainDepth=%d", m_challengeChainDepth);
            if (m_challengeChainDepth > 5) {
                throw AuthManException.protocolError("Challenge chain too deep (depth=%d)", m_challengeChainDepth);
            }
            TokenData primaryToken;
            AMUrl url = authChallenge.getFirstLocation();
            // A primary token cached for the challenge's first location is used as authorization;
            // needNewAuthorizationToken false marks that the current token came from the cache.
            TokenData authorizationToken = getTokenCaches().getPrimaryTokenByUrl(url);
            boolean needNewAuthorizationToken = true;
            if (authorizationToken != null) {
                needNewAuthorizationToken = false;
                AuthUtils.logDebugFormatted("Found cached primary token=(%s)", authorizationToken);
            }
            int loopCount = 0;
            // At most 5 passes; only the Challenge case loops, while every other case returns or
            // throws, so the system error below means five challenges in a row.
            while (++loopCount <= 5) {
                // Cancellation is checked at the start of each pass, before any new request.
                m_requestParams.throwIfCancelled();

                AgSession agSession = null;
                // A new operation is built on every pass so a replacement authorization token from
                // a retry is applied.
                TokenOperation rto = new RequestTokenOperation(authChallenge, m_requestParams.getContext().getCacheLifetime());
                rto.setHost(m_requestParams);
                if (authorizationToken != null)
                    rto.setAuthorizationToken(authorizationToken);
                rto.setHeaders(m_requestParams.getTokenMap());
                // The session is kept because the Choices case passes it to the logon and the
                // InvalidAgSession case purges it.
                agSession = sessionExecutor().retrieveOrCreateAgSessionIfNeededForTokenOperation(rto);
                TokenOperation.Result result = rto.perform();

                AuthUtils.logDebugFormatted("Token operation result type: %s", result);
                switch(result) {
                    case Token:
                        TokenData secondaryToken;
                        // A token is only acceptable when authorization was supplied; without it
                        // the response breaks the protocol.
                        if (authorizationToken == null) {
                            throw AuthManException.protocolError("getTokenForChallange - RequestTokenOperation generated a token when no authorization was supplied");
                        }
                        secondaryToken = rto.getTokenResult();
                        AuthUtils.logDebugFormatted("Generated secondary token=(%s)", secondaryToken);
                        AuthUtils.assertTrue(secondaryToken.isValid(), "Invalid token generated");
                        AuthUtils.assertTrue(!secondaryToken.isPrimary(), "Generated token should be secondary");
                        {
                            // The authorization token's store id is copied only when it is
                            // non-empty after trimming; otherwise the secondary token keeps its
                            // own.
                            String storeId = authorizationToken.getStoreId();
                            if (null != storeId) {
                                storeId = storeId.trim();
                                if (!storeId.isEmpty())
                                    secondaryToken.setStoreId(storeId);
                            }
                        }
                        return secondaryToken;
                    case Choices:
                        // Choices are accepted only without authorization and only at depth 2 or
                        // more, that is, when reached through a nested challenge rather than by
                        // the service URL itself.
                        if (authorizationToken != null) {
                            throw AuthManException.protocolError("Choices response generated when an authorization token was supplied");
                        }
                        if (m_challengeChainDepth < 2) {
                            throw AuthManException.protocolError("The token service URL generated a choices response - this is not supported and may indicate a configuration error");
                        }
                        primaryToken = handleChoicesResponse(rto.getChoicesResult(), authChallenge, agSession);
                        return primaryToken;
                    case Challenge:
                        AuthChallenge2 challengePriorToRetrying = rto.getChallengeResult();
                        if (challengePriorToRetrying != null) {
                            // When a server URL is configured, the new challenge's realm is
                            // qualified with it before being used for cache lookups and the
                            // recursive call.
                            String optRealm = m_requestParams.getParams().getServerUrl();
                            if (optRealm != null) {
                                challengePriorToRetrying.qualifyRealm(optRealm);
                            }
                        }
                        AuthUtils.logDebugFormatted("Received challenge=(%s)", challengePriorToRetrying);
                        // Outcomes: with no token it simply retries; a cached primary is purged
                        // and retried; a newly made primary fails; a secondary fails as temporary
                        // when the reason is "expired", otherwise as a protocol error.
                        if (authorizationToken == null) {
                            AuthUtils.logTrace("No authorization was supplied");
                        } else {
                            purgeCachesForChallenge(authorizationToken, challengePriorToRetrying);
                            if (authorizationToken.isPrimary()) {
                                if (needNewAuthorizationToken) {
                                    throw AuthManException.protocolError("Access failed with a newly generated primary authorization token");
                                } else {
                                    AuthUtils.logTrace("A cached primary token was used");
                                }
                            } else {
                                if ("expired".equals(challengePriorToRetrying.getReason())) {
                                    throw AuthManException.temporaryFailure("An intermediate authorization token expired");
                                } else {
                                    throw AuthManException.protocolError("Access failed with a newly generated secondary authorization token");
                                }
                            }
                        }
                        AuthUtils.logTrace("Generate a new authorization token for a retry");
                        // The recursive call obtains a new authorization token; setting
                        // needNewAuthorizationToken afterwards makes a further challenge against
                        // this fresh primary a protocol error.
                        authorizationToken = getTokenForChallenge(challengePriorToRetrying);
                        needNewAuthorizationToken = true;
                        AuthUtils.assertTrue(authorizationToken != null, "getTokenForChallengeLoop generated an empty token");
                        AuthUtils.logTrace("Retry with new authorization token");
                        break;
                    case InvalidAgSession:
                        // The stale session is purged before the temporary failure, so a later
                        // attempt does not reuse it.
                        AuthUtils.assertTrue(agSession != null, "InvalidAgSession reported for an empty session");
                        cacheActions().purgeInvalidSession(agSession);
                        throw AuthManException.temporaryFailure("The session used for the token operation was no longer valid");
                    default:
                        throw AuthManException.protocolError("getTokenForChallange - unexpected result from CRequestTokenOperation: %s", result);
                }
            }
            throw AuthManException.systemError("getTokenForChallengeLoop looped an unexpected number of times (count=%s)", loopCount);
        } catch (AuthManException ex) {
            // Each recursion level adds its own challenge to the exception, so a nested failure
            // reports the whole challenge chain.
            ex.addInfo("During getTokenForChallengeLoop challenge='%s'", authChallenge);
            throw ex;
        } finally {
            // Decrementing in finally keeps the depth balanced when a level throws.
            m_challengeChainDepth--;
        }
    }

    /**
     * Logon is permitted when the gateway-request flag is set, or otherwise only when force
     * refresh is set and a gateway session exists; any other case throws logonNotAllowed.
     */
    protected TokenData handleChoicesResponse(TokenChoices choices, final AuthChallenge2 challengePriorToChoice, final AgSession agSession) throws AuthManException {
        AuthUtils.logTrace("handleChoicesResponse");

        List<TokenChoice> allChoices = choices.choices;

        AuthUtils.logTrace("Choices are:");
        for(TokenChoice c : allChoices) {
            AuthUtils.logDebugFormatted("\t%s: %s", c.protocol, c.location);
        }
        final boolean allowAllCredType = m_requestParams.isGatewayRequest();
        final boolean agSsoTokenAllowed = m_requestParams.getParams().isForceRefresh();
        final boolean throughGateway = agSession != null;
        final boolean gatewaySessionHasPassword = throughGateway ? agSession.isPasswordLogon() : false;
        final boolean isAnonGateway = throughGateway ? agSession.isAnonLogon() : false;
        final boolean sslCertAllowed = m_requestParams.isKeyManagerUsed();

        // Carries its result in token; handleChoicesResponse reads it after runTask returns.
        class LogonTask implements AuthManRunnable {
            public TokenData token;
            final AuthChallenge2 challenge;
            final AgSession session;
            final ProtocolSelector params;

            public LogonTask(AuthChallenge2 c, AgSession s, ProtocolSelector p) {
                challenge = c;
                session = s;
                params = p;
            }

            @Override
            public InternalRequestParams getParams() { return m_requestParams; }

            @Override
            public void run() throws CancelledByUserException, TemporaryFailureException {
                AMUrl service = challenge.getServiceUrl();
                // Checking the cache again inside the task lets a primary token already stored for
                // the service URL be returned without a logon.
                TokenData td = getTokenCaches().getPrimaryTokenByUrl(service);
                if (td != null) {
                    AuthUtils.logDebugFormatted("Found cached token; no need to logon; tokendata=(%s)", td);
                    token = td;
                    return;
                }
                AuthUtils.logTrace("== PERFORMING AUTH SERVICE LOGON ==");
                // Failures of a logon attempt, including from getSelectedProtocol, go to
                // onProtocolFailed and the loop tries again; it ends only with a returned token or
                // an exception raised outside the try block.
                while (true) {
                    long epoch;
                    TokenData loginToken;
                    try {
                        // The epoch is read before logon so addPrimaryToken can reject the token
                        // if the caches were reset meanwhile; that case is reported below as a
                        // user cancellation.
                        epoch = getTokenCaches().getEpoch();
                        TokenChoice selectedProtocol = params.getSelectedProtocol();
                        loginToken = newLogonOperation().obtainPrimaryToken(selectedProtocol, challenge, session);
                    } catch (AuthManException e) {
                        params.onProtocolFailed(e);
                        continue;
                    }
                    final TokenCaches.TableAddResult returnCode = getTokenCaches().addPrimaryToken(loginToken, epoch);
                    if (returnCode != TokenCaches.TableAddResult.TABLE_ADD_SUCCESS) {
                        // A primary token that could not be cached is destroyed rather than left
                        // active.
                        AuthUtils.logTrace("Generated primary was not added to the cache; destroying");
                        AuthorizationDestroyer authDestroyer = new AuthorizationDestroyer(m_requestParams.getContext());
                        authDestroyer.destroyPrimaryToken(loginToken);
                        if (returnCode == TokenCaches.TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED) {
                            AuthUtils.logTrace("The epoch changed while a logon was being performed; acting as if cancelled by the user");
                            throw AuthManException.cancelledByUser("StoreFront authentication and auth man logoff happened concurrently");
                        } else {
                            throw AuthManException.temporaryFailure("The primary generated could not be added to the caches");
                        }
                    }
                    AuthUtils.logDebugFormatted("Generated login token=(%s)", loginToken);
                    token = loginToken;
                    return;
                }
            }
        }

        AuthUtils.logDebugFormatted("Protocol logon info: allowLogonFlag(%s)  alwaysAllowAGSSO(%s)  throughGateway(%s)  gatewaySessionHasPassword(%s)",
                allowAllCredType, agSsoTokenAllowed, throughGateway, gatewaySessionHasPassword);
        if (allowAllCredType) {
            AuthUtils.logTrace("Logon of any protocol is allowed by logon flags.");
        }
        else {
            if (!agSsoTokenAllowed || !throughGateway) {
                AuthUtils.logTrace("Logon of any protocol is not allowed by logon flags.");
                throw AuthManException.logonNotAllowed();
            }
            AuthUtils.logTrace("Logon via AG SSOn allowed by logon flags.");
        }
        // The selector receives all choices plus the gateway state and certificate flag, and
        // decides which protocol each logon attempt uses.
        ProtocolSelector selector = new ProtocolSelector(m_requestParams.getContext(), allChoices, throughGateway,
                gatewaySessionHasPassword, isAnonGateway, sslCertAllowed);

        LogonTask task = new LogonTask(challengePriorToChoice, agSession, selector);
        // runTask runs the task through the cache host; on normal return task.token holds the
        // cached or newly logged-on primary token.
        getTokenCaches().getHost().runTask(task);
        return task.token;
    }

    /**
     * The challenge reason picks the purge scope: one token, its token family, or its credentials
     * family. A failure while purging the credentials family is logged and ignored.
     */
    void purgeCachesForChallenge (final TokenData authToken, final AuthChallenge2 challenge) {

        AuthUtils.logDebugFormatted("StorefontAuth.purgeCachesForChallenge authToken=(%s) challenge=(%s)", authToken, challenge);
        AuthUtils.assertTrue(authToken != null, "purgeCachesForChallenge should not be empty");
        ChallengeAction action = ChallengeAction.fromErrorCode(challenge.getReason());
        switch(action) {
            case DiscardToken:
                AuthUtils.logTrace("ChallengeAction.DiscardToken");
                cacheActions().purgeInvalidToken(authToken);
                break;
            case DestroyTokenFamily:
                AuthUtils.logTrace("ChallengeAction.DestroyTokenFamily");
                cacheActions().purgeTokenFamily(authToken.getTokenFamily());
                break;
            case DestroyCredsFamily:
                AuthUtils.logTrace("ChallengeAction.DestroyCredsFamily");
                try {
                    cacheActions().purgeCredsFamily(authToken.getCredsFamily(),true, m_requestParams.createAuthParams());
                }
                catch (AuthManException ex)
                {
                    AuthUtils.logTrace("purgeCachesForChallenge failed because the getAuthRequirementsFulfiller threw an exception");
                }

                break;
            default:
                AuthUtils.assertTrue(false, "Unexpected CChallengeAction");
                break;
        }
    }

    /**
     * Handles a challenge a service returned for a request made with a secondary or no token. No
     * token only logs, and a token whose protection scope differs from the challenge realm was
     * guessed for another realm, so nothing is purged. A matching token goes through
     * purgeCachesForChallenge.
     */
    public void reportChallenge(final TokenData authorizationToken, final AuthChallenge2 serviceChallengeError) {

        AuthUtils.logTrace("StorefrontAuth.reportChallenge");
        AuthUtils.assertTrue(authorizationToken == null || !authorizationToken.isPrimary(), "reportChallenge cannot be called with a primary token");
        if (authorizationToken == null) {
            AuthUtils.logTrace("Empty authorization token - nothing to do");
            if (!"notoken".equals(serviceChallengeError.getReason())) {
                AuthUtils.logInfoFormatted("Empty authorization token caused unexpected challenge reason=%s", serviceChallengeError.getReason());
            }
        } else {
            if ("notoken".equals(serviceChallengeError.getReason())) {
                AuthUtils.logDebug("An authorization token was used, but the challenge reason is 'notoken'");
            }
            if (!authorizationToken.getProtScopeKey().equals(serviceChallengeError.getRealm())) {
                AuthUtils.logTrace("The guessed authorization token had the wrong realm - nothing to do");
                if (!"notforthisservice".equals(serviceChallengeError.getReason())) {
                    AuthUtils.logDebug("Expected notforthisservice but got a different reason");
                }
            } else {
                purgeCachesForChallenge(authorizationToken, serviceChallengeError);
            }
        }
    }
}
