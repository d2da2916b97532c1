/*
 * Keeps one process-wide manager whose factory, per createClient call, asks HttpClientFactory for
 * a client over the default X509 trust manager, looked up anew each time.
 */
package network;

import http.client.HttpClientConfig;
import http.client.HttpClientFactory;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;

/**
 * Hands out Apache HTTP clients for posts that belong to no store (the event hub): each client is
 * built by HttpClientFactory over the platform's default trust store, without smart card.
 */
public final class HttpClientManager {

    public interface ClientFactory {
        HttpClient createClient();
    }

    /**
     * Created eagerly when the class loads.
     */
    private static final HttpClientManager INSTANCE = new HttpClientManager();

    /**
     * The lambda body runs per call, so a trust lookup failure surfaces from createClient, not
     * here.
     */
    private final ClientFactory clientFactory = () -> HttpClientFactory.createClient(
            new HttpClientConfig(defaultTrustManager(), null, false, false, null), false);

    public static HttpClientManager getInstance() {
        return INSTANCE;
    }

    public ClientFactory getClientFactory() {
        return clientFactory;
    }

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust anchors.
            factory.init((KeyStore) null);
            // The first X509TrustManager found is returned; any others are ignored.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            // Wraps any lookup failure in one unchecked type.
            throw new IllegalStateException("no default trust manager", e);
        }
        // Reached only when none of the returned managers is an X509TrustManager.
        throw new IllegalStateException("no default X509 trust manager");
    }
}
