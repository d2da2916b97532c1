/*
 * Interface the host application implements so the authentication code can get configuration,
 * certificate checking, gateway lists, storage and HTTP clients. AuthManFactory passes it to
 * ValidatingClientDependencies, which is then shared by the location tracker, the session factory
 * and AuthManImpl.
 */
package citrix.auth.api;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.StoreConfiguration;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

public interface AuthService {

    StoreConfiguration getStoreConfiguration(String storeId) throws SystemException;

    CertificateValidator getCertificateCallback(String serverUrl) throws SystemException;

    GatewayInfo[] getGatewayInfoList() throws SystemException;

    long getCacheExpiry(String storeId);

    ResourceProvider getResourceProvider();

    KeyManager createKeyManager(ClientCertRequest2 certRequest);

    /**
     * Supplies the AuthManCallback through which start, error, input and form requests and status
     * updates reach the client.
     */
    AuthManCallback createCallback(CallbackConfig config);

    void reset();

    boolean hasStoredCredentials(String storeId) throws SystemException;

    String getUserAgent();

    boolean isNetworkAvailable();

    Map getHeaders(String storeId);

    SecureStorage2 getSecureStorage() throws SystemException;

    HttpClient createHttpClient(X509TrustManager trustManager, KeyManager keyManager, int connectTimeout, int socketTimeout, boolean enableRedirect, boolean relativeRedirect, boolean circularRedirect, String userAgent, CookieStore cookieStore);
}
