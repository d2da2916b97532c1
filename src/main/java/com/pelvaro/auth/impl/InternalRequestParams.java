package com.pelvaro.auth.impl;

import android.content.Context;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.PriorityLevel;
import com.pelvaro.auth.Route;
import com.pelvaro.auth.StoreConfiguration;
import citrix.auth.api.AuthManCallback;
import citrix.auth.api.AuthService;
import citrix.auth.api.CallbackConfig;
import citrix.auth.api.CancellationToken;
import citrix.auth.api.CertificateValidator;
import citrix.auth.api.ClientCertRequest2;
import citrix.auth.api.RequestParams;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManager;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;

/**
 * A request parameters object that is used internally, the internal request params object contains
 * everything that is required for a request therefore route is included
 */
public class InternalRequestParams implements HttpRequestHandler2 {
    private final AuthManComponents context;
    private final RequestParams params;
    private final CancellationToken canceller;
    private final CertificateValidator serverCertValidator;
    private final StoreConfiguration storeConfiguration;
    private final Map tokenMap;
    private Context androidContext;

    private boolean keyManagerUsed = false;

    /**
     * The given request params are copied; this object also tracks whether a client cert has been
     * used.
     */
    public InternalRequestParams(AuthManComponents context,
                                 RequestParams parms, Context androidContext) throws SystemException {
        // get a cancellation token that has the correct linking information, it will be unique to this
        // request, hence the wrapping of it inside the request params
        CancellationToken token = context.getSettings().createToken(parms.getCancellationToken());
        // The cancellation token is linked through the settings and then wrapped by the request
        // validator, in that order.
        canceller = context.getRequestValidator().wrapSignal(token);
        this.context = context;
        // Works on a copy, so later changes to the caller's RequestParams do not reach this
        // request.
        params = parms.copy();
        // The validator, store configuration and header map all depend on params, so they are read
        // only after params is assigned.
        serverCertValidator = context.getConfig().getCertificateCallback(getStoreName());

        storeConfiguration = context.getConfig().getStoreConfiguration(getStoreName());

        // headers cached for this store, or an empty map
        Map m = getCacheManager().getHeaders(getStoreName());
        // With no cached headers for the store, a new empty TreeMap is used.
        tokenMap = m == null ? new TreeMap() : m;

        this.androidContext = androidContext;
        logParams();
    }

    /**
     * Internal resolution of the route if the user did not pass one in (typically the case) Note that
     * this will fail if there is no route available
     *
     * @return The Route (which should never be null)
     */
    @SneakyThrows
    private Route resolveRoute() {
        RouteResolver routeResolver = getConnectivitySupport();
        StoreConfiguration storeConfiguration = getStoreConfiguration();
        Route route = routeResolver.getRoute(storeConfiguration);

        // On a miss the route is confirmed through the canceller-aware call and then looked up
        // once more; a second miss throws noConnectivity.
        if (route == null) {
            routeResolver.confirmRoute(storeConfiguration, canceller);
            route = routeResolver.getRoute(storeConfiguration);
        }

        if (route == null) {
            throw AuthManException.noConnectivity("Could not get a route from ConnectivitySupport");
        }
        return route;
    }

    /**
     * @return the cached ProxyAwareHttpClient for the request's URL
     */
    @SneakyThrows
    @Override
    public ProxyAwareHttpClient getClient(HttpRequestBase request) {
        // The key manager lookup inside getCachedClient can set keyManagerUsed as a side effect.
        return getCachedClient(new AMUrl(request.getURI()));
    }

    /**
     * @return an HttpContext for the request's URL
     */
    @SneakyThrows
    @Override
    public HttpContext createContext(HttpRequestBase request) {
        CertificateValidator certValidator = getServerCertValidator();
        AMUrl url = new AMUrl(request.getURI());
        // Resolves the key manager for the request URL, which also updates keyManagerUsed.
        KeyManager keyManager = getKeyManager(new AMUrl(request.getURI()));
        return context.createHttpContext(url, certValidator, keyManager);
    }

    /**
     * Detects if this should be an on gateway request
     *
     * @return true if this is an on-gateway request, false otherwise
     */
    public boolean isGatewayRequest() {
        return params.isCacheEnabled();
    }

    /**
     * i am needing to access the authentication parameters from within the lower level layers of the
     * library
     *
     * @return the authentication parameters object
     */
    public AuthManCallback createAuthParams() throws AuthManException {
        CallbackConfig callbackConfig = new CallbackConfig(params.getServiceId(), params.isShowUi(),
                params.getState(), canceller);

        return context.createCallback(callbackConfig);
    }

    public RequestParams getParams() {
        return params;
    }

    public AuthService getCacheManager() {
        return context.getConfig();
    }

    public RouteResolver getConnectivitySupport() {
        return context.getNetworkState();
    }

    public Context getAndroidContext() {
        return androidContext;
    }

