package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthManRequestParams;
import com.pelvaro.auth.LoopingAuthManRequest;
import com.pelvaro.auth.OperationCanceller;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.ClientCertificateException;
import com.pelvaro.auth.exceptions.NetworkException;
import com.pelvaro.auth.impl.messages.AuthChallenge;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Manages the authentication loop.
 * <p>
 * The caller calls {@link #prepare()}, sends the request returned by
 * {@link #getAuthorizedRequest()} and then passes the result to
 * {@link #shouldRetryAfterResponse(HttpResponse, IOException)}. While that
 * returns true the caller prepares and sends the request again.
 * <p>
 * Each pass attaches a cached or newly generated Storefront secondary token
 * (CitrixAuth) when one is available and, if an Access Gateway session is in
 * use, rewrites the URL to go through the gateway and adds its proxy access
 * headers. An invalid gateway session or a Storefront authentication challenge
 * in the response causes another pass. Client certificate and network
 * connectivity failures are retried once.
 */
public class LoopingAuthManRequestImpl implements LoopingAuthManRequest 
{
	private final InternalRequestParams m_requestParams;
	private String m_lastChallengeReason = null;

	static int challengeCount = 0;

	/* Limits how many times prepare may be called for this request. */
	private int m_prepareCount;
	private int m_maxPrepareCount;

	/* Network failures are retried once after updating the store's location. */
	private int m_retriesDueToNetworkConectivityFailure;
	private final int m_maxNetworkConnectivityFailureRetries = 1;

	/* Client certificate failures are retried once after refetching the certificate. */
	private int m_retriesDueToClientCertificate;
	private final int m_maxClientCertificateExceptionRetries = 1;

	/* Whether the HTTP client last handed out had a key manager. */ 
	private boolean m_hasKeyManager = false;

	/* originalHttpRequest: Http request that was passed in originally. */
	private final HttpRequestBase m_originalHttpRequest;

	/* agSession: Set after calling retrieveOrCreateAgSessionIfNeededToAccessStore */
	private AgSession m_agSession;  // If null then we are not using Access Gateway

	/*
	 * gatewayForOnGatewayRequest: Set to gateway information if the call is for
	 * a request directly to the access gateway
	 */
	private final Gateway m_gatewayForOnGatewayRequest;

	/* authorizedRequest: Copy of the original request with auth headers and proxied URL applied. */
	private HttpRequestBase m_authorizedRequest;

	/*
	 * shouldRetryAfterResponse: Set to result of shouldRetryAfterResponse from
	 * the previous call.
	 */
	private boolean m_shouldRetryAfterResponse = true;

	/* requestUrl: URL of the original request. */
	private final AMUrl m_requestUrl;

	/* currentAuthChallenge: Set from the response for a Storefront challenge. */
	private AuthChallenge m_currentAuthChallenge;

	/*
	 * secondaryToken: Set based on a cached token or on a token generated
	 * for the protScope of the currentAuthChallenge. May be null.
	 */
	private TokenData m_secondaryToken;

	/*
	 * invalidAgSession: Set from the AG's responses indicating the session
	 * was invalid.
	 */
	private boolean m_invalidAgSession;

	// ==============================================================================
	// Constructors
	// ==============================================================================

	/**
	 * For proxied public API calls.
	 *
	 * @param httpRequestOrig The HTTP request.
	 * @param requestParams The internal request parameters.
	 *
	 * @throws AuthManException If the gateway or the request URL cannot be processed.
	 */
	public LoopingAuthManRequestImpl(final HttpRequestBase httpRequestOrig, final InternalRequestParams requestParams) throws AuthManException 
	{
		m_requestParams = requestParams;
		m_originalHttpRequest = httpRequestOrig;

		AuthManRequestParams callerParams = requestParams.getCallerParams();

		// If the request is an on-gateway request obtain the gateway
		if (callerParams.getGatewayForOnGatewayResourceRequest() != null) 
		{
			// On-gateway requests get at most two prepare calls before checkPrepareCount throws.
			m_maxPrepareCount = 2;
			m_gatewayForOnGatewayRequest = Gateway.create(callerParams.getGatewayForOnGatewayResourceRequest());
			URI reqUri = httpRequestOrig.getURI();
			if(reqUri.getHost() == null)
			{
				// A relative URI has no host, so a dummy scheme and host are put in front only so
				// AMUrl can parse it; only the path and query are used later, when the request is
				// rebuilt against the session gateway.
				m_requestUrl = new AMUrl("https://placeholder" + reqUri.toString());
			}
			else
			{
				m_requestUrl = new AMUrl(reqUri);
				// Warn if this is not a request for the gateway itself
				AMUrl gatewayHostUrl = callerParams.getGatewayForOnGatewayResourceRequest().getLogonPointUrl();
				// This check only logs a mismatch of scheme, host or port; the request still goes
				// ahead.
				if (!(m_requestUrl.getScheme().equals(gatewayHostUrl.getScheme())
					&&  m_requestUrl.getHost().equals(gatewayHostUrl.getHost())
					&&  m_requestUrl.getPort() == gatewayHostUrl.getPort()))
				{
					Utils.msg("LoopingAuthManRequestImpl: An on-gateway URL request is not for the same server as the specified gateway! Gateway: '%s' and Request URL: '%s'",
						gatewayHostUrl.getCanonicalUrlStr(),
						m_requestUrl.getCanonicalUrlStr());
				}
			}	
		} 
		else
		{
			// Other requests allow six prepare calls, enough for an AG session plus several
			// challenge rounds.
			m_maxPrepareCount = 6;
			m_gatewayForOnGatewayRequest = null;
			m_requestUrl = new AMUrl(httpRequestOrig.getURI());
		}
	}

	// ==============================================================================
	// Public Methods (with help from private)
	// ==============================================================================

	/*
	 * Returns true if (another) http request is in order, false if the request was successful.
	 */
	@Override
	public boolean shouldRetryAfterResponse(final HttpResponse httpResponse, final IOException ioException) throws AuthManException 
	{
		Utils.amLog("LoopingAuthManRequestImpl.shouldRetryAfterResponse %s Exception: %s",
			(httpResponse == null ? "null" : httpResponse.getStatusLine()),
			(ioException == null ? "null" : ioException.getClass().getName()));

		// Track whether an exception is being rethrown so the response is
		// consumed and state is saved on the way out.
		boolean consumeResponse = false;
		boolean rethrowing = false;
		
		try 
		{
			// This starts out true, so an exception thrown below still leaves the response
			// consumed by the finally block.
			m_shouldRetryAfterResponse = true;
			m_currentAuthChallenge = null;

			// If the operation was aborted, throw the abort exception
			m_requestParams.throwIfRequestAborted();

			// Check first for exception from get response
			AuthManException authManException = AuthHttpUtils.getRequestError(getAuthorizedRequest(), httpResponse, ioException, m_hasKeyManager,
				"IOException during LoopingAuthManRequestImpl.shouldRetryAfterResponse");

			if (authManException != null) 
			{
				if (authManException instanceof ClientCertificateException)
				{
					refetchClientCertificateOrRethrow((ClientCertificateException) authManException);
					// Each recovered failure costs one prepare call, so the limit is raised by one
					// so the retry does not use up an authentication pass.
					m_maxPrepareCount += 1; // Allow one more prepare for the retry
					m_shouldRetryAfterResponse = true;
					return m_shouldRetryAfterResponse;
				}
				else if (authManException instanceof NetworkException)
				{
					updateNetworkConnectivityOrRethrow((NetworkException) authManException);
					m_maxPrepareCount += 1; // Allow one more prepare for the retry
					m_shouldRetryAfterResponse = true;
					return m_shouldRetryAfterResponse;
				}
				else
				{
					// Rethrow unfamiliar exception types
					throw authManException;
				}
			}
			else if (httpResponse == null) 
			{
				// A null response with no exception breaks the caller contract; this is not an
				// AuthManException, so the catch below does not add info to it.
				throw new IllegalArgumentException("shouldRetryAfterResponse was passed a null httpResponse but no exception!");
			}

			// Next check for need to start a new session or get a new secondary
			// token
			m_invalidAgSession = AgSession.doesHttpResultIndicateInvalidSession(m_agSession, httpResponse);
			// Challenge parsing is skipped when the gateway session is invalid, since that
			// response comes from the gateway and not from Storefront.
			if (!m_invalidAgSession) 
			{
				extractCitrixAuthChallengeIfPresent(httpResponse);
			}

			// Retry if the AG session is invalid or a challenge was received
			m_shouldRetryAfterResponse = m_invalidAgSession || (m_currentAuthChallenge != null);

			/*
			 * If we are starting a retry then ensure that the response is
			 * consumed.
			 */
			if (m_shouldRetryAfterResponse) 
			{
				// The response is consumed before retrying so its connection can be reused for the
				// next send.
				AuthHttpUtils.consumeResponse(httpResponse);
			}

			if (m_invalidAgSession) 
			{
				Utils.msg("Invalid AG session");
				getGatewayAuth().reportInvalidAgSession(m_agSession);
			}

			/*
			 * Record the challenge so the token caches and storefront auth
			 * can use it on the next pass.
			 */
			if (m_currentAuthChallenge != null) 
			{
				// The hint and the report must happen before the next prepare, which reads the
				// token caches for this challenge's prot scope.
				getTokenCaches().addServiceRootHint(m_currentAuthChallenge);
				getStorefrontAuth().reportChallenge(m_secondaryToken, m_currentAuthChallenge);
			}

			Utils.amLog("shouldRetryAfterResponse returns %s (%s)", m_shouldRetryAfterResponse, (m_shouldRetryAfterResponse ? "more auth needed" : "auth complete"));
			
			return m_shouldRetryAfterResponse;
		} 
		catch (AuthManException e)
		{
			e.addInfo("During LoopingAuthManRequestImpl.shouldRetryAfterResponse " + "m_requestUrl='%s'", m_requestUrl);
			Utils.amLog("shouldRetryAfterResponse rethrowing exception: %s", e.toVerboseString());
			consumeResponse = true;
			rethrowing = true;
			throw e;			
		}
		finally 
		{
			/*
			 * If we are retrying or have an exception then consume unconsumed
			 * responses.
			 */
			if (m_shouldRetryAfterResponse || consumeResponse) 
			{
				AuthHttpUtils.consumeResponse(httpResponse);
			}

			/*
			 * Save state when the loop is finished, either successfully or
			 * with an exception.
			 */
			if (rethrowing || !m_shouldRetryAfterResponse) 
			{
				// State is saved only when the loop ends, not on every pass.
				m_requestParams.getDependencies().getPersistenceManager().saveStateIfRequired(false);
			}
		}
	}

	/*
	 * Sets up the authorized request for the next attempt. On the first call
	 * this primes the auth state from the caches; on later calls it uses the
	 * state gathered by the previous call to shouldRetryAfterResponse.
	 * Client certificate and network failures are retried where allowed.
	 */
	@Override
	public void prepare() throws AuthManException 
	{
		Utils.amLog("LoopingAuthManRequestImpl.prepare");

		// If the operation was aborted, throw the abort exception
		m_requestParams.throwIfRequestAborted();
		
		// The count goes up even if the retry loop below runs several times, so internal retries
		// within one prepare call use a single slot.
		m_prepareCount += 1;

		boolean retry;	
		do
		{		
			retry = false;
		
			try
			{
				// Calling prepare after the loop said it was finished is a caller error.
				if (!m_shouldRetryAfterResponse)
				{
					throw AuthManException.systemError("Called Prepare when the last call to shouldRetryAfterResponse indicated that was not needed");
				}
			
				// Order matters: the token is chosen before the AG session is refreshed, and both
				// must be set before the request is built from them.
				checkPrepareCount();
				generateCitrixAuthHeader();
				updateGatewayInfo();
				generateAuthorizedRequest();
			}
			catch(ClientCertificateException ccex)
			{
				Utils.amLog("LoopingAuthManRequestImpl.prepare caught ClientCertificateException.");
				refetchClientCertificateOrRethrow(ccex);
				retry = true;
			}
			catch(NetworkException nex)
			{
				Utils.amLog("LoopingAuthManRequestImpl.prepare caught NetworkException.");				
				updateNetworkConnectivityOrRethrow(nex);
				retry = true;
			}
			catch(AuthManException e)
			{
				e.addInfo("During LoopingAuthManRequestImpl.prepare m_requestUrl='%s'", m_requestUrl);
				Utils.amLog("prepare rethrowing exception: %s", e.toVerboseString());
				throw e;
			}
		} while (retry);		
	}

	private void refetchClientCertificateOrRethrow(ClientCertificateException ccex) throws AuthManException
	{
		// If no key manager was configured the failure cannot come from a stale certificate, so
		// refetching would not help.
		if (!m_requestParams.hasAKeyManager())
		{
			Utils.amLog("LoopingAuthManRequestImpl.refetchClientCertificate No client certificate was previously used so throwing ClientCertificateException");
			throw ccex;
		}
		else if (m_retriesDueToClientCertificate++ >= m_maxClientCertificateExceptionRetries)
		{
			Utils.amLog("LoopingAuthManRequestImpl.refetchClientCertificate exceeded client certificate retry limit. Throwing ClientCertificateException");
			throw ccex;
		}
		else
		{
			if (!m_requestParams.getClientDependencies().refetchCertificate(m_requestParams.getStoreId()))
			{
				Utils.amLog("LoopingAuthManRequestImpl.refetchClientCertificate could not get certificate for store!");
				throw ccex;
			}				
		}
	}
	
	/**
	 * Updates a store's location info for connectivity purposes.
	 *   
	 * @param nex The current network exception.
	 * @throws AuthManException The current network exception if there are no more remaining retries.
	 *                          A new network exception (NO_CONNECTIVITY) if the client has no connectivity to the store.    
	 */	
	private void updateNetworkConnectivityOrRethrow(NetworkException nex) throws AuthManException
	{
		StoreConfiguration store = m_requestParams.getStore();

		Utils.amLog("updateNetworkConnectivityOrRethrow: Starts. Store is %s", store.getStoreId());

		// With a limit of 1 the first network failure updates the location and the second
		// rethrows; the message then reports 2.
		if (m_retriesDueToNetworkConectivityFailure++ >= m_maxNetworkConnectivityFailureRetries)
		{
			String message =  Utils.format("updateNetworkConnectivityOrRethrow: Rethrowing network problem because there have already been %d network location updates.", m_retriesDueToNetworkConectivityFailure);
			
			Utils.amLog(message);

			nex.addInfo(message);			

			throw nex;
		}
		
		ConnectivitySupport cs = m_requestParams.getDependencies().getConnectivitySupport();

		OperationCanceller cancelState = m_requestParams.getOperationCanceller();  
		
		boolean connectivityChanged = cs.updateLocationForStore(store, cancelState);

		// Retrying over the same route would fail the same way, so the original exception is
		// rethrown.
		if (!connectivityChanged)
		{
			Utils.amLog("updateNetworkConnectivityOrRethrow: The network route has not changed after attempting to update the location so rethrowing.");

			nex.addInfo("updateNetworkConnectivityOrRethrow: The network route has not changed after attempting to update the location so rethrowing.");			

			throw nex;
		}

		// The location changed but gives no route to the store, so a separate no-connectivity
		// error replaces the original one.
		if (cs.getRouteForResource(store) == null)
		{
			Utils.amLog("updateNetworkConnectivityOrRethrow: There is no connectivity to store so throwing new NetworkException");
			
			throw AuthManException.noConnectivity(nex, "No connectivity to store " + store.getStoreId());
		}
		else
		{
			Utils.amLog("updateNetworkConnectivityOrRethrow: The route has changed for store %s", store.getStoreId());
		}	
	}
	
	@Override
	public HttpRequestBase getAuthorizedRequest() 
	{
		return m_authorizedRequest;
	}

	@Override
	public HttpClient getHttpClient() throws AuthManException {
		ProxyAwareHttpClient client = m_requestParams.getHttpClient(m_authorizedRequest);
		// This is recorded so getRequestError can tell a client certificate failure apart from
		// other SSL errors on the next response.
		m_hasKeyManager =  client.getKeyManager() != null;
		return client;
	}

	@Override
	public HttpContext getHttpContext() throws AuthManException 
	{
		return m_requestParams.getHttpContext(m_authorizedRequest);
	}

	// ==============================================================================
	// Private methods
	// ==============================================================================
	private void checkPrepareCount() throws AuthManException 
	{
		// This passes while the count equals the maximum, so six allowed prepares means the
		// seventh throws.
		if(m_prepareCount > m_maxPrepareCount) 
		{
			throw AuthManException.maxAuthLoopAttemptsExceeded();
		}
	}

	private void extractCitrixAuthChallengeIfPresent(final HttpResponse httpResponse) throws AuthManException {
		if (m_gatewayForOnGatewayRequest == null){
			// On-gateway requests never look for a Storefront challenge, so their loop only
			// retries for an invalid AG session.
			m_currentAuthChallenge = StorefrontAuth.extractCitrixAuthChallengeIfPresent(httpResponse, m_requestUrl);
			if (m_currentAuthChallenge != null) {
				String prevReason = m_lastChallengeReason;
				// If we got a challenge with the same reason as last time
				// then something is wrong.
				String currReason = m_currentAuthChallenge.getReason();
				m_lastChallengeReason = currReason;
				// We make an exception for the case where there was no token
				// on the previous request.
				if(!"notoken".equals(currReason)) {
					// The same non-notoken reason twice in a row means the new token was also
					// refused, so the loop stops instead of repeating.
					if (prevReason != null && currReason.equals(prevReason)) {
						throw AuthManException.protocolError("Got the same challenge reason twice in a row; reason='%s'", currReason);
					}
				}
			}
		}
	}

	/**
	 * Selects the secondary token used for the CitrixAuth header.
	 * Case 1: The request is specifically for the access gateway, so no
	 *         token is used.
	 * Case 2: No challenge was received; use a cached token that is likely
	 *         to fit the request URL, if any.
	 * Case 3: A challenge was received; use a cached token for its prot
	 *         scope or have Storefront auth generate one.
	 */
	private void generateCitrixAuthHeader() throws AuthManException 
	{
		// This is cleared on every pass so a token from an earlier pass is never sent again by
		// mistake.
		m_secondaryToken = null;

		if (m_gatewayForOnGatewayRequest != null)
		{
			// Case 1:
			Utils.amLog("Request is specifically for gateway so skipping token auth processing.");
		} 
		else if (m_currentAuthChallenge == null) 
		{
			// Case 2: Borrow an existing token if one was used for server in the
			// past.
			m_secondaryToken = getTokenCaches().getLikelySecondaryTokenByServiceUrl(m_requestUrl);
			if (m_secondaryToken != null)
				Utils.amLog("Selected a likely token based on the URL");
		} 
		else 
		{
			// Case 3: Get a token for the challenge.
			ProtScope protScope = new ProtScope(m_currentAuthChallenge);
			Utils.amLog("Checking for cached secondary token with prot scope=%s", protScope);
			m_secondaryToken = getTokenCaches().getSecondaryTokenByProtScope(protScope);
			if (m_secondaryToken == null) 
			{
				// get it from storefront auth
				getStorefrontAuth().generateSecondaryTokenForChallenge(m_currentAuthChallenge);
				// After generation the token is read back from the cache, so it may still be null
				// if generation stored nothing usable.
				m_secondaryToken = getTokenCaches().getSecondaryTokenByProtScope(protScope);
			}
		}
	}

	/*
	 * Builds the request to send from a copy of the original request.
	 */
	private void generateAuthorizedRequest() throws AuthManException 
	{
		// Every pass starts from a fresh copy so headers and the URI from an earlier pass do not
		// build up.
		m_authorizedRequest = AuthHttpUtils.cloneRequest(m_originalHttpRequest);

		// If there is a secondary token add it to the request.
		if (m_secondaryToken != null) {

			// Add the auth header.
			BasicHeader secTokenHeader = new BasicHeader("Authorization", "CitrixAuth "
				+ m_secondaryToken.getValue().getValue());
			// setHeader replaces any Authorization header copied from the original request.
			m_authorizedRequest.setHeader(secTokenHeader);
		}

		// If we have an AG see that URLs are proxied via the Access Gateway - and the proxy headers are
		// in the request.
		if (m_agSession != null) 
		{
			if (m_gatewayForOnGatewayRequest != null) 
			{
				// Keep the path and query of the request URL but send it to
				// the session's gateway
				AMUrl proxiedUrl = AuthHttpUtils.constructUrlFromHostRelativePath(
					m_agSession.getSessionGateway().getIdUrl(), m_requestUrl.getRawPathAndQuery());

				m_authorizedRequest.setURI(proxiedUrl.getUri());
			} 
			else 
			{
				// Translate the request URL to be proxied through the AG session
				m_authorizedRequest.setURI(m_agSession.translateUrl(m_requestUrl).getUri());
			}

			AuthHttpUtils.applyHeadersToRequest(m_authorizedRequest, m_agSession.getProxyAccessHeaders());
		}
	}

	private void updateGatewayInfo() throws AuthManException {
		// This call creates and initializes the AG session if needed
		Utils.block("LoopingAuthManRequestImpl.updateGatewayInfo");
		// This may be null, which means no Access Gateway is used and the request URL is left as
		// it is.
		m_agSession = getGatewayAuth().retrieveOrCreateAgSessionIfNeededToAccessStore();
	}

	private TokenCaches getTokenCaches() {
		return m_requestParams.getTokenCaches();
	}

	private GatewayAuth getGatewayAuth() {
		// A new helper is made on each call; it keeps no state of its own between calls.
		return new GatewayAuth(m_requestParams);
	}

	private StorefrontAuth getStorefrontAuth() {
		return new StorefrontAuth(m_requestParams);
	}
}
