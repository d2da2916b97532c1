package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.ClientCertificateException;
import com.pelvaro.auth.exceptions.NetworkException;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

import authservice.AuthChallenge2;
import citrix.auth.api.RequestExecutor;
import citrix.auth.api.RequestParams;

/**
 * Drives one authenticated HTTP request through repeated prepare and shouldRetryAfterResponse
 * calls. It re-authenticates on challenges, refreshes gateway sessions, and retries once each
 * after network or client-certificate failures.
 */
public class LoopingAuthManRequest implements RequestExecutor
{
  private AuthChallenge2 secondaryScope;
  private int authAttempts;
  private boolean sessionInvalid;
  private final InternalRequestParams sessionContext;
  private TokenData token;
  private int networkRetries;
  private int clientCertRetries;
  /**
   * Holds the reason from the previous StoreFront challenge, used to detect the same challenge
   * arriving twice in a row.
   */
  private String lastChallengeReason = null;

  // The current request that should be executed.
  // It is updated in prepare and potentially more times
  // if a retry is needed.
  // Initially it is null to indicate no request is set.
  private AgSession agSession;
  private HttpRequestBase request;
  private boolean retryNeeded;
  private final HttpRequestBase originalRequest;
  private final Gateway gateway;
  private final AMUrl requestUrl;
  private boolean gatewayClientUsed;
  /**
   * maxAuthLoops is not read anywhere in this class. maxNetworkRetries caps route re-confirmations
   * at one.
   */
  private final int maxAuthLoops = 1;
  private final int maxNetworkRetries = 1;
  private int prepareCount;

  public LoopingAuthManRequest(HttpRequestBase originalRequest, InternalRequestParams sessionContext) throws AuthManException
  {
    gatewayClientUsed = false;
    retryNeeded = true;
    this.sessionContext = sessionContext;
    this.originalRequest = originalRequest;
    
    RequestParams params = sessionContext.getParams();

    // On-gateway requests allow up to 2 prepare passes and other requests up to 6. Each network or
    // certificate retry raises this limit by one.
    if (params.getGatewayInfo() != null)
    {
      // Somebody has specified an on-gateway request
      // which enables us to tell how many times we
      // will loop in this call. In that case it's
      // just up to 2.
      authAttempts = 2;

      gateway = Gateway.create(params.getGatewayInfo());

      // The request URL may be relative; in that case
      // it is turned into a fully qualified URL.
      URI requestUri = originalRequest.getURI();
      
      // The placeholder host serves only to make the URL parseable. For gateway requests,
      // applyAuthHeaders later keeps only the path and query and joins them to the session gateway
      // URL.
      if (requestUri.getHost() == null)
      {
        // If there is no host part it's not an
        // absolute URI, so turn it into a fully
        // qualified URI by inventing a full
        // protocol and server.
        requestUrl = new AMUrl("https://placeholder" + requestUri.toString());
      }
      else
      {
        requestUrl = new AMUrl(requestUri);
        
        AMUrl gatewayUrl = params.getGatewayInfo().getLogonPointUrl();
        
        // A mismatch is only logged and the request continues. The ports are compared as ints, so
        // an explicit default port and an omitted one may differ.
        if (!(requestUrl.getScheme().equals(gatewayUrl.getScheme()) &&
            requestUrl.getHost().equals(gatewayUrl.getHost()) &&
            (requestUrl.getPort() == gatewayUrl.getPort())) 
          )
        {
          AuthUtils.logErrorFormatted("LoopingAuthManRequestImpl: An on-gateway URL request is not for the same server as the specified gateway! Gateway: '%s' and Request URL: '%s'", gatewayUrl.getCanonicalUrlStr(), requestUrl.getCanonicalUrlStr());
        }
      }
    }
    else
    {
      gateway = null;
      authAttempts = 6;
      //Assume here that the request URL is absolute and contains both hostname and protocol.
      requestUrl = new AMUrl(originalRequest.getURI());
    }
  }

  private void checkAuthLoopLimit() throws AuthManException
  {
    // prepareCount is incremented before this check. With authAttempts = 6, the seventh prepare
    // call throws.
    if (prepareCount > authAttempts)
    {
      throw AuthManException.maxAuthLoopAttemptsExceeded();
    }
  }
  
