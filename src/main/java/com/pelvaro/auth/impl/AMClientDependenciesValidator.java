/*
 * Wraps another AMClientDependencies object and forwards each call to it, checking arguments and
 * results on the way through. Each method starts a TraceTimer before its try block and ends it in
 * finally, so the timing covers both normal returns and thrown errors. A null argument or a null
 * result on most methods becomes a thrown AuthManException.systemError, so callers of this wrapper
 * get non-null objects or an exception. getKeyManager, getExtraHeadersForAuthRequests and
 * getUserAgentHeaderValue pass a null result back instead. Some methods also write their result to
 * the app log through Utils.amLog.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.KeyManagerRequestParams;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.SecureStorage;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

/**
 * A class that wraps a AMClientDependencies object passed to AuthMan and validates that values returned by it are correct. Also writes information about the arguments passed to and the result
 * returned from the methods of the object to the app log.
 */
public class AMClientDependenciesValidator implements AMClientDependencies
{
	/**
	 * The wrapped object is stored without a check, and every method calls it. It must therefore
	 * be non-null before the first call.
	 */
	public AMClientDependenciesValidator(AMClientDependencies toWrap)
	{
		m_wrapped = toWrap;
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#getAuthRequirementsFulfiller(com.pelvaro.auth.AuthRequirementsFulfillerParams) */
	@Override
	public AuthRequirementsFulfiller getAuthRequirementsFulfiller(AuthRequirementsFulfillerParams params) throws SystemException
	{
		// The timer is created outside the try block so that the finally block can always reach it
		// and end it, even when validation throws.
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::getAuthRequirementsFulfiller");
		AuthRequirementsFulfiller result = null;
		try
		{
			if (params == null)
			{
				// A null params is rejected here, before it reaches the wrapped object, so that
				// object never has to handle a null argument.
				throw AuthManException.systemError("AMClientDependenciesValidator.getAuthRequirementsFulfiller was passed a null AuthRequirementsFulfillerParams params!");
			}
			result = m_wrapped.getAuthRequirementsFulfiller(params);
			// A null result is turned into a system error. Callers can then use the fulfiller
			// without checking it for null.
			if(result == null)
			{
				throw AuthManException.systemError ("AMClientDependenciesValidator.getAuthRequirementsFulfiller returned null!");
			}
		}
		finally
		{
			// This runs on every exit path: a normal return, the null-argument error, the
			// null-result error, or an exception from the wrapped call.
			timer.endTimer();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#getSecureStorage() */
	@Override
	public SecureStorage getSecureStorage() throws SystemException
	{
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::getSecureStorage");
		SecureStorage result = null;
		try
		{
			result = m_wrapped.getSecureStorage();
			if(result == null)
			{
				throw AuthManException.systemError ("AMClientDependenciesValidator.getSecureStorage returned null!");
			}
		}
		finally
		{
			timer.endTimer();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#getVPNConnectedGateways() */
	@Override
	public GatewayInfo[] getVPNConnectedGateways() throws SystemException
	{
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::getVPNConnectedGateways");
		GatewayInfo[] result = null;
		try
		{
			result = m_wrapped.getVPNConnectedGateways();
			// Only a null array is rejected. An empty array means no connected gateways and is
			// returned as a valid result.
			if(result == null)
			{
				throw AuthManException.systemError ("AMClientDependenciesValidator.getVPNConnectedGateways returned null!");
			}
		}
		finally
		{
			timer.endTimer();
		}
		return result;
	}


	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#getStore(java.lang.String) */
	@Override
	public StoreConfiguration getStore(String storeId) throws SystemException
	{
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::getStore");
		StoreConfiguration  result = null;
		try
		{
			if(storeId == null)
			{
				throw AuthManException.systemError("AMClientDependenciesValidator.getStore was passed a null store id!");
			}
			result = m_wrapped.getStore(storeId);
			if(result == null)
			{
				throw AuthManException.systemError ("AMClientDependenciesValidator.getStore returned null!");
			}
			// This is reached only after the null check, so calling result.toString() cannot fail
			// on a missing result. The store id and the full store description are both logged.
			Utils.amLog("getStore(%s) returns store info: %s", storeId, result.toString());
		}
		finally
		{
			timer.endTimer();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#getServerCertValidator(java.lang.String) */
	@Override
	public ServerCertValidator getServerCertValidator(String storeId) throws SystemException
	{
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::getServerCertValidator");
		ServerCertValidator result = null;
		try
		{
			if(storeId == null)
			{
				throw AuthManException.systemError("AMClientDependenciesValidator.getServerCertValidator was passed a null store id!");
			}
			result = m_wrapped.getServerCertValidator(storeId);
			if(result == null)
			{
				throw AuthManException.systemError ("AMClientDependenciesValidator.getServerCertValidator returned null!");
			}
			// System.identityHashCode logs which object instance was returned without relying on
			// any hashCode or toString the class may override. This lets log lines that refer to
			// the same validator be matched up.
			Utils.amLog("getServerCertValidator returned ServerCertValidator with hashCode %s", System.identityHashCode(result));
		}
		finally
		{
			timer.endTimer();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#getKeyManager(com.pelvaro.auth.KeyManagerRequestParams) */
	@Override
	public KeyManager getKeyManager(KeyManagerRequestParams keyManagerRequestParams) throws SystemException, CancelledByUserException
	{
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::getKeyManager");
		KeyManager result = null;
		try
		{
			// Both the store id and the url must be present before the wrapped object is asked for
			// a key manager.
			if(keyManagerRequestParams.getStoreId() == null)
			{
				throw AuthManException.systemError("AMClientDependenciesValidator.getKeyManager was passed a null store id!");
			}
			if(keyManagerRequestParams.getUrl() == null)
			{
				throw AuthManException.systemError("AMClientDependenciesValidator.getKeyManager was passed a null url!");
			}
			// Unlike the other getters, a null key manager is accepted and returned. In that case
			// identityHashCode(null) is 0, so the log shows hashCode 0.
			result = m_wrapped.getKeyManager(keyManagerRequestParams);
			// result may be null 
			Utils.amLog("getKeyManager returned KeyManager with hashCode %s", System.identityHashCode(result));
		}
		finally
		{
			timer.endTimer();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#refetchCertificate(java.lang.String) */
	@Override
	public boolean refetchCertificate(String storeId) throws SystemException
	{
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::refetchCertificate");
		try
		{
			if(storeId == null)
			{
				throw AuthManException.systemError("AMClientDependenciesValidator.refetchCertificate was passed a null store id!");
			}
			// The return happens inside try, so the finally block ends the timer only after the
			// wrapped call has produced its boolean.
			return m_wrapped.refetchCertificate(storeId);
		}
		finally
		{
			timer.endTimer();
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#createHttpClient(javax.net.ssl.X509TrustManager, javax.net.ssl.KeyManager, int, int, boolean, boolean, boolean, java.lang.String, org.apache.http.client.CookieStore) */
	@Override
	public HttpClient createHttpClient(X509TrustManager trustManager, KeyManager keyManager, int connectionTimeoutMilliSeconds, int socketTimeoutMilliSeconds, boolean addGZipSupport, boolean allowRedirects, boolean headersOverrideCookies, String userAgentString, CookieStore cookieStore) throws SystemException
	{
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::createHttpClient");
		HttpClient result = null;
		try
		{
			// All nine arguments are forwarded unchanged and unchecked; only the returned client
			// is validated.
			result = m_wrapped.createHttpClient(trustManager, keyManager, connectionTimeoutMilliSeconds, socketTimeoutMilliSeconds, addGZipSupport, allowRedirects, headersOverrideCookies, userAgentString, cookieStore);
			if (result == null)
			{
				throw AuthManException.systemError ("AMClientDependenciesValidator.createHttpClient returned null!");
			}
		}
		finally
		{
			timer.endTimer();
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#getResourceProvider() */
	@Override
	public ResourceProvider getResourceProvider() throws SystemException
	{
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::getResourceProvider");
		ResourceProvider rp = null;
		try
		{
			rp = m_wrapped.getResourceProvider();
			if (rp == null)
			{
				throw AuthManException.systemError ("AMClientDependenciesValidator.getResourceProvider returned null!");
			}
		}
		finally
		{
			timer.endTimer();
		}
		return rp;
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#getExtraHeadersForAuthRequests(java.lang.String) */
	@Override
	public Map<String, String> getExtraHeadersForAuthRequests(String storeId)
	{
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::getExtraHeadersForAuthRequests");
		Map<String, String> map = null;
		try
		{
			map = m_wrapped.getExtraHeadersForAuthRequests(storeId);
			// A null map and a map's size are logged differently. For example, three headers log
			// "returning 3 headers", while a null map logs "returning null headers". The null map
			// is still returned as is.
			Utils.amLog("getExtraHeadersForAuthRequests returning %s headers", (map==null? "null" : Integer.valueOf(map.size())));
		}
		finally
		{
			timer.endTimer();
		}
		return map;
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#getUserAgentHeaderValue() */
	@Override
	public String getUserAgentHeaderValue()
	{
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::getUserAgentHeaderValue");
		try
		{
			// The header value is passed through unchecked, so a null from the wrapped object
			// reaches the caller.
			return m_wrapped.getUserAgentHeaderValue();
		}
		finally
		{
			timer.endTimer();
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvaro.auth.AMClientDependencies#deleteWebViewSessionCookies() */
	@Override
	public void deleteWebViewSessionCookies()
	{
		TraceTimer timer = new TraceTimer ("AMClientDependenciesValidator::deleteWebViewSessionCookies");
		try
		{
			// No result to validate here; the call is only wrapped so that it is timed.
			m_wrapped.deleteWebViewSessionCookies();
		}
		finally
		{
			timer.endTimer();
		}
	}

	/**
	 * The delegate is assigned only in the constructor and is shared by every method.
	 */
	private AMClientDependencies m_wrapped;

}
