/*
 * Gives the authentication library the app-side services it calls back into. Store configuration
 * and credential updates go to the store repository, and certificate handlers come from the
 * validator registry. It also hands out file-backed secure storage, a string resource provider,
 * configured HTTP clients and login-flow callbacks. One shared instance is built from the
 * application context on the first getInstance call. Several answers are fixed: no gateways, no
 * stored credentials, network always available and no extra headers.
 */
package app.auth2;

import android.content.Context;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.ui.AuthWebViewManagerImpl;
import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.exceptions.AMSystemException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.auth.SmartCardKeyManager;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.UserAgent;

import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.validation.ValidatorRegistry;
import citrix.auth.api.AuthManCallback;
import citrix.auth.api.CallbackConfig;
import citrix.auth.api.ClientCertRequest2;
import citrix.auth.api.SecureStorage2;
import http.client.HttpClientConfig;
import http.client.HttpClientFactory;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

public class AuthDependencies implements CredentialCallback {
    private final Context context;
    private final StringResourceProvider resourceProvider;
    /**
     * Obtained from ServiceLocator.getEventBus and used only to look up per-store certificate
     * handlers.
     */
    private final ValidatorRegistry configProvider;
    private final IStoreRepository storeRepository;
    /**
     * Constructing this also replaces SimpleWeakStorage's static cipher.
     */
    private final SimpleWeakStorage secureStorage;

    private AuthDependencies(final Context context) {
        this.context = context;
        this.resourceProvider = new StringResourceProvider(context);
        this.configProvider = ServiceLocator.getEventBus();
        this.storeRepository = ServiceFactory2.createStoreRepository();
        this.secureStorage = new SimpleWeakStorage(context);
    }

    /**
     * The instance is built on the first call, when InstanceHolder is initialized, so the
     * application singleton's context must be available by then.
     */
    public static synchronized AuthDependencies getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void onCredentialsProvided(final String storeId, final String userId, final String password) {
        // Passes new credentials straight to the store repository; nothing is kept here.
        this.storeRepository.onStoreUpdated(storeId, userId, password);
    }

    @Override
    public StoreConfiguration getStoreConfiguration(final String storeId) throws AMSystemException {
        return this.storeRepository.getStoreConfig(storeId).getStoreConfiguration();
    }

    @Override
    public GatewayInfo[] getGatewayInfoList() {
        AppLogger.warn("AMDependencies", "getVPNConnectedGateways");
        // An empty array rather than null, so callers can iterate without a null check.
        return new GatewayInfo[0];
    }

    // Token lifetime supplied by the secure hub for roaming StoreFront stores, or -1 if none applies.
    @Override
    public long getCacheExpiry(final String storeId) {
        // Looks the store up in a repository freshly created by ServiceFactory2 rather than the
        // field; an unknown id gives -1.
        final IStoreRepository.UserStoreInput createStoreRepository = ServiceFactory2.createStoreRepository().getUserStoreInput(storeId);
        if (createStoreRepository == null) {
            return -1L;
        }
        final Store storeImpl = createStoreRepository.getStore();

        // Only roaming stores of this subtype, with the helper reporting both installed and
        // enrolled, can reach a positive result; every other path falls through to -1.
        if (storeImpl instanceof StoreFrontStore && storeImpl.isRoaming()) {
            final XMAdapter helper = XMAdapter.getInstance();
            if (helper.isSecureHubInstalled(this.context)) {
                if (helper.isSecureHubEnrolled(this.context)) {
                    final String gatewayUrl = ((StoreFrontStore) storeImpl).getUrl().getHost();
                    final String hubDeviceId = XMAdapter.getInstance().getHubDeviceId();
                    // Bails out only when both values are present and differ ignoring case: device
                    // id ABC with host abc continues, while ABC with host xyz returns -1.
                    if (hubDeviceId != null && gatewayUrl != null && !hubDeviceId.equalsIgnoreCase(gatewayUrl)) {
                        return -1L;
                    }
                    final long tokenDuration = helper.getHubVersionCode(this.context);
                    AppLogger.logWithCode("AMDependencies", " tkn duration from xmhl " + tokenDuration, 4);
                    // Non-positive values collapse to -1: 0 gives -1, 3600 gives 3600.
                    return (tokenDuration > 0L) ? tokenDuration : -1L;
                }
            }
        }

        return -1L;
    }

