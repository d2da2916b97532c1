/*
 * Supplies the authentication library with the app-side services it asks for: login handling,
 * secure storage, store configuration, server certificate validation, HTTP client construction,
 * resources and web view cookie clearing. A lazily built singleton creates its resource provider
 * and simple storage from the application context, obtains the certificate manager and store
 * repository from the injection factories, and keeps all of them for its lifetime. Several hooks
 * return fixed answers: no VPN-connected gateways, no client key manager, no certificate refetch
 * and no extra headers.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.content.Context;
import android.util.Log;

import com.pelvaro.auth.AuthRequirementsFulfiller;
import com.pelvaro.auth.AuthRequirementsFulfillerParams;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.KeyManagerRequestParams;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.SecureStorage;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.CancelledByUserException;
import com.pelvaro.auth.exceptions.SystemException;
import com.pelvaro.auth.ui.AuthWebView;
import com.pelvaro.auth.ui.AuthWebViewManager;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.http.HttpClientHelper;
import com.pelvaro.client.Receiver.repository.http.HttpClientParams;
import com.pelvaro.client.Receiver.repository.managers.ServerCertManager;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.util.UserAgentUtil;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

public class AMDependencies implements IAMDependencies {
	private static final String TAG = "AMDependencies";
	
	private final Context mContext;
	private final AMResources mAMResources;
	private final ServerCertManager mCertManager;
	private final IStoreRepository mStoreRepository;
	private final SimpleStorage mSimpleStorage;

	/**
	 * Built on the first getInstance call, using the application context, which must be available
	 * by then.
	 */
	private static class LazyHolder {
		static AMDependencies INSTANCE =
                new AMDependencies(CitrixApplication.getInstance().getContext());
	}

	public synchronized static AMDependencies getInstance () {
		return LazyHolder.INSTANCE;
	}

	private AMDependencies(Context context) {
		mContext = context;
		mAMResources = new AMResources(context);
		mCertManager = InjectionFactory.getServerCertManager();
		mStoreRepository = StoreInjectionFactory.getStoreRepository();
		mSimpleStorage = new SimpleStorage(context);
		}

	@Override
	public AuthRequirementsFulfiller getAuthRequirementsFulfiller(AuthRequirementsFulfillerParams params) throws SystemException {
		Log.i(TAG, "getAuthRequirementsFulfiller:"+params.toString());
		AMParams.AMLoginParams loginParams = new AMParams.AMLoginParams(params);
		AMParams.IServerCertValidator serverCertValidator = getServerCertValidator(params.getStoreId());
		return new AMLogin(loginParams, serverCertValidator);
	}
	
	@Override
	public void setOnlineAuthSucceeded(String storeid, String username) {
		mStoreRepository.setOnlineAuthSucceeded(storeid, username);
	}

	@Override
	public SecureStorage getSecureStorage() throws SystemException {
		Log.i(TAG, "getSecureStorage");
		return mSimpleStorage;
	}

	@Override
	public GatewayInfo[] getVPNConnectedGateways() throws SystemException {
		Log.i(TAG, "getVPNConnectedGateways");
		// Always an empty array, so the library sees no VPN-connected gateways.
		return new GatewayInfo[0];
	}

	@Override
	public StoreConfiguration getStore(String storeId) throws SystemException {
		Log.i(TAG, "getStore:"+storeId);
		AMParams.AMStoreConfig config = mStoreRepository.getStoreConfig(storeId);
		return config.getAuthManStoreConfig();
	}

	@Override
	public AMParams.IServerCertValidator getServerCertValidator(String storeId) throws SystemException {
		return mCertManager.getValidator(storeId);
	}

	@Override
	public KeyManager getKeyManager(KeyManagerRequestParams keyManagerRequestParams)
			throws SystemException, CancelledByUserException {
		Log.i(TAG, "getKeyManager:"+keyManagerRequestParams.toString());
		// Returns null, so no KeyManager is offered for the request.
		return null;
	}

	@Override
	public boolean refetchCertificate(String URI) throws SystemException {
		Log.i(TAG, "refetchCertificate:" + URI);
		// Returns false, so no certificate is refetched for the URI.
		return false;
	}

	@Override
	public String getUserAgentHeaderValue() {
		Log.i(TAG, "getUserAgentHeaderValue");
		return UserAgentUtil.getUserAgent();
	}

	@Override
	public HttpClient createHttpClient(X509TrustManager x509TrustManager, KeyManager keyManager,
			int connectionTimeoutMilliSeconds, 
			int socketTimeoutMilliSeconds,
			boolean addGZipSupport,
			boolean allowRedirects,
			boolean headersOverrideCookies,
			String userAgentString,
			CookieStore cStore)
			throws SystemException {
		// Trust manager, key manager, gzip support, header-over-cookie precedence and the cookie
		// store go to the constructor; timeouts, user agent and redirect policy are set next, and
		// HttpClientHelper builds the client from the finished params.
		HttpClientParams mParams = new HttpClientParams(x509TrustManager, keyManager, addGZipSupport, headersOverrideCookies, cStore);
		mParams.setConnectionTimeOut(connectionTimeoutMilliSeconds);
		mParams.setSoTimeOut(socketTimeoutMilliSeconds);
		mParams.setUserAgentString(userAgentString);
		mParams.allowRedirects(allowRedirects);
		Log.i(TAG, "createHttpClient:"+mParams.toString());
		return HttpClientHelper.getHttpClient(mParams);
	}

	@Override
	public ResourceProvider getResourceProvider() throws SystemException {
		Log.i(TAG, "getResourceProvider");
		return mAMResources;
	}

	@Override
	public Map<String, String> getExtraHeadersForAuthRequests(String storeId) {
		Log.i(TAG, "getExtraHeadersForAuthRequests");
		// Returns null, so no extra headers are added to auth requests for any store.
		return null;
	}

	@Override
	public void deleteWebViewSessionCookies() {
		Log.i(TAG, "deleteWebViewSessionCookies");
	  	// A new AuthWebView is created on each call only to clear the web session cookies.
	  	AuthWebViewManager wvm = new AuthWebView(mContext);
		wvm.clearWebSessionCookies();
	}
}
