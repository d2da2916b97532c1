/*
 * Implements the auth manager by building the shared cancellation source, cancellation tracker,
 * logon mutex, token caches, HTTP client cache and state persistence manager, which other
 * components reach back through the inherited accessors. Token-cache state changes are fanned out
 * to two listener sets, one run on an executor and one on an Android handler, each from a snapshot
 * copy. Logon, gateway detection and request execution wrap caller parameters in
 * InternalRequestParams built around this object. logoffInternal tears session state down in a
 * fixed order and then either wipes or saves persisted tokens.
 */
package com.pelvaro.auth.impl;

import android.content.Context;
import android.os.Handler;

import citrix.auth.api.AuthPreferences;
import citrix.auth.api.AuthService;
import citrix.auth.api.CancellationTokenSource;
import citrix.auth.api.CertificateValidator;
import citrix.auth.api.RequestParams;
import citrix.auth.api.ResponseSource;
import citrix.auth.api.TextIds;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthEnvironment;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.PriorityLevel;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.FormatException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * <p>
 * The primary AuthMan object, which provides services for authentication.
 * </p>
 */
public class AuthManImpl extends AuthManComponents implements AuthMan {

  /* Auth state listeners notified on the executor and on the handler respectively. */
  private Set<AuthMan.Listener> executorListeners = new HashSet<AuthMan.Listener>();
  private Set<AuthMan.Listener> handlerListeners = new HashSet<AuthMan.Listener>();

  private volatile long cacheLifetime = 24 * 60 * 60; /* By default we cache for a day */
  private List requirementHeaders = null;
  private final Context context;
  private final AuthService config;
  private final RouteResolver networkState;
  private final CancellationTokenSource settings;
  private final CancellationTracker requestValidator;
  private final LogonMutex priorityManager;
  private final TokenCaches tokenCaches;
  private final AuthPreferences preferences;
  private ExecutorService executor;
  private Handler handler;
  private HttpClientCache sessionCache;
  private StatePersistenceManager tokenStore;
  private static String versionString;

  /**
   * The AuthMan implementation object used to manage the operations provided by the AuthMan.
   *
   * @param context      AndroidContext.
   * @param preferences  preferences used to build the requirement headers.
   * @param config       the auth service configuration.
   * @param networkState the network state resolver.
   */
  public AuthManImpl(Context context, AuthPreferences preferences, AuthService config, RouteResolver networkState) {
    // initVersionString runs first so that the debug line below already carries the version tag.
    initVersionString(context);
    AuthUtils.logDebugFormatted("AuthManImpl ctor. %s", getVersionString());
    this.context = context;
    this.config = config;
    this.networkState = networkState;
    this.settings = new CancellationTokenSource();
    this.requestValidator = new CancellationTracker();
    this.priorityManager = new LogonMutex();
    // The anonymous subclass routes each state change the caches report to
    // notifyAuthStateListeners.
    this.tokenCaches = new TokenCaches(priorityManager) {
      @Override
      public void onStateChanged(EnumSet changes) {
        notifyAuthStateListeners(changes);
      }
    };
    // Both objects receive this manager while the constructor is still running; preferences and
    // requirementHeaders are assigned only after these two lines.
    this.sessionCache = new HttpClientCache(this);
    this.tokenStore = new StatePersistenceManagerImpl(this);
    this.preferences = preferences;
    // Headers are built once here and stored, so getRequirementHeaders returns this same list for
    // the manager's lifetime.
    this.requirementHeaders = createRequirementHeaders(preferences);
  }

  /**
   * Listeners are called in list order, and any Throwable one throws is logged and swallowed, so a
   * failing listener does not stop the rest from being notified.
   */
  private void invokeAuthStateCallbacks(List listeners, EnumSet changes) {
    for (Object listener : listeners) {
      Listener authListener = (Listener) listener;
      try {
        authListener.onAuthStateChange(changes);
      } catch (Throwable e) {
        AuthUtils.logInfoFormatted("An exception occurred during the onAuthStateChange callbacks (%s)", e);
      }
    }
  }

