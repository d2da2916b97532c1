/*
 * Caches Apache HttpClient instances for each combination of host, port, certificate validator and
 * client key manager, and gives each caller a new ProxyAwareHttpClient wrapper around the shared
 * client. All cached clients share one cookie store and the user agent read once at construction.
 * When reuse of authenticated connections is enabled, user tokens captured from earlier requests
 * are stored per key and put into new HTTP contexts. The client map and the token map are guarded
 * by separate locks.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.AuthSettings;
import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.exceptions.SystemException;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.HttpContext;

public class HttpObjectCache {
    private AuthManDependencies m_authManDependencies;
    private String m_UserAgent;
    /**
     * Guarded by synchronizing on itself; entries are only added, never removed, so each distinct
     * key keeps one client for the lifetime of this cache.
     */
    private Map<Key, HttpClient> m_httpClientMap = new HashMap<Key, HttpClient>();
    /**
     * Holds the latest non-null user token for each key; it is written by context listeners and
     * read when contexts are built, always while synchronized on itself.
     */
    private Map<Key, Object> m_userTokenMap = new HashMap<Key, Object>();
    private FancyCookieStore m_cookieStore = new FancyCookieStore();

    /**
     * Two keys match only when hostname and port are equal and the validator and key manager are
     * equal by their own equals, so a different validator instance for the same host can yield a
     * separate client.
     */
    private static class Key {
        private String hostname;
        private int port;
        private ServerCertValidator serverCertValidator;
        private KeyManager keyManager;

        @Override
        public String toString() {
            return "Key{" +
                    "hostname='" + hostname + '\'' +
                    ", port=" + port +
                    ", serverCertValidator=" + serverCertValidator +
                    ", keyManager=" + keyManager +
                    '}';
        }

        /**
         * The hostname must be non-empty, the port positive and the validator non-null, or a
         * RuntimeException is thrown; a null keyManager is allowed and matches only another null
         * keyManager.
         */
        public Key(String hostname, int port, ServerCertValidator serverCertValidator, KeyManager keyManager) {
            if (TextUtils.isEmpty(hostname)) {
                throw new RuntimeException("HttpClientCache.Key called with empty hostname");
            }

            if (port <=0) {
                throw new RuntimeException("HttpClientCache.Key called with invalid port");
            }

            if (serverCertValidator == null) {
                throw new RuntimeException("HttpClientCache.Key called with null serverCertValidator");
            }

            this.hostname = hostname;
            this.port = port;
            this.serverCertValidator = serverCertValidator;
            this.keyManager = keyManager;
        }

        /**
         * Combines the same four fields that equals compares, so equal keys always hash alike, as
         * HashMap requires.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((hostname == null) ? 0 : hostname.hashCode());
            result = prime * result + port;
            result = prime * result + ((serverCertValidator == null) ? 0 : serverCertValidator.hashCode());
            result = prime * result + ((keyManager == null) ? 0 : keyManager.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Key other = (Key) obj;
            if (hostname == null) {
                if (other.hostname != null)
                    return false;
            } else if (!hostname.equals(other.hostname))
                return false;
            if (port != other.port)
                return false;
            if (serverCertValidator == null) {
                if (other.serverCertValidator != null)
                    return false;
            } else if (!serverCertValidator.equals(other.serverCertValidator))
                return false;
            if (keyManager == null) {
                if (other.keyManager != null)
                    return false;
            } else if (!keyManager.equals(other.keyManager))
                return false;
            return true;
        }
    }

    public HttpObjectCache(AuthManDependencies dependencies) {
        m_UserAgent = dependencies.getClientDependencies().getUserAgentHeaderValue();
        m_authManDependencies = dependencies;
    }

    /**
     * Built anew on every call rather than taken from the cache.
     */
    public X509TrustManager getTrustManager(AMUrl url, ServerCertValidator serverCertValidator) {
        return HttpObjectBuilder.createTrustManager(serverCertValidator, url.getHost(), url.getPort());
    }

    public ProxyAwareHttpClient getHttpClient(AMUrl url, ServerCertValidator serverCertValidator, KeyManager keyManager) throws AuthManException {
        return getCachedHttpClient(url.getHost(), url.getPort(), serverCertValidator, keyManager);
    }

    public HttpContext getHttpContext(AMUrl url, ServerCertValidator serverCertValidator, KeyManager keyManager) {
        HttpContext httpContext;
        // With reuse disabled, callers get a null context and no token is stored or replayed.
        if (!AuthSettings.reuseAuthenticatedConnections()) {
            httpContext = null;
        } else {
            final Key key = new Key(url.getHost(), url.getPort(), serverCertValidator, keyManager);

            // Records the user token the client assigns to this context, so a later context for
            // the same key starts with it; null tokens are ignored so an existing entry is not
            // cleared.
            FancyHttpContext.UserTokenListener userTokenListener = new FancyHttpContext.UserTokenListener(){
                @Override
                public void onUserTokenSet(Object ob) {
                    if (ob != null) {
                        synchronized (m_userTokenMap) {
                            m_userTokenMap.put(key, ob);
                        }
                    }
                }
            };

            httpContext = new FancyHttpContext(userTokenListener);

            synchronized(m_userTokenMap) {
                Object userToken = m_userTokenMap.get(key);
                if (userToken != null) {
                    // Setting USER_TOKEN lets the connection manager hand back a pooled connection
                    // bound to the same token, so an authenticated connection can be used again.
                    httpContext.setAttribute(ClientContext.USER_TOKEN, userToken);
                }
            }
        }
        return httpContext;
    }

    private ProxyAwareHttpClient getCachedHttpClient(String hostname, int port, ServerCertValidator serverCertValidator, KeyManager keyManager) throws AuthManException {
        // The whole lookup-or-create step runs under the map lock, so concurrent callers with
        // equal keys share a single created client.
        synchronized(m_httpClientMap) {
            String msg = "";

            Key key = new Key(hostname, port, serverCertValidator, keyManager);
            HttpClient httpClient = m_httpClientMap.get(key);

            if (httpClient != null) {
                msg += "found a cached HttpClient.";
            } else {
                try {
                    // The new client gets a trust manager bound to this host and port, the
                    // caller's key manager, the cached user agent and the shared cookie store.
                    httpClient = m_authManDependencies.getClientDependencies().createHttpClient(
                            HttpObjectBuilder.createTrustManager(serverCertValidator, hostname, port),
                            keyManager,
                            0,
                            0,
                            true,
                            false,
                            true,
                            m_UserAgent,
                            getGlobalCookieJar()
                    );

                    // add to cache
                    m_httpClientMap.put(key, httpClient);

                    msg += "created a new HttpClient.";
                } catch (SystemException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            Utils.amLog("HttpObjectCache %s. There are %s cached items.", msg, m_httpClientMap.size());

           // A new wrapper is made on every call, pairing the shared client with this caller's key
           // manager.
           return new ProxyAwareHttpClient(httpClient, keyManager);
        }
    }

    /**
     * The same store instance is passed to every client this cache creates.
     */
    public FancyCookieStore getGlobalCookieJar() {
        return m_cookieStore;
    }
}