  private void handleChallenge(HttpResponse httpResponse) throws AuthManException
  {
    if (gateway == null)
    {
      // Not an on-gateway request, so look for a StoreFront challenge in the direct response.
      AuthChallenge2 protocol = StorefrontAuth.challengeFrom(httpResponse, requestUrl);
      if (protocol != null)
      {
        secondaryScope = protocol;
        RequestParams reqb = sessionContext.getParams(); 
        String m_qualifiedUrl = reqb.getServerUrl();
        if(m_qualifiedUrl != null)
          secondaryScope.qualifyRealm(m_qualifiedUrl);
        String prevReason = lastChallengeReason;
        lastChallengeReason = secondaryScope.getReason();
        // "notoken" may repeat, since it means no token was sent yet. Any other reason repeated
        // back-to-back means the new token was also rejected, so the loop stops instead of
        // spinning.
        if ((!"notoken".equals(lastChallengeReason)) && (prevReason != null) && lastChallengeReason.equals(prevReason))
        {
          throw AuthManException.protocolError("Got the same challenge reason twice in a row; reason='%s'", lastChallengeReason);
        }
      }
    }
  }

  /**
   * The original request is cloned on every pass, so headers and URI rewrites from an earlier
   * attempt never accumulate.
   */
  private void applyAuthHeaders()
  {
    request = HttpUtils.cloneRequest(originalRequest);
    if (token != null)
    {
      BasicHeader basicHeader = new BasicHeader("Authorization", "CitrixAuth " + token.getValue().getValue());
      request.setHeader(basicHeader);
    }

    if (agSession != null)
    {
      if (gateway != null)
      {
        AMUrl url = HttpUtils.constructUrlFromHostRelativePath(agSession.getSessionGateway().getUrl(), requestUrl.getRawPathAndQuery());
        request.setURI(url.getUri());
      }
      else
      {
      	RequestParams rc2 = sessionContext.getParams(); 
      	AMUrl mappedRequestUrl = requestUrl;
      	// Without a gateway, the URL is translated through the session only when cookies are
      	// accepted. Otherwise the direct URL is kept.
      	if(rc2.isAcceptCookies())
      	  mappedRequestUrl = agSession.translateUrl(requestUrl);
        request.setURI(mappedRequestUrl.getUri());
      }

      // apply any proxy headers from agsession
      HttpUtils.applyHeaderArray(request,  agSession.getProxyAccessHeaders());
    }
  }

  /**
   * This runs on every prepare. Without a challenge it reuses a token likely to match the URL.
   * With a challenge it looks up the token for the challenged scope, performs primary
   * authentication if none is cached, and looks again. The token may still be null after this.
   */
  private void selectToken() throws AuthManException
  {
    token = null;

    // A request made specifically for a gateway does not use secondary tokens.
    if (gateway != null)
    {
    	AuthUtils.logTrace("Request is specifically for gateway so skipping token auth processing.");
      return;
    }

    if (secondaryScope == null)
    {
      // If repeated access to the same resource; eg a web page
      // then it is best to use a previously used token
      TokenData found = getTokenCaches().getLikelySecondaryTokenByServiceUrl(requestUrl);
      if(found != null)
      {
        AuthUtils.logTrace("Selected a likely token based on the URL");
        token = found; 
      }
    }
    else
    {
      ProtScope protScope = new ProtScope(secondaryScope);
      AuthUtils.logDebugFormatted("Checking for cached secondary token with prot scope=%s",protScope);
      token = getTokenCaches().getSecondaryTokenByProtScope(protScope);

      if (token == null)
      {
        // Perform primary authentication
        StorefrontAuth m_challengeHandler = createChallengeHandler();
        m_challengeHandler.acquireSecondaryToken(secondaryScope);

        // Try again
        token = getTokenCaches().getSecondaryTokenByProtScope(protScope);
      }
    }
  }

  private GatewayAuthHelper createSessionRefresher()
  {
    return new GatewayAuthHelper(sessionContext);
  }

  private StorefrontAuth createChallengeHandler()
  {
    return new StorefrontAuth(sessionContext);
  }

  private TokenCaches getTokenCaches()
  {
    return sessionContext.getTokenCaches();
  }

  private void refetchClientCertificate(ClientCertificateException exception) throws AuthManException
  {
    if (!sessionContext.isKeyManagerUsed())
    {
      AuthUtils.logTrace("LoopingAuthManRequestImpl.refetchClientCertificate No client certificate was previously used so throwing ClientCertificateException");
      throw exception;
    }
    // The post-increment allows exactly one refetch per request. The second failure rethrows.
    if (clientCertRetries++ >= 1)
    {
      AuthUtils.logTrace("LoopingAuthManRequestImpl.refetchClientCertificate exceeded client certificate retry limit. Throwing ClientCertificateException");
      throw exception;
    }
    if (!sessionContext.getCacheManager().hasStoredCredentials(sessionContext.getStoreName()))
    {
      AuthUtils.logTrace("LoopingAuthManRequestImpl.refetchClientCertificate could not get certificate for store!");
      throw exception;
    }
  }