    @Override
    public ResourceProvider getResourceProvider() {
        AppLogger.warn("AMDependencies", "getResourceProvider");
        return this.resourceProvider;
    }

    @Override
    public KeyManager createKeyManager(final ClientCertRequest2 request) {
        KeyManager ret = null;
        // Returns the smart-card key manager only when the store is known and allowed; an unknown
        // or disallowed store gets null. The store input is looked up twice.
        if (this.storeRepository.getUserStoreInput(request.getStoreId()) != null) {
            if (this.storeRepository.getUserStoreInput(request.getStoreId()).getStore().isAllowed()) {
                ret = SmartCardKeyManager.getSingleton();
            } else {
                ret = null;
            }
        }
        return ret;
    }

    @Override
    public AuthManCallback createCallback(final CallbackConfig config) {
        final AMParams.AMLoginParamsWrapper loginConfig = new AMParams.AMLoginParamsWrapper(config);
        final AMParams.AMCertificateHandler certConfig = this.getCertificateCallback(config.getStoreId());
        // The certificate handler comes from the validator registry for config's store id, so both
        // parts of the new LoginFlowHandler are tied to that store.
        return new LoginFlowHandler(loginConfig, certConfig);
    }

    @Override
    public void reset() {
        AppLogger.warn("AMDependencies", "deleteWebViewSessionCookies");
        // A new manager bound to the context is created just to be disposed; nothing is cached
        // between resets.
        final AuthWebViewManagerImpl instance = new AuthWebViewManagerImpl(this.context);
        instance.dispose();
    }

    @Override
    public boolean hasStoredCredentials(final String storeId) {
        // Always false for any store id, so the library never sees stored credentials from here.
        return false;
    }

    @Override
    public String getUserAgent() {
        AppLogger.warn("AMDependencies", "getUserAgentHeaderValue");
        return UserAgent.getUserAgent();
    }

    @Override
    public boolean isNetworkAvailable() {
        return true;
    }

    @Override
    public Map getHeaders(final String storeId) {
        AppLogger.warn("AMDependencies", "getExtraHeadersForAuthRequests");
        // Returns null, not an empty map, so callers must handle null for every store.
        return null;
    }

    @Override
    public SecureStorage2 getSecureStorage() {
        AppLogger.warn("AMDependencies", "getSecureStorage");
        return this.secureStorage;
    }

    @Override
    public HttpClient createHttpClient(final X509TrustManager trustManager, final KeyManager keyManager, final int connectTimeout, final int readTimeout, final boolean compressionRequired, final boolean followRedirects, final boolean customCookie, final String userAgent, final CookieStore cookieStore) {
        final HttpClientConfig config = new HttpClientConfig(trustManager, keyManager, compressionRequired, customCookie, cookieStore);
        // connectTimeout maps to the connection timeout and readTimeout to the socket timeout.
        config.setConnectionTimeout(connectTimeout);
        config.setSocketTimeout(readTimeout);
        config.setUserAgent(userAgent);
        config.setHandleRedirects(followRedirects);
        // The second argument is true only when keyManager is the SmartCardKeyManager singleton
        // itself, compared by reference, which is the object createKeyManager hands out.
        return HttpClientFactory.createClient(config, keyManager == SmartCardKeyManager.getSingleton());
    }

    @Override
    public AMParams.AMCertificateHandler getCertificateCallback(final String storeId) {
        return this.configProvider.getValidator(storeId);
    }

    // Holds the lazily created singleton.
    private static abstract class InstanceHolder {
        /**
         * Class initialization runs this once, on first access, and the JVM serializes it across
         * threads.
         */
        static AuthDependencies instance = new AuthDependencies(CitrixApplication.getInstance().getContext());
    }
}
