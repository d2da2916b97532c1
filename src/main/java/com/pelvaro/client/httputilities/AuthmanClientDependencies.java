package com.pelvaro.client.httputilities;

import com.pelvaro.auth.AMClientDependencies;
import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.KeyManagerRequestParams;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.SecureStorage;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;
import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

/**
 * AuthMan dependencies for pass-through use: one fixed store, shared static helpers, no key
 * manager, no VPN gateways and no user agent value.
 */
public class AuthmanClientDependencies implements AMClientDependencies 
{

	public static final String NULL_STORE_ID = "NullStoreId";
	
	private static final InMemorySecureStorage s_inMemorySecureStorage = new InMemorySecureStorage();	
	private static final NullServerCertValidator s_nullServerCertValidator = new NullServerCertValidator(); 
	private static final NullRequirementFullfiller s_nullAuthReqFullfiller = new NullRequirementFullfiller();
	private static final StoreConfiguration NULL_STORE; 
	
	/**
	 * Building the store can throw a checked exception, so it is turned into a RuntimeException; a
	 * failure here stops the class from loading.
	 */
	static
	{
		try 
		{
			NULL_STORE = new StoreConfiguration(NULL_STORE_ID, NULL_STORE_ID, null, null, StoreConfiguration.RouteOption.FixedDirect, new BeaconInfo[0], null, null);
		} 
		catch (BadArgumentException e) 
		{
			throw new RuntimeException("Logic error: Bad arguements used to create default store", e);
		}
	}
	
	@Override
	public AuthRequirementsFulfiller getAuthRequirementsFulfiller(
			AuthRequirementsFulfillerParams authRequirementsFulfillerParams)
			throws SystemException {
		return s_nullAuthReqFullfiller;
	}

	@Override
	public SecureStorage getSecureStorage() throws SystemException {
		return s_inMemorySecureStorage;
	}

	@Override
	public GatewayInfo[] getVPNConnectedGateways() throws SystemException {
		return new GatewayInfo[0];
	}

	/**
	 * The store id is ignored; every id maps to NULL_STORE.
	 */
	@Override
	public StoreConfiguration getStore(String storeId) throws SystemException {
		return NULL_STORE;
	}

	@Override
	public ServerCertValidator getServerCertValidator(String storeId)
			throws SystemException {
		return s_nullServerCertValidator;
	}

	@Override
	public KeyManager getKeyManager(
			KeyManagerRequestParams authManRequestParams)
			throws SystemException, CancelledByUserException 
	{
		return null;
	}

	@Override
	public boolean refetchCertificate(String url) throws SystemException {
		return false;
	}

	@Override
	public String getUserAgentHeaderValue() {
		return null;
		
	}

	@Override
	public HttpClient createHttpClient(X509TrustManager x509TrustManager,
			KeyManager keyManager, int pconnectTimeOut,
			int pSocketReadTimeOut, boolean addGzipSupport,
			boolean allowredirects, boolean headersOverrideCookies,
			String userAgentString, CookieStore cookieStore)
			throws SystemException 
	{
		// Cookie store, redirect and header-override arguments, as well as keyManager, are not
		// passed on to the helper.
		return HttpClientHelper.createHttpClient(pconnectTimeOut, pSocketReadTimeOut, userAgentString,x509TrustManager, addGzipSupport);

	}

	@Override
	public ResourceProvider getResourceProvider() throws SystemException {
		throw new RuntimeException("Authman-getResourceProvider: Authman is only used as a pass through");
	}

	@Override
	public void deleteWebViewSessionCookies() {
	}

	@Override
	public Map<String, String> getExtraHeadersForAuthRequests(String storeURLString) {
		return null;
	}
	


}