  private void updateGatewayInfo()
  {
    AuthUtils.logInfo("LoopingAuthManRequestImpl.updateGatewayInfo");
    // Retrieve the current gateway session for the request, or create one.
    GatewayAuthHelper agsRef = createSessionRefresher();
    agSession = agsRef.retrieveOrCreateAgSession(originalRequest);
  }

  /**
   * Returns normally only when the route was re-confirmed as changed and a route now exists, so
   * the caller can retry. In every other case it throws.
   */
  private void updateNetworkConnectivityOrRethrow(NetworkException exception) throws AuthManException
  {
    Object[] messageParms = new Object[1];
    StoreConfiguration storeConfig = sessionContext.getStoreConfiguration();
    messageParms[0] = storeConfig.getStoreId();

    AuthUtils.logDebugFormatted("updateNetworkConnectivityOrRethrow: Starts. Store is %s", messageParms);

    // Only one route update is allowed per request. networkRetries has already been incremented
    // when it is written into the message.
    if (networkRetries++ >= maxNetworkRetries)
    {

      String info = AuthUtils.formatMessage("updateNetworkConnectivityOrRethrow: Rethrowing network problem because there have already been %d network location updates.", networkRetries);
      AuthUtils.logTrace(info);

      exception.addInfo(info);

      throw exception;
    }

    RouteResolver nlb = sessionContext.getContext().getNetworkState();
    boolean nlUpdated = nlb.confirmRoute(storeConfig, sessionContext.getCanceller());

    if (!nlUpdated)
    {
      AuthUtils.logTrace("updateNetworkConnectivityOrRethrow: The network route has not changed after attempting to update the location so rethrowing.");
      exception.addInfo("updateNetworkConnectivityOrRethrow: The network route has not changed after attempting to update the location so rethrowing.");
      throw exception;
    }
    else
    {
      Route ref = nlb.getRoute(storeConfig);
      if (ref == null)
      {
        AuthUtils.logTrace("updateNetworkConnectivityOrRethrow: There is no connectivity to store so throwing new NetworkException");
        throw AuthManException.noConnectivity(exception, "No connectivity to store " + storeConfig.getStoreId());
      }

      AuthUtils.logDebugFormatted("updateNetworkConnectivityOrRethrow: The route has changed for store %s",storeConfig.getStoreId());
    }
  }

  /**
   * Note that this method auto-discards the cached authentication tokens if the response indicates that they are not valid.
   * 
   * @param response
   *          HTTP response that was returned as a result of the last call to HttpClient.execute, or null if HttpClient.execute threw an
   *          exception
   * @param exception
   *          Exception that as thrown as a result of the last call to HttpClient.execute, or null if HttpClient.execute did not throw an
   *          exception
   * @return True if the Apache HTTP framework needs to call Prepare followed by HttpClient.execute without reporting the HTTP response to the
   *         caller (because the failure returned is only used to trigger re-authentication!).
   * @throws AuthManException
   */
  @Override
  public boolean shouldRetry(HttpResponse response, IOException exception)
  {
    AuthManException returnedException = null;
    boolean res = false;
    try
    {
      // For debug purposes output the status code
      AuthUtils.logDebugFormatted("LoopingAuthManRequestImpl.shouldRetryAfterResponse %s Exception: %s", response == null ? "null" : response.getStatusLine(), exception != null ? exception.getClass().getName() : "null");

      retryNeeded = true;
      // The scope is cleared so that only a challenge in this response can trigger another
      // authentication pass.
      secondaryScope = null;
      sessionContext.throwIfCancelled(); 
      final AuthManException generatedException = HttpUtils.createErrorFromResponse(createRequest(), response, exception, gatewayClientUsed, "IOException during LoopingAuthManRequestImpl.shouldRetryAfterResponse");

      if (generatedException != null)
      {
        if (generatedException instanceof ClientCertificateException)
        {
          refetchClientCertificate((ClientCertificateException) generatedException);
          // indicate that we need a retry;
          authAttempts++;
          // Raising authAttempts keeps this infrastructure retry from counting against the
          // authentication loop limit.
          retryNeeded = true;
          return true;
        }
        else if (generatedException instanceof NetworkException)
        {
          updateNetworkConnectivityOrRethrow((NetworkException) generatedException);
          authAttempts++;
          retryNeeded = true;
          return true;
        }
        else
        {
          // this exception is logged and rethrown below
          throw generatedException;
        }
      }
      else
      {
        if (response == null)
        {
          // To be consistent with how exceptions are passed around.
          throw new IllegalArgumentException("shouldRetryAfterResponse was passed a null httpResponse but no exception!");
        }
      }
      // When the gateway session is invalid, any challenge in the body is ignored, because the
      // response came from the gateway rather than the target.
      sessionInvalid = AgSession.isInvalidSession(agSession, response);

      // apply any http challenges
      if (!sessionInvalid)
      {
        // If the session wasn't invalid then we don't care about any potential challenge response
        // from the gateway; the info we care about is up to the direct response.
        handleChallenge(response);
      }

      // Return value indicates another attempt to do authentication is
      // needed if we get back a claims response or we have a session error
      retryNeeded = sessionInvalid || (secondaryScope != null);
      
      res = retryNeeded; 

      if (retryNeeded)
      {
        HttpUtils.consumeEntity(response);
      }

      if (sessionInvalid)
      {
        AuthUtils.logError("Invalid AG session");
        GatewayAuthHelper agsb = createSessionRefresher();
        agsb.reportInvalidAgSession(agSession);
      }

      if (secondaryScope != null)
      {
        // Let token caches know this is a root of a web domain
        getTokenCaches().addServiceRootHint(secondaryScope);
        // Inform handler of challenge details (so it can exclude the token if necessary.)
        StorefrontAuth sfa = createChallengeHandler();
        sfa.reportChallenge(token, secondaryScope);
      }
      AuthUtils.logDebugFormatted("shouldRetryAfterResponse returns %s (%s)", retryNeeded, retryNeeded ? "more auth needed" : "auth complete");
    }
    catch (AuthManException e)
    {
      e.addInfo("During LoopingAuthManRequestImpl.shouldRetryAfterResponse m_requestUrl='%s'", requestUrl);
      AuthUtils.logDebugFormatted("shouldRetryAfterResponse rethrowing exception: %s", e.toVerboseString());
      // Exception will be rethrown after the finally block
      returnedException = e;
    }
    finally
    {
      // If a caller invoked prepare and used the result in the Http client
      // but more authentication is needed then we are not going to pass
      // that result back to the caller and so we need to consume
      // any input stream.
      if (retryNeeded || (returnedException != null))
      {
        HttpUtils.consumeEntity(response);
      }
      // If auth completed or there was an exception then update the network state
      if((returnedException != null) || (!retryNeeded))
      {
        // This runs when authentication has finished or an exception occurred, and in either case
        // it saves the auth state if it changed.
        StatePersistenceManager tokenStore = sessionContext.getContext().getTokenStore(); 
        tokenStore.saveStateIfRequired(false);
      }
    }

    if (returnedException != null)
    {
      // shouldRetryAfterResponse implements an interface method that does not declare
      // AuthManException, so it is rethrown unchecked.
      throw sneakyThrow(returnedException);
    }
    return res; 
    
  }

