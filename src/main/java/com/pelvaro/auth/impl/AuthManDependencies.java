package com.pelvaro.auth.impl;

import android.content.Context;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.OperationCancellerFactory;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.BadArgumentException;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.protocol.HttpContext;

/**
 * Abstract provider of the services the auth engine needs from its host. Subclasses supply each
 * component.
 */
abstract public class AuthManDependencies {

    /**
     *  Get the AM Client library's dependencies for an AuthRequirementsFulfiller
     *
     * @return AuthRequirementsFulfiller - the operations performed by an AuthRequirementsFulfiller
     *
     * @throws AuthManException - an AuthManException will be allowed to escape.
     */
    //! flags: INTERNAL
    public AuthRequirementsFulfiller getAuthRequirementsFulfiller(AuthRequirementsFulfillerParams fulfillerParams) throws AuthManException {

        // The fulfiller the client supplies is wrapped twice. Validation is applied first and
        // tracing is outermost, so tracing sees every call, including ones the validator rejects.
        AuthManDependencies am = this;

        // this will call the AuthManClient's version of the method
        AMClientDependencies amClientDepends = am.getClientDependencies();
        AuthRequirementsFulfiller fulfiller = amClientDepends.getAuthRequirementsFulfiller(fulfillerParams);

        // decorate the AMClientDependencies' version of the fulfiller
        fulfiller = new ValidatingAuthRequirementsFulfiller(fulfiller);
        // Reordering these wrappers changes what gets traced.
        fulfiller = new TracingAuthRequirementsFulfiller(fulfiller);

        return fulfiller;
    }

    //! flags: INTERNAL
    abstract public TokenCaches getTokenCaches();

    //! flags: INTERNAL
    abstract public CancellationTracker getRequestValidator();

    //! flags: INTERNAL
    abstract public X509TrustManager getTrustManager(AMUrl amUrl, ServerCertValidator serverCertValidator);

    //! flags: INTERNAL
    abstract public FancyCookieStore getCookieStore();

    //! flags: INTERNAL
    abstract public HttpContext getHttpContext(AMUrl amUrl, ServerCertValidator serverCertValidator, KeyManager km);

    //! flags: INTERNAL
    abstract public ProxyAwareHttpClient getHttpClient(AMUrl amUrl, ServerCertValidator scv, KeyManager km, boolean authenticateSilently) throws AuthManException;

    //! flags: INTERNAL
    abstract public ConnectivitySupport getConnectivitySupport();

    //! flags: INTERNAL
    abstract public VpnSupport getVpnSupport(String psUrl);

    //! flags: INTERNAL
    abstract public AMClientDependencies getClientDependencies();

    //! flags: INTERNAL
    abstract public List<Header> getRequirementCapabilityHeaders();

    //! flags: INTERNAL
    abstract public OperationCancellerFactory getOperationCancellerFactory();

    //! flags: INTERNAL
    abstract public StatePersistenceManager getPersistenceManager();

    //! flags: INTERNAL
    abstract public Context getApplicationContext();

    //! flags: INTERNAL
    abstract public CitrixAGBasicPreference getCitrixAGBasicPreference();

    /**
     * Set the lifespan of a RequestToken in milliseconds.
     *
     * @param lifespanInMilliSeconds The life of a request token, in milliseconds.
     * @throws BadArgumentException If the lifespan is not acceptable.
     */
    abstract public void setRequestTokenLifespan(long lifespanInMilliSeconds) throws BadArgumentException;

    //! flags: INTERNAL
    abstract public long getRequestTokenLifespan();
}
