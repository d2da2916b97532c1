/*
 * Wraps another AuthService and forwards every call to it, adding null checks and timing around
 * the delegate. Most methods create a DurationLogger before doing anything and call logDuration in
 * a finally block, so a duration is logged whether the call returns or throws. A null store id, a
 * null request field or parameter object, or a null result that callers depend on becomes an
 * AuthManException system error instead of passing through. Methods whose signatures declare no
 * checked exception use @SneakyThrows so these errors can still be thrown.
 */
package com.pelvaro.auth.impl;

import citrix.auth.api.AuthManCallback;
import citrix.auth.api.AuthService;
import citrix.auth.api.CallbackConfig;
import citrix.auth.api.CertificateValidator;
import citrix.auth.api.ClientCertRequest2;
import citrix.auth.api.SecureStorage2;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

public class ValidatingClientDependencies implements AuthService {
    /**
     * Set only by the constructor; every interface method forwards to this service and reads no
     * other state.
     */
    private AuthService delegate;
    
    public ValidatingClientDependencies(AuthService authService)
    {
        this.delegate = authService;
    }
    
    @Override
    public StoreConfiguration getStoreConfiguration(String storeId) throws SystemException
    {
    	// The timer starts before the argument check, so a call rejected for a null store id still
    	// logs a duration through the finally block.
    	DurationLogger log = new DurationLogger("AMClientDependenciesValidator::getStore");
    	try {
	        if (storeId == null) {
	            throw AuthManException.systemError("AMClientDependenciesValidator.getStore was passed a null store id!");
	        }
	        
	        // The delegate is reached only with a non-null store id, and its result is checked
	        // before it is logged or returned.
	        StoreConfiguration storeInfo = delegate.getStoreConfiguration(storeId);
	        if (storeInfo == null) {
	            throw AuthManException.systemError("AMClientDependenciesValidator.getStore returned null!");
	        }
	
	        // storeInfo is known to be non-null here, so calling toString for the debug line
	        // cannot fail on null.
	        AuthUtils.logDebugFormatted("getStore(%s) returns store info: %s", storeId, storeInfo.toString());
	        return storeInfo;
    	} finally {
    		log.logDuration();
    	}
    }

    @Override
    public CertificateValidator getCertificateCallback(String storeId) throws SystemException
    {
    	DurationLogger log = new DurationLogger("AMClientDependenciesValidator::getServerCertValidator");
    	try {
	        if (storeId == null) {
	            throw AuthManException.systemError("AMClientDependenciesValidator.getServerCertValidator was passed a null store id!");
	        }
	        
	        CertificateValidator scv = delegate.getCertificateCallback(storeId);
	        if (scv == null) {
	            throw AuthManException.systemError("AMClientDependenciesValidator.getServerCertValidator returned null!");
	        }
	
	        // The identity hash code, not the object's contents, is logged so that this validator
	        // instance can be matched across later log lines.
	        AuthUtils.logDebugFormatted("getServerCertValidator returned ServerCertValidator with hashCode %s", System.identityHashCode(scv));
	        return scv;
    	} finally {
    		log.logDuration();
    	}
    }

    @Override
    public GatewayInfo[] getGatewayInfoList() throws SystemException
    {
    	DurationLogger log = new DurationLogger("AMClientDependenciesValidator::getVPNConnectedGateways");
    	try {
	        // There is no argument to validate; only a null array is rejected, while an empty
	        // array is returned as a valid result.
	        GatewayInfo[] vpnConnectedGateways = delegate.getGatewayInfoList();
	        if (vpnConnectedGateways == null) {
	            throw AuthManException.systemError("AMClientDependenciesValidator.getVPNConnectedGateways returned null!");
	        }
	
	        return vpnConnectedGateways;
    	} finally {
    		log.logDuration();
    	}
    }
    
    @Override
    public long getCacheExpiry(String storeId)
    {
    	DurationLogger log = new DurationLogger("AMClientDependenciesValidator::getPrimaryTokenLifespan");
    	try {
	        // Nothing is checked here; whatever the delegate returns for the given store id,
	        // including a null id, is passed back unchanged.
	        long lifespan = delegate.getCacheExpiry(storeId);
	        return lifespan;
    	} finally {
    		log.logDuration();
    	}
    }
    
    @Override
    @SneakyThrows
    public ResourceProvider getResourceProvider()
    {
    	DurationLogger log = new DurationLogger("AMClientDependenciesValidator::getResourceProvider");
    	try {
	        ResourceProvider resources = delegate.getResourceProvider();
	        if (resources == null) {
	            throw AuthManException.systemError("AMClientDependenciesValidator.getResourceProvider returned null!");
	        }
	        return resources;
    	} finally {
    		log.logDuration();
    	}
    }
    