  @Override
  public HttpRequestBase createRequest()
  {
    return request;
  }

  @Override
  public HttpContext createContext()
  {
    HttpContext res = sessionContext.createContext(this.request);
    return res;
  }

  @Override
  public HttpClient getHttpClient()
  {
    ProxyAwareHttpClient client = sessionContext.getClient(this.request);
    // This records whether a client-certificate key manager was used, so that error classification
    // on the next response can tell certificate failures apart.
    gatewayClientUsed = (client.getKeyManager() != null);
    return client;
  }

  /**
   * The direct authentication process
   */
  @Override
  public void prepare()
  {
    try
    {
      AuthUtils.logTrace("LoopingAuthManRequestImpl.prepare");
      sessionContext.throwIfCancelled(); 
      prepareCount++;
      boolean done = false;
      // The body is repeated after a certificate refetch or a route change. Each helper throws
      // once its single retry is used up, which ends the loop.
      while (!done)
      {
        try
        {
          if (!retryNeeded)
          {
            // Guards against calling prepare after the previous response completed authentication.
            throw AuthManException.systemError("Called Prepare when the last call to shouldRetryAfterResponse indicated that was not needed");
          }

          // Check whether we've exceeded the maximum loop count.
          checkAuthLoopLimit();

          selectToken();

          updateGatewayInfo();

          applyAuthHeaders();

          done = true;
        }
        catch (ClientCertificateException e)
        {
          AuthUtils.logTrace("LoopingAuthManRequestImpl.prepare caught ClientCertificateException.");
          refetchClientCertificate(e);
        }
        catch (NetworkException e)
        {
          AuthUtils.logTrace("LoopingAuthManRequestImpl.prepare caught NetworkException.");
          updateNetworkConnectivityOrRethrow(e);
        }
        catch (AuthManException e)
        {
          Object[] messageParms = new Object[1];
          e.addInfo("During LoopingAuthManRequestImpl.prepare m_requestUrl='%s'", requestUrl);
          messageParms[0] = e.toVerboseString(); 
          AuthUtils.logDebugFormatted("prepare rethrowing exception: %s", messageParms);
          throw e;
        }
      }
    }
    catch (AuthManException e)
    {
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception from a method that does not declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
