/*
 * Holds one authentication scheme per host, which callers can store, look up and remove.
 */
package httpauth;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScheme;

public interface AuthSchemeCache {
    AuthScheme get(HttpHost httpHost);

    void put(HttpHost httpHost, AuthScheme authScheme);

    void remove(HttpHost httpHost);
}
