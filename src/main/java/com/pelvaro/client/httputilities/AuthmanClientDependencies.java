/*
 * Supplies AuthMan with a fixed, minimal set of dependencies so it can act as a pass-through HTTP
 * layer. It offers one static store configuration under NULL_STORE_ID with a fixed direct route,
 * plus shared in-memory storage, certificate validator and callback objects. It returns no
 * gateways, key manager, user agent or extra headers. Only createHttpClient builds something new
 * per call, through HttpClientHelper. The static members are shared by every instance, so all of
 * them hand out the same storage and validator objects.
 */
package com.pelvaro.client.httputilities;

import com.pelvaro.auth.BeaconInfo;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.BadArgumentException;
import com.pelvaro.auth.exceptions.SystemException;

import citrix.auth.api.AuthManCallback;
import citrix.auth.api.AuthService;
import citrix.auth.api.CallbackConfig;
import citrix.auth.api.CertificateValidator;
import citrix.auth.api.ClientCertRequest2;
import citrix.auth.api.SecureStorage2;

import java.util.Map;
import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

public class AuthmanClientDependencies implements AuthService 
{

	/**
	 * The store ID that AuthManHttpClient sets on every request; getStoreConfiguration answers
	 * with NULL_STORE whatever ID it is given.
	 */
	public static final String NULL_STORE_ID = "NullStoreId";
	
	private static final InMemorySecureStorage s_inMemorySecureStorage = new InMemorySecureStorage();	
	private static final NullServerCertValidator s_nullServerCertValidator = new NullServerCertValidator(); 
	private static final NullRequirementFullfiller s_nullAuthReqFullfiller = new NullRequirementFullfiller();
	private static final StoreConfiguration NULL_STORE; 
	
	/**
	 * The StoreConfiguration constructor throws the checked BadArgumentException, which a static
	 * initializer cannot propagate; rewrapped as RuntimeException, a failure surfaces as
	 * ExceptionInInitializerError when the class loads.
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
	public AuthManCallback createCallback(CallbackConfig callbackConfig) {
		return s_nullAuthReqFullfiller;
	}

	@Override
	public SecureStorage2 getSecureStorage() throws SystemException {
		return s_inMemorySecureStorage;
	}

	@Override
	public GatewayInfo[] getGatewayInfoList() throws SystemException {
		return new GatewayInfo[0];
	}

	@Override
	public StoreConfiguration getStoreConfiguration(String storeId) throws SystemException {
		return NULL_STORE;
	}

	@Override
	public CertificateValidator getCertificateCallback(String storeId)
			throws SystemException {
		return s_nullServerCertValidator;
	}

	@Override
	public KeyManager createKeyManager(ClientCertRequest2 certRequest)
	{
		return null;
	}

	public boolean refetchCertificate(String url) throws SystemException {
		return false;
	}

	@Override
	public String getUserAgent() {
		return null;
		
	}

	@Override
	public HttpClient createHttpClient(X509TrustManager x509TrustManager,
			KeyManager keyManager, int pconnectTimeOut,
			int pSocketReadTimeOut, boolean addGzipSupport,
			boolean allowredirects, boolean headersOverrideCookies,
			String userAgentString, CookieStore cookieStore)
	{
		// Only the timeouts, user agent string, trust manager and gzip flag are passed on; the key
		// manager, redirect and cookie arguments are not used here.
		return HttpClientHelper.createHttpClient(pconnectTimeOut, pSocketReadTimeOut, userAgentString,x509TrustManager, addGzipSupport);

	}

	@Override
	public ResourceProvider getResourceProvider() {
		throw new RuntimeException("Authman-getResourceProvider: Authman is only used as a pass through");
	}

	@Override
	public void reset() {
	}

	@Override
	public Map<String, String> getHeaders(String storeURLString) {
		return null;
	}

	@Override
	public long getCacheExpiry(String storeId) {
		return -1L;
	}

	@Override
	public boolean hasStoredCredentials(String storeId) {
		return false;
	}

	@Override
	public boolean isNetworkAvailable() {
		return true;
	}
	


}
