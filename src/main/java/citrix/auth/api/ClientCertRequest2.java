package citrix.auth.api;

import java.net.URL;

/**
 * A request for the client certificate's key manager: the store, whether a cached choice must be used,
 * the server's URL, the caller's state and the request's cancellation token.
 */
public class ClientCertRequest2 {

    private final String storeId;
    private final boolean forceUseCachedCert;
    private final URL url;
    private final Object state;
    private final CancellationToken cancellationToken;

    public ClientCertRequest2(String storeId, boolean forceUseCachedCert, URL url, Object state,
            CancellationToken cancellationToken) {
        this.storeId = storeId;
        this.forceUseCachedCert = forceUseCachedCert;
        this.url = url;
        this.state = state;
        this.cancellationToken = cancellationToken;
    }

    public String getStoreId() {
        return storeId;
    }

    public URL getUrl() {
        return url;
    }
}
