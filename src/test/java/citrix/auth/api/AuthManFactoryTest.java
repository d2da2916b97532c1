/*
 * Runs a real round trip from the auth engine to a local server. A JDK HttpServer on a free port
 * serves the store's resources path and counts hits, a StoreConfiguration with the FixedDirect
 * route points at it, AuthManFactory.create builds an AuthMan from the test application, auth
 * preferences and a stub AuthService, and a GET tagged with the store id goes through
 * executeRequest. The stub's createHttpClient returns the only HTTP client the stub offers, a
 * plain DefaultHttpClient.
 */
package citrix.auth.api;

import static org.junit.Assert.assertEquals;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.auth.ResourceProvider;
import com.pelvaro.auth.StoreConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The engine built by the factory sends a store request on the store's direct route, through the host's HTTP
 * client, and hands the store's answer back.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthManFactoryTest {

    @Test
    public void storeRequestGoesThroughTheEngineOnTheDirectRoute() throws Exception {
        // Counts handler calls; the final check for 1 shows the store path was requested exactly
        // once for the single executeRequest.
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back when base is built;
        // backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // HttpServer matches contexts by path prefix, so the GET to base + "/resources" lands in
        // this handler.
        server.createContext("/Citrix/Store/resources", exchange -> {
            hits.incrementAndGet();
            byte[] body = "<resources/>".getBytes(StandardCharsets.UTF_8);
            // Answers 400 when an Authorization header arrives and 200 otherwise, so the 200
            // assertion also shows the request went out without one; the length argument fixes the
            // body at body.length bytes.
            exchange.sendResponseHeaders(exchange.getRequestHeaders().containsKey("Authorization") ? 400 : 200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange completes the response and frees its connection.
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort() + "/Citrix/Store";
            StoreConfiguration store = new StoreConfiguration("store-1", "Store", null, null,
                    StoreConfiguration.RouteOption.FixedDirect, null, new AMUrl(base), new AMUrl(base + "/resources"));
            AuthMan authMan = AuthManFactory.create(RuntimeEnvironment.getApplication(),
                    new AuthPreferences(CitrixAGBasicPreference.PreferCitrixAGBasicWithPassword, null, null), service(store));

            // The stub returns the same StoreConfiguration for any id, so store-1 only has to
            // agree with the id the store carries.
            RequestParams params = new RequestParams();
            params.setServiceId("store-1");
            // executeRequest yields an object whose execute sends the request and returns the
            // server's HttpResponse.
            HttpResponse response = authMan.executeRequest(new HttpGet(base + "/resources"), params).execute();

            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("<resources/>", EntityUtils.toString(response.getEntity()));
            assertEquals(1, hits.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no wait for
            // open exchanges.
            server.stop(0);
        }
    }

    /**
     * Stub AuthService: the store lookup returns the given configuration for every id,
     * getUserAgent returns "test", and the rest return fixed values: no gateways, zero cache
     * expiry, no stored credentials, network available, an empty header map, and null for
     * provider, key manager, callback and storage.
     */
    private static AuthService service(final StoreConfiguration store) {
        return new AuthService() {
            public StoreConfiguration getStoreConfiguration(String storeId) { return store; }
            public CertificateValidator getCertificateCallback(String serverUrl) {
                // Both certificate checks return without throwing.
                return new CertificateValidator() {
                    public void checkServerCertificate(String host, int port, X509Certificate[] chain, String authType) { }
                    public void checkSocketCertificate(String host, X509Certificate[] chain, String authType, java.net.Socket socket) { }
                };
            }
            public GatewayInfo[] getGatewayInfoList() { return new GatewayInfo[0]; }
            public long getCacheExpiry(String storeId) { return 0; }
            public ResourceProvider getResourceProvider() { return null; }
            public KeyManager createKeyManager(ClientCertRequest2 certRequest) { return null; }
            public AuthManCallback createCallback(CallbackConfig config) { return null; }
            public void reset() { }
            public boolean hasStoredCredentials(String storeId) { return false; }
            public String getUserAgent() { return "test"; }
            public boolean isNetworkAvailable() { return true; }
            public Map getHeaders(String storeId) { return new HashMap(); }
            public SecureStorage2 getSecureStorage() { return null; }
            // Ignores every argument, including trust and key managers, timeouts, redirect flags,
            // user agent and cookie store, and builds a new client on each call.
            public HttpClient createHttpClient(X509TrustManager trustManager, KeyManager keyManager, int connectTimeout, int socketTimeout,
                    boolean enableRedirect, boolean relativeRedirect, boolean circularRedirect, String userAgent, CookieStore cookieStore) {
                SchemeRegistry schemes = new SchemeRegistry();
                // Only the http scheme is registered; 80 is the port used when a URL names none,
                // while the test URL carries the server's own port.
                schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                // SingleClientConnManager holds one connection at a time, enough for the single
                // request made here.
                return new DefaultHttpClient(new SingleClientConnManager(new BasicHttpParams(), schemes), new BasicHttpParams());
            }
        };
    }
}