  /**
   * The whole snapshot runs as one task, so its listeners are notified one after another on
   * whichever executor thread takes that task.
   */
  private void dispatchOnExecutor(final List listeners, final EnumSet changes) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        invokeAuthStateCallbacks(listeners, changes);
      }
    });
  }

  /**
   * The snapshot is posted as a single Runnable, so all handler listeners run together on the
   * handler's thread.
   */
  private void dispatchOnHandler(final List listeners, final EnumSet changes) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        invokeAuthStateCallbacks(listeners, changes);
      }
    });
  }

  private InternalRequestParams createAuthContext(RequestParams requestParams)
    throws SystemException {

    return new InternalRequestParams(this, requestParams, context);
  }

  private CachePurger createCacheFacade() {
    return new CachePurger(this);
  }

  /**
   * Synchronized to pair with resetSessionCache, so a caller sees either the old or the
   * replacement cache reference.
   */
  private synchronized HttpClientCache getSessionCacheSync() {
    return this.sessionCache;
  }

  /**
   * Each header value is the array sorted, then joined in lower case, so the same types give the
   * same value whatever order the preferences return them in. Arrays.sort reorders the returned
   * array in place and is case-sensitive, so {"b","A"} sorts to A, b before lowering. Null
   * preferences or null arrays just yield fewer headers, and an empty list when both arrays are
   * absent.
   */
  private static List createRequirementHeaders(AuthPreferences preferences) {
    List<Header> result = new ArrayList<Header>();

    if (preferences != null) {
      try {
        String[] credentialTypes = preferences.getCredentialTypes();

        if (credentialTypes != null) {
          Arrays.sort(credentialTypes);
          String value = AuthUtils.joinLowerCaseArray(credentialTypes);
          Header header = new BasicHeader("X-Citrix-AM-CredentialTypes", value);

          result.add(header);
          AuthUtils.logDebugFormatted("getRequirementHeadersFromConfiguration: Credentials header is: %s", header);
        }

        String[] labelTypes = preferences.getLabelTypes();

        if (labelTypes != null) {
          Arrays.sort(labelTypes);
          String value = AuthUtils.joinLowerCaseArray(labelTypes);
          Header header = new BasicHeader("X-Citrix-AM-LabelTypes", value);

          result.add(header);
          AuthUtils.logDebugFormatted("getRequirementHeadersFromConfiguration: Labels header is: %s", header);
        }
      } catch (final Throwable e) {
        AuthUtils.logInfoFormatted("An exception occurred while trying to create the credential and label headers from the configuration (%s)", e);
        // The rethrow makes a preferences failure escape the constructor, so no manager is
        // created.
        throw e;
      }

    }
    return result;
  }

  protected static String getVersionString() {
    return versionString;
  }

  /**
   * The request validator is cancelled before anything is cleared and reset only as the last step,
   * so the whole teardown runs between those two calls. Any Throwable is logged with its class and
   * message and rethrown, leaving the later steps undone.
   */
  private void logoffInternal(boolean removeTokens) {
    AuthUtils.logDebugFormatted("AuthManImpl.logoff starts. %s", getVersionString());

    try {
      AuthUtils.logTrace("AuthManImpl.logoff notifying requestValidator that logoff is starting");
      getRequestValidator().cancel();

      AuthUtils.logTrace("AuthManImpl.logoff purging caches.");
      createCacheFacade().purgeAll();

      AuthUtils.logTrace("AuthManImpl.logoff deleting VPN config files.");
      VpnConfigManager.deleteVpnConfigFiles(this.getContext());

      AuthUtils.logTrace("AuthManImpl.logoff resetting HttpObjectCache.");
      // The HttpClientCache is replaced before getSessionCache() runs, so the cookie store cleared
      // next belongs to the new cache, not the discarded one.
      resetSessionCache();

      AuthUtils.logTrace("AuthManImpl.logoff clearing cookie store.");
      getSessionCache().clear();

      AuthUtils.logTrace("AuthManImpl.logoff clearing cached network connectivity data.");
      networkState.reset();

      AuthUtils.logTrace("AuthManImpl.logoff asking app to clear the WebView session cookies.");
      config.reset();

      AuthUtils.logTrace("AuthManImpl.logoff saving persistent state.");
      // removeTokens is true when reached from setNetworkAvailable(true) and false from refresh();
      // the false path forces a save of the current state instead of discarding it.
      if (removeTokens) {
        tokenStore.wipeState();
      } else {
        /* Save the current state back to the persistence platform */
        tokenStore.saveStateIfRequired(true);
      }

      AuthUtils.logTrace("AuthManImpl.logoff setting priority level to Normal.");
      priorityManager.setPriorityLevel(PriorityLevel.Normal);

      AuthUtils.logTrace("AuthManImpl.logoff notifying requestValidator that logoff is complete.");
      getRequestValidator().reset();
    } catch (final Throwable t) {
      AuthUtils.logDebugFormatted("AuthManImpl.logoff caught: %s %s",
        t.getClass().getCanonicalName(), t.getMessage());
      throw t;
    } finally {
      // Runs on both success and failure, so every logoff attempt logs its end.
      AuthUtils.logTrace("AuthManImpl.logoff finishes");
    }
  }

  /**
   * Both sets are copied while holding the executorListeners lock and dispatched after releasing
   * it, so registrations made later do not alter a notification already under way. An empty
   * snapshot skips its dispatch entirely.
   */
  private void notifyAuthStateListeners(EnumSet changes) {
    final List executorListenersCopy;
    final List handlerListenersCopy;

    synchronized (executorListeners) {
      executorListenersCopy = new ArrayList<Listener>(executorListeners);
      handlerListenersCopy = new ArrayList<Listener>(handlerListeners);
    }

    if (executorListenersCopy.size() > 0) {
      dispatchOnExecutor(executorListenersCopy, changes);
    }

    if (handlerListenersCopy.size() > 0) {
      dispatchOnHandler(handlerListenersCopy, changes);
    }
  }

  /**
   * A fresh HttpClientCache takes the place of the old one; the old object is no longer referenced
   * from this manager.
   */
  private synchronized void resetSessionCache() {
    this.sessionCache = new HttpClientCache(this);
  }

  /**
   * The tag is static and computed only while it is still null, so the first constructed instance
   * fixes it for the process and later contexts are not consulted. If only the build lookup fails,
   * the version read first is kept and the build part stays UNKNOWN.
   */
  private void initVersionString(Context context) {
    if (null == AuthManImpl.versionString) {
      String version = "UNKNOWN";
      String buildTime = "UNKNOWN";

      try {
        version = context.getResources().getString(TextIds.amVersion);
        buildTime = context.getResources().getString(TextIds.amBuild);
      } catch (Exception e) {
        AuthUtils.logDebugFormatted("Failed to get AM version strings: %s", e);
      }
      AuthManImpl.versionString = String.format(" [AM Version %s (%s)]", version, buildTime);
    }
  }

  /////////////////////
  // Public methods
  /////////////////////

  /**
   * Android Context that was used to create the session.
   *
   * @return android context.
   */
  public Context getContext() {
    return this.context;
  }

  /**
   * With no preferred gateway for the store it returns an empty AgAuthDataImpl. Otherwise it takes
   * the cached AgSession, and only when none exists and caching is enabled does it go through
   * SessionCreator, which may log on to the gateway. With a session the result pairs it with the
   * first primary token; without one it carries only the gateway info.
   */
  public LogonSessionInfo getGatewayAuthData(RequestParams requestParams)
    throws SystemException {
    AuthUtils.logTrace("getGatewayAuthDataForStore");

    String storeId = requestParams.getServiceId();
    GatewayInfo gatewayInfo = getConfig().getStoreConfiguration(storeId).getPreferredGateway();

    if (gatewayInfo == null) {
      return new AgAuthDataImpl();
    }

    /* Now we have the gatewayInfo; try and get a session object from the cache */
    AgSession session = getTokenCaches().getAgSessionByStoreId(storeId);

    if (null == session && requestParams.isCacheEnabled()) {
      InternalRequestParams reqParamsInternal = new InternalRequestParams(
        this, requestParams, this.context);

      /* Retrieve a cached session or log on to the gateway */
      SessionCreator sesionCreator = new SessionCreator(reqParamsInternal);
      Gateway gateway = Gateway.create(gatewayInfo);
      session = sesionCreator.retrieveCachedSessionOrLogOnToGateway(gateway);
    }

    List<TokenData> primaryTokens = this.getTokenCaches().getPrimaryTokensByStoreId(storeId);
    String primaryToken = null;

    // Only index 0 is used; any further primary tokens for the store are ignored.
    if (null != primaryTokens && primaryTokens.size() > 0) {
      TokenData td = primaryTokens.get(0);
      primaryToken = td.getValue().getValue();
    }

    return (null != session
      ? new AgAuthDataImpl(session, primaryToken)
      : new AgAuthDataImpl(gatewayInfo));
  }

  @Override
  public TokenData getTokenData(String storeId) {
    AuthUtils.logTrace("getAthenaPrimaryTokenForMigration");
    TokenData ret = null;
    List<TokenData> primaryTokens = this.getTokenCaches().getPrimaryTokensByStoreId(storeId);

    if (!primaryTokens.isEmpty()) {
      ret = primaryTokens.get(0);
    }
    return ret;
  }

  @Override
  public void clearTokens() {
    AuthUtils.logTrace("forceSaveTokenCacheToStorage");
    // The same call logoffInternal makes when it keeps tokens rather than wiping them.
    this.getTokenStore().saveStateIfRequired(true);
  }

  @Override
  public void storeTokenData(TokenData tokenData) {
    AuthUtils.logTrace("setForeignPrimaryToken");
    // If TokenCaches reports a change while importing, listeners hear of it through the
    // onStateChanged override set up in the constructor.
    tokenCaches.importForeignPrimaryToken(tokenData);
  }

  @Override
  public String encryptCredentials(String storeId, String validateUrl) throws FormatException {
    // Returns a secondary token value in three steps: the cache's likeliest match for the full
    // validate URL, then the first of the store's secondary tokens whose scope host equals the URL
    // host ignoring case, and otherwise null.
    AuthUtils.logTrace("getSecondaryToken");
    TokenData tokenData = this.getTokenCaches().getLikelySecondaryTokenByServiceUrl(new AMUrl(validateUrl));

    if (null != tokenData) {
      return tokenData.getValue().getValue();
    }

    List<TokenData> secondaryTokens = this.getTokenCaches().getSecondaryTokensByStoreId(storeId);

    if (null != secondaryTokens) {
      for (TokenData eachSecondaryToken : secondaryTokens) {
        // Only scheme and hostname of the protection scope are kept, joined by "://", so path and
        // query of the scope play no part in the match.
        String realm = eachSecondaryToken.getProtScope().getScheme() + "://" + eachSecondaryToken.getProtScope().getHostname();

        AMUrl secondTokenUrl = new AMUrl(realm);
        AMUrl validateAmUrl = new AMUrl(validateUrl);

        /* Compare the hosts only. */
        if (secondTokenUrl.getHost().equalsIgnoreCase(validateAmUrl.getHost())) {
          return eachSecondaryToken.getValue().getValue();
        }
      }
    }

    return null;
  }

  @Override
  public LogonSessionInfo requestLogon(String storeId, Boolean enableSessionReliability, Boolean allowDeviceCertificateAuth)
    throws SystemException {
    // enableSessionReliability becomes the cache-enabled flag and allowDeviceCertificateAuth the
    // show-UI flag before getGatewayAuthData runs.
    RequestParams requestParams = new RequestParams();
    requestParams.setServiceId(storeId);
    requestParams.setCacheEnabled(enableSessionReliability);
    requestParams.setShowUi(allowDeviceCertificateAuth);
    return getGatewayAuthData(requestParams);
  }

  @Override
  public LogonStatus getLogonStatus(String storeId) {
    AuthUtils.logDebugFormatted("verifyLogonStatusForStore %s", getVersionString());
    // This object is passed in two roles; getStoreLogonStatus below takes the cached-status path
    // instead.
    return LogonStatusChecker.verifyLogonStatus(this, this, storeId);
  }

  @Override
  public LogonStatus getStoreLogonStatus(String storeId) {
    AuthUtils.logDebugFormatted("getCachedLogonStatusForStore %s", getVersionString());
    return LogonStatusChecker.getCachedLogonStatus(this, storeId);
  }

  @Override
  public String getStoreName(String storeId) {
    // Splits the first primary token's protection-scope key on dots and returns the third field,
    // but only with at least four fields: a.b.c.d yields c, while a.b.c yields null. No primary
    // tokens, or a null or empty key, also give null.
    AuthUtils.logTrace("getAthenaAuthDomain");
    List<TokenData> primaryTokens = this.getTokenCaches().getPrimaryTokensByStoreId(storeId);

    if (!primaryTokens.isEmpty()) {
      TokenData primaryTokenData = primaryTokens.get(0);
      String serviceRealm = primaryTokenData.getProtScopeKey();
      String employeeName = null;
      if (null != serviceRealm && !serviceRealm.isEmpty()) {
        String[] realmSplits = serviceRealm.split("\\."); /* The third dot-separated field of the service realm */
        if (null != realmSplits && realmSplits.length > 3) {
          employeeName = realmSplits[2];
        } else {
          AuthUtils.logTrace("getAthenaAuthDomain : Service Realm does not have sufficient fields for storeid:" + storeId);
        }
      } else {
        AuthUtils.logTrace("getAthenaAuthDomain : Service Realm not present for storeid:" + storeId);
      }
      return employeeName;
    }
    return null;
  }

  @Override
  public void setNetworkAvailable(boolean networkAvailable) {
    // true leads to a full logoff that wipes persisted tokens; false only restores persisted state
    // if the token store has not been initialised yet.
    if (networkAvailable) {
      logoffInternal(true);
    } else {
      getTokenStore().restoreStateIfUninitialized();
    }
  }

  @Override
  @SneakyThrows
  public ResponseSource executeRequest(HttpRequestBase request, RequestParams reqParams) {
    // Only the request wrapper is built here; @SneakyThrows lets a checked exception from
    // createAuthContext escape without a throws clause.
    AuthUtils.logDebugFormatted("createRequest url='%s' %s", request.getURI(), getVersionString());
    return new AuthManRequestImpl(request, createAuthContext(reqParams));
  }

  @Override
  public void refresh() {
    // Same teardown as a logoff, but persisted tokens are saved rather than wiped.
    logoffInternal(false);
  }

  @Override
  public GatewayInfo findGateway(String resourceUrl, RequestParams requestParams) throws AuthManException {
    // An AuthManException from building the context or probing gets the resource URL added to it
    // and is rethrown; other exceptions pass through unchanged.
    AuthUtils.logDebugFormatted("detectGateway  %s", getVersionString());
    GatewayProbe gatewayProbe = null;

    try {
      gatewayProbe = new GatewayProbe(createAuthContext(requestParams), resourceUrl);
      return gatewayProbe.probe();
    } catch (AuthManException e) {
      e.addInfo("During AuthManImpl.detectGateway url='%s'", resourceUrl);
      AuthUtils.logDebugFormatted("detectGateway rethrowing exception '%s'", e);
      throw e;
    }
  }

  @Override
  public CitrixAGBasicPreference getPreference() {
    return this.preferences.getBasicPreference();
  }

  @Override
  public AuthService getConfig() {
    return config;
  }

  @Override
  public RouteResolver getNetworkState() {
    return networkState;
  }

  @Override
  public FancyCookieStore getSessionCache() {
    // Reads the field at call time, so after resetSessionCache callers get the new cache's cookie
    // store.
    FancyCookieStore store = sessionCache.getTokenCache();
    return store;
  }

  @Override
  public ProxyAwareHttpClient createHttpClient(
    AMUrl target,
    CertificateValidator certValidator,
    KeyManager clientKeyManager,
    boolean enableSniExtension) {

    ProxyAwareHttpClient httpClient;

    // The shared cached client is used only when SNI is requested and the environment supports it;
    // otherwise each call builds a fresh client whose trust manager is bound to the target host
    // and port.
    if (enableSniExtension && AuthEnvironment.isSupported()) {
      httpClient = getSessionCacheSync().getClient(target, certValidator, clientKeyManager);
    } else {
      /*
       * Otherwise a new client is created for this request.
       */
      X509TrustManager trustManager = TrustManagerCreator.createTrustManager(
        certValidator, target.getHost(), target.getPort());

      HttpClient client = config.createHttpClient(
        trustManager,
        clientKeyManager,
        0,
        0,
        true,
        false,
        true,
        null,
        null
      );
      httpClient = new ProxyAwareHttpClient(client, clientKeyManager);
    }

    return httpClient;
  }

  @Override
  public HttpContext createHttpContext(
    AMUrl target,
    CertificateValidator certValidator,
    KeyManager clientKeyMan) {

    // Contexts always come from the current session cache, whichever path createHttpClient took.
    return sessionCache.createHttpContext(target, certValidator, clientKeyMan);
  }

  @Override
  public CancellationTokenSource getSettings() {
    return settings;
  }

  @Override
  public StatePersistenceManager getTokenStore() {
    return tokenStore;
  }

  @Override
  public long getCacheLifetime() {
    return cacheLifetime;
  }

  @Override
  public CancellationTracker getRequestValidator() {
    return requestValidator;
  }

  @Override
  public List getRequirementHeaders() {
    return requirementHeaders;
  }

  @Override
  public TokenCaches getTokenCaches() {
    return tokenCaches;
  }

  @Override
  public AuthHandler getStore(String storeId) {
    // A new VpnConfigManager is created on each call; nothing is kept per store.
    return new VpnConfigManager(context, config, storeId);
  }
}