    public FancyCookieStore getTokenCache() {
        return context.getSessionCache();
    }

    public AuthManComponents getContext() {
        return context;
    }

    public Map getTokenMap() {
        return tokenMap;
    }

    public ProxyAwareHttpClient getUncachedClient(AMUrl url) {
        CertificateValidator serverCertValidator = getServerCertValidator();
        KeyManager keyManager = getKeyManager(url);
        // The final false asks for a client that is not cached, unlike getCachedClient.
        return context.createHttpClient(url, serverCertValidator, keyManager, false);
    }

    /**
     * this represents an HTTP client used for on gateway calls that need to re follow forms hence can
     * deviate momentarily off gateway this should not be used for normal gateway calls only those HTTP
     * calls on a on gateway HTTP call that follows 302 to forms based pages
     *
     * @return A cached HTTP client
     */
    public ProxyAwareHttpClient getCachedClient(AMUrl url) {
        CertificateValidator serverCertValidator = getServerCertValidator();
        KeyManager keyManager = getKeyManager(url);
        return context.createHttpClient(url, serverCertValidator, keyManager, true);
    }

    /**
     * Gets a keyManager if there's a client certificate available for the given URL and store,
     * otherwise null. Note this may return 'null' when no client certificate was found/required even
     * when the server is 'mutualSSL', as if the client does not have the correct client certificate
     * then the server's handshake should fail.
     */
    public KeyManager getKeyManager(AMUrl url) {
        return createKeyManager(url, false);
    }

    /**
     * @param url The URL for this keystore
     * @param forceUseCachedCert whether the cached client certificate is to be used
     * @return the KeyManager
     */
    public KeyManager createKeyManager(AMUrl url, boolean forceUseCachedCert) {
        ClientCertRequest2 request = new ClientCertRequest2(getStoreName(), forceUseCachedCert,
                url.getUrl(), getParams().getState(), canceller);
        KeyManager keyManager = context.getConfig().createKeyManager(request);
        // Sticky flag: once any lookup returns a key manager it stays true for the life of this
        // object.
        keyManagerUsed = keyManagerUsed || keyManager != null;

        return keyManager;
    }

    public CancellationToken getCanceller() {
        return canceller;
    }

    /**
     * @return the route set in the request params; otherwise the route for the request's gateway, or
     * else the route resolved from the connectivity support
     */
    public Route getRoute() {
        // Precedence: explicit route, then the route for the request's gateway, then connectivity
        // resolution, which may throw.
        Route returnRoute = params.getRoute();

        if (returnRoute == null) {
            GatewayInfo gatewayInfo = params.getGatewayInfo();
            if (gatewayInfo != null) {
                returnRoute = Route.fromGatewayInfo(gatewayInfo);
            } else {
                returnRoute = resolveRoute();
            }
        }

        // Logged at error level even though the route was found.
        AuthUtils.logErrorFormatted("InternalRequestParams.getRoute for Store '%s' returns %s", getStoreName(),
                returnRoute);
        return returnRoute;
    }

    public CertificateValidator getServerCertValidator() {
        return serverCertValidator;
    }

    public StoreConfiguration getStoreConfiguration() {
        return storeConfiguration;
    }

    /**
     * @return the store/logon point info if on gateway then this will be the store name for that
     * gateway
     */
    public String getStoreName() {
        return params.getServiceId();
    }

    public TokenCaches getTokenCaches() {
        return context.getTokenCaches();
    }

    public AuthHandler getStoreInfo() {
        return context.getStore(getStoreName());
    }

    /**
     * Using the KeyStore means that we must NOT cache the HttpClient across requests. We have the
     * scenario where there could be multiple store handlers on the same hostname each with their own
     * KeyManager.
     */
    public boolean isKeyManagerUsed() {
        return keyManagerUsed;
    }

    @SneakyThrows
    public void throwIfCancelled() {
        if (canceller.isCancelled()) {
            throw AuthManException.operationAborted("The AuthManRequestParams OperationCanceller has "
                    + "indicated the operation is to be cancelled.");
        }
    }

    /**
     * log the params down but do it in a way that cannot error...
     */
    public void logParams() {
        // Any exception is swallowed so that logging can never make construction fail.
        try {
            StoreConfiguration config = this.getStoreConfiguration();
            GatewayInfo gatewayInfo = this.getParams().getGatewayInfo();
            String gateway = gatewayInfo != null ? gatewayInfo.toString() : null;
            Route baseRoute = this.getParams().getRoute();
            String route = baseRoute != null ? baseRoute.toString() : null;
            PriorityLevel priority = this.getParams().getPriority();
            AuthUtils.logDebugFormatted("InternalRequestParams: BasicParams (%s) On-Gateway Request(%s) Forced Route(%s) Priority(%s)",
                    config, gateway, route, priority);
        } catch (Exception e) {
            // nothing logged, this is just for logging
        }
    }
}
