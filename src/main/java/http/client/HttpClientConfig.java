/*
 * Holds the settings the client factory uses to build a client: trust and key managers, whether
 * gzip and cookie handling are added, the cookie store, and one set of HTTP parameters. The
 * parameters are created with each instance and fixed at HTTP/1.1 in the constructor; the setters
 * write timeouts, user agent and redirect handling into that same object, which the factory hands
 * to both the connection manager and the client.
 */
package http.client;

import com.pelvaro.client.Receiver.util.UserAgent;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientConfig {

    private final BasicHttpParams params = new BasicHttpParams();
    private final X509TrustManager trustManager;
    private final KeyManager keyManager;
    private final boolean gzipSupport;
    private final boolean overrideCookies;
    private final CookieStore cookieStore;

    public HttpClientConfig(final X509TrustManager trustManager, final KeyManager keyManager, boolean addGzipSupport, boolean cookieHandling, final CookieStore cookieStore) {
        this.trustManager = trustManager;
        this.keyManager = keyManager;
        this.gzipSupport = addGzipSupport;
        this.overrideCookies = cookieHandling;
        this.cookieStore = cookieStore;
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    }

    public void setHandleRedirects(boolean handleRedirects){
        // The value is boxed and stored client-wide under the standard redirect-handling parameter
        // key.
        params.setParameter("http.protocol.handle-redirects",handleRedirects);
    }

    public CookieStore getCookieStore() {
        return this.cookieStore;
    }

    public BasicHttpParams getParams() {
        return params;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    public boolean isGzipSupport() {
        return gzipSupport;
    }

    public boolean isOverrideCookies() {
        return overrideCookies;
    }

    /**
     * Zero or negative values fall back to 10000 ms, e.g. 0 gives 10000 and 3000 stays 3000.
     */
    public void setConnectionTimeout(final int timeout) {
        final int cnnTimeout = (timeout <= 0)
                ? (10 * 1000)
                : timeout;
        HttpConnectionParams.setConnectionTimeout(params, cnnTimeout);
    }

    /**
     * Zero or negative values fall back to 5 × 60 × 1000 = 300000 ms, five minutes of socket read
     * time.
     */
    public void setSocketTimeout(final int timeout) {
        final int skTimeout = (timeout <= 0)
                ? (5 * 60 * 1000)
                : timeout;
        HttpConnectionParams.setSoTimeout(params, skTimeout);
    }

    /**
     * A null or empty agent is replaced by the default from UserAgent.getUserAgent().
     */
    public void setUserAgent(final String newUserAgent) {
        final String userAgent = (newUserAgent == null ||newUserAgent.isEmpty()) ?
                UserAgent.getUserAgent()
                :
                newUserAgent;
        HttpProtocolParams.setUserAgent(params, userAgent);
    }

    @Override
    public String toString() {
        return "HttpClientParams{" +
                "mParams=" + params +
                ", mHeaderOverrideCookies=" + overrideCookies +
                ", mCookieStore=" + cookieStore +
                ", mAddGZipSupport=" + gzipSupport +
                '}';
    }
}
