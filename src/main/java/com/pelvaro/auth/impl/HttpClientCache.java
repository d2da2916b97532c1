/*
 * Caches HTTP clients per combination of host, port, certificate validator and key manager, and
 * remembers a user token per such combination so later HTTP contexts can reuse it. getClient turns
 * a URL into a Key, and getOrCreateClient looks that Key up under a lock on the client map. On a
 * miss it builds a trust manager for the validator, creates a client and stores it. Either way it
 * returns the client wrapped in a ProxyAwareHttpClient. createHttpContext builds the same Key,
 * seeds a new context with any stored token and registers a listener that records tokens set
 * later; every client created here shares one cookie store.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthEnvironment;
import citrix.auth.api.CertificateValidator;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.HttpContext;

/**
 * Per framework caching of HttpClient and of session ID tokens
 *
 */
public class HttpClientCache {

    /**
     * Maps Key to HttpClient; every read and write happens inside synchronized (clients).
     */
    private Map clients = new HashMap();
    /**
     * Maps Key to the last non-null user token reported for it; guarded by synchronized
     * (userTokens).
     */
    private Map userTokens = new HashMap();

    /**
     * One cookie store is handed to every client this cache creates, so cookies set through one
     * cached client are visible to the others.
     */
    private FancyCookieStore tokenCache = new FancyCookieStore();
    private String userAgent;
    private AuthManComponents context;

    /**
     * Key for the HttpObjectCache map.
     *
     */
    private static class Key {
        private String hostname;
        private int port;
        private CertificateValidator certValidator;
        private KeyManager keyManager;

        /**
         * Rejects an empty hostname, a port of zero or below, and a null validator with a
         * RuntimeException; a null key manager is allowed and matches only another null key
         * manager.
         */
        public Key(String hostname, int port, CertificateValidator certValidator, KeyManager keyManager) {
            if (TextUtils.isEmpty(hostname)) {
                throw new RuntimeException("HttpClientCache.Key called with empty hostname");
            }

            if (port <= 0) {
                throw new RuntimeException("HttpClientCache.Key called with invalid port");
            }

            if (certValidator == null) {
                throw new RuntimeException("HttpClientCache.Key called with null serverCertValidator");
            }

            this.hostname = hostname;
            this.port = port;
            this.certValidator = certValidator;
            this.keyManager = keyManager;
        }

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            // Two keys match only when hostname, port, validator and key manager are all equal;
            // validator and key manager are compared with their own equals, so distinct instances
            // give separate cache entries unless their classes define equality otherwise.
            Key other = (Key)obj;
            if (hostname == null) {
                if (other.hostname != null) {
                    return false;
                }
            } else if (!hostname.equals(other.hostname)) {
                return false;
            }

            if (port != other.port) {
                return false;
            }

            if (certValidator == null) {
                if (other.certValidator != null) {
                    return false;
                }
            } else if (!certValidator.equals(other.certValidator)) {
                return false;
            }

            if (keyManager == null) {
                if (other.keyManager != null) {
                    return false;
                }
            } else if (!keyManager.equals(other.keyManager)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes the same four fields that equals compares, with null counted as 0, so equal
            // keys always land in the same HashMap bucket.
            result = prime * result + (hostname == null ? 0 : hostname.hashCode());
            result = prime * result + port;
            result = prime * result + (certValidator == null ? 0 : certValidator.hashCode());
            result = prime * result + (keyManager == null ? 0 : keyManager.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "Key{" + "hostname='" + hostname + '\'' + ", port=" + port + ", serverCertValidator="
                    + certValidator + ", keyManager=" + keyManager + '}';
        }
    }

    /**
     * Constructor.
     */
    public HttpClientCache(AuthManComponents context) {
        // Read once here, so every client created by this cache gets the same user agent.
        userAgent = context.getConfig().getUserAgent();
        this.context = context;
    }

    /**
     * Gets an HttpClient for the given host, port and cert validation handler, creating and caching
     * a new one if none is cached yet. Returns null if the client could not be created.
     */
    private ProxyAwareHttpClient getOrCreateClient(
            String hostname,
            int port,
            CertificateValidator certValidator,
            KeyManager keyManager) {
        // Holding the map's lock across lookup and insert keeps two threads asking for the same
        // key from both creating a client.
        synchronized (clients) {
            // The Key constructor's RuntimeException for bad host, port or validator is thrown
            // outside the try below, so it propagates instead of becoming a null return.
            Key key = new Key(hostname, port, certValidator, keyManager);
            HttpClient client = (HttpClient)clients.get(key);
            String reason;

            if (client != null) {
                reason = "" + "found a cached HttpClient.";
            } else {
                try {
                    X509TrustManager tm = TrustManagerCreator.createTrustManager(certValidator, hostname,
                            port);

                    // build new Client
                    boolean isFollowRedirects = true;
                    boolean isFollowRedirectsWithCookies = false;
                    boolean useForwardProxy = true;

                    // Passes the shared cookie store, so cookies received by this new client land
                    // in tokenCache.
                    client = context.getConfig().createHttpClient(tm, keyManager, 0, 0, isFollowRedirects,
                            isFollowRedirectsWithCookies, useForwardProxy, userAgent, getTokenCache());

                    // save new client
                    clients.put(key, client);

                    reason = "" + "created a new HttpClient.";
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return null;
                }
            }

            AuthUtils.logDebugFormatted("HttpObjectCache %s. There are %s cached items.", reason, clients.size());

            // return ProxyAwareHttpClient that decorates the client
            return new ProxyAwareHttpClient(client, keyManager);
        }
    }

    public FancyCookieStore getTokenCache() {
        return tokenCache;
    }

    /**
     * Get or create an HttpClient for the given AMUrl, ServerCertValidator and KeyManager.
     */
    public ProxyAwareHttpClient getClient(AMUrl url, CertificateValidator certValidator, KeyManager keyManager) {
        // The URL's host and port, together with validator and key manager, form the cache key.
        return getOrCreateClient(url.getHost(), url.getPort(), certValidator, keyManager);
    }

    /**
     * Create an HttpContext for the given AMUrl, ServerCertValidator and KeyManager.
     */
    public HttpContext createHttpContext(AMUrl url, CertificateValidator certValidator, KeyManager keyManager) {
        // Outside the legacy environment no context is built and callers get null.
        if (!AuthEnvironment.isLegacy()) {
            return null;
        }

        // Same key shape as the client cache, so a token is tied to the exact host, port,
        // validator and key manager combination.
        final Key key = new Key(url.getHost(), url.getPort(), certValidator, keyManager);

        // Runs when the context records a user token; null tokens are ignored, so a token already
        // stored for this key is never erased.
        HttpContextWithToken.TokenListener callback = new HttpContextWithToken.TokenListener() {
            @Override
            public void onTokenSet(Object userToken) {
                if (userToken != null) {
                    synchronized (userTokens) {
                        userTokens.put(key, userToken);
                    }
                }
            }
        };

        HttpContext context = new HttpContextWithToken(callback);

        // Seeds the new context with the token stored for this key, so requests using it carry the
        // token seen earlier for the same combination.
        synchronized (userTokens) {
            Object userToken = userTokens.get(key);
            if (userToken != null) {
                context.setAttribute(ClientContext.USER_TOKEN, userToken);
            }
        }

        return context;
    }
}