    @Override
    @SneakyThrows
    public KeyManager createKeyManager(ClientCertRequest2 request)
    {
    	DurationLogger log = new DurationLogger("AMClientDependenciesValidator::getKeyManager");
    	try {
	    	// Only the store id and URL inside the request are checked; a null KeyManager from the
	    	// delegate is still returned, and System.identityHashCode logs it as 0.
	    	if (request.getStoreId() == null)
    		{
    			throw AuthManException.systemError("AMClientDependenciesValidator.getKeyManager was passed a null store id!");
    		}

	    	if (request.getUrl() == null)
    		{
    			throw AuthManException.systemError("AMClientDependenciesValidator.getKeyManager was passed a null url!");
    		}

	        KeyManager km = delegate.createKeyManager(request);
    		AuthUtils.logDebugFormatted("getKeyManager returned KeyManager with hashCode %s", System.identityHashCode(km));
    		return km;
    	} finally {
    		log.logDuration();
    	}
    }

    @Override
    @SneakyThrows
    public AuthManCallback createCallback(CallbackConfig params)
    {
    	DurationLogger log = new DurationLogger("AMClientDependenciesValidator::getAuthRequirementsFulfiller");
    	try {
	        // The parameter object is checked before the call and the returned callback after it,
	        // so callers never receive a null AuthManCallback.
	        if (params == null)
    		{
    			throw AuthManException.systemError("AMClientDependenciesValidator.getAuthRequirementsFulfiller was passed a null AuthRequirementsFulfillerParams params!");
    		}

	        AuthManCallback rf = delegate.createCallback(params);
    		if (rf == null) {
    			throw AuthManException.systemError("AMClientDependenciesValidator.getAuthRequirementsFulfiller returned null!");
    		}

    		return rf;
    	} finally {
    		log.logDuration();
    	}
    }
    
    @Override
    public void reset()
    {
        // The log label differs from the method name, so search the logs for this label string
        // when timing reset calls.
        DurationLogger log = new DurationLogger("AMClientDependenciesValidator::deleteWebViewSessionCookies");
        try {
            delegate.reset();
        } finally {
            log.logDuration();
        }
    }
    
    @Override
    public boolean hasStoredCredentials(String storeId) throws SystemException
    {
    	DurationLogger log = new DurationLogger("AMClientDependenciesValidator::refetchCertificate");
    	try {
	    	// Only the null case is rejected; the boolean result comes straight from the delegate.
	    	if (storeId == null)
    		{
    			throw AuthManException.systemError("AMClientDependenciesValidator.refetchCertificate was passed a null store id!");
    		}
	    	
	        return delegate.hasStoredCredentials(storeId);
    	} finally {
    		log.logDuration();
    	}
    }
    
    @Override
    public String getUserAgent()
    {
    	DurationLogger log = new DurationLogger("AMClientDependenciesValidator::getUserAgentHeaderValue");
    	try {
	        String userAgent = delegate.getUserAgent();
	        return userAgent;
    	} finally {
    		log.logDuration();
    	}
    }
    
    @Override
    public boolean isNetworkAvailable() {
    	// This is the only method with neither timing nor checks; the delegate's answer is
    	// returned directly.
    	return delegate.isNetworkAvailable();
    }    

    @Override
    public Map<String, String> getHeaders(String storeId)
    {
    	DurationLogger dlog = new DurationLogger("AMClientDependenciesValidator::getExtraHeadersForAuthRequests");
    	try {
	        Map<String, String> headers = delegate.getHeaders(storeId);
	        // A null map is allowed and passed through; the log line prints "null" in that case
	        // and the header count otherwise.
	        AuthUtils.logDebugFormatted("getExtraHeadersForAuthRequests returning %s headers", headers == null ? "null" : headers.size());
	        return headers;
    	} finally {
    		dlog.logDuration();
    	}
    }

    @Override
    public SecureStorage2 getSecureStorage() throws SystemException
    {
    	DurationLogger dlog = new DurationLogger("AMClientDependenciesValidator::getSecureStorage");
    	try {
	        SecureStorage2 secureStorage = delegate.getSecureStorage();
	        // Storage is checked for null because callers use it directly; a failure here is
	        // raised as a system error.
	        if (secureStorage == null) {
	            throw AuthManException.systemError("AMClientDependenciesValidator.getSecureStorage returned null!");
	        }
	        return secureStorage;
    	} finally {
    		dlog.logDuration();
    	}
    }
    
    @Override
    @SneakyThrows
    public HttpClient createHttpClient(X509TrustManager trustManager, KeyManager store, int connectTimeout, int readTimeout, boolean acceptCompressedResponses, boolean followRedirects, boolean followHttpsToHttpRedirect, String userAgent, CookieStore store2)
    {
    	DurationLogger dlog = new DurationLogger("AMClientDependenciesValidator::createHttpClient");
    	try {
	        // All nine arguments are forwarded unchanged and in the same order; only the returned
	        // client is validated, and a null client becomes a system error.
	        HttpClient newClient = delegate.createHttpClient(trustManager, store, connectTimeout, readTimeout, acceptCompressedResponses, followRedirects, followHttpsToHttpRedirect, userAgent, store2);
	        if(newClient == null)
	        {
	            throw AuthManException.systemError("AMClientDependenciesValidator.createHttpClient returned null!");
	        }

	        return newClient;
    	} finally {
    		dlog.logDuration();
    	}
    }
}
