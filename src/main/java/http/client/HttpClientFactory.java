/*
 * Builds a DefaultHttpClient from an HttpClientConfig: plain sockets on port 80 for http, a TLS
 * socket factory made from the config's trust manager on 443 for https, and a thread-safe
 * connection manager. Depending on the config it adds gzip request and response interceptors and
 * swaps the built-in cookie interceptor for CookieInterceptor, then attaches the config's cookie
 * store. The last client built is kept in a static field, which clearCertificateSelection uses to
 * reset a smart-card certificate choice.
 */
package http.client;

import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.client.Receiver.exceptions.HttpClientException;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;
import com.pelvaro.client.Receiver.repository.smartcard.SmartcardCertificateSelector;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.TlsSocketFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.RequestAddCookies;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.HttpContext;

public class HttpClientFactory {

    /**
     * Each createClient call overwrites this, so only the most recently built client is reachable
     * here.
     */
    static HttpClient client;

    /**
     * The built-in cookie interceptor is removed first; otherwise both it and CookieInterceptor
     * would add Cookie headers.
     */
    private static void installCookieHandling(DefaultHttpClient httpClient) {
        httpClient.removeRequestInterceptorByClass(RequestAddCookies.class);
        httpClient.addRequestInterceptor(new CookieInterceptor());
    }

    /**
     * An Accept-Encoding already set by the caller is kept untouched.
     */
    private static void addAcceptEncoding(final HttpRequest request, final HttpContext context) {
        if (!request.containsHeader("Accept-Encoding")) {
            request.addHeader("Accept-Encoding", "gzip");
        }
    }

    /**
     * Each Content-Encoding element is checked, and the entity is wrapped once at the first "gzip"
     * match, e.g. "gzip" or "GZIP"; responses with no entity or no encoding header pass through
     * unchanged.
     */
    private static void decodeGzipResponse(final HttpResponse response, final HttpContext context) {
        final HttpEntity entity = response.getEntity();
        if (entity != null) {
            final Header ceheader = entity.getContentEncoding();
            if (ceheader != null) {
                final HeaderElement[] codecs = ceheader.getElements();
                for (final HeaderElement codec : codecs) {
                    if ("gzip".equalsIgnoreCase(codec.getName())) {
                        response.setEntity(new GzipHttpEntity(response.getEntity()));
                        return;
                    }
                }
            }
        }
    }

    private static void installInterceptors(DefaultHttpClient httpClient) {
        httpClient.addRequestInterceptor(HttpClientFactory::addAcceptEncoding);
        httpClient.addResponseInterceptor(HttpClientFactory::decodeGzipResponse);
    }

    /**
     * Acts only when a client exists and its https factory is the SSL factory type with a
     * selector; a selector that is not a smart-card selector fails the cast and is just logged.
     */
    public static void clearCertificateSelection() {
        if (client != null) {
            Scheme scheme = client.getConnectionManager().getSchemeRegistry().getScheme("https");
            SocketFactory factory = scheme.getSocketFactory();
            if (factory instanceof CitrixSSLSocketFactory) {
                final CitrixSSLSocketFactory sslSocketFactory = ((CitrixSSLSocketFactory) factory);
                if (sslSocketFactory.getClientCertificateSelector() != null) {
                    try {
                        ((SmartcardCertificateSelector) sslSocketFactory.getClientCertificateSelector()).resetSelection();
                    } catch (ClassCastException e) {
                        AppLogger.info("HttpClientHelper", AppLogger.stackTraceOf(e));
                    }
                }
            }
        }
    }

    public static HttpClient createClient(final HttpClientConfig config, final Boolean withSmartCard)
            throws HttpClientException {
        TlsSocketFactory tlsFactory =
                TlsSocketFactory.TlsSocketFactoryImpl.createSocketFactory(config.getTrustManager());

        SchemeRegistry schemeRegistry = new SchemeRegistry();

        CitrixSSLSocketFactory citrixSslSockFactory;

        try {
            // A failure to obtain the SSL factory is logged and rethrown as HttpClientException
            // with the same message.
            citrixSslSockFactory = (CitrixSSLSocketFactory) tlsFactory.getSslSocketFactory();
        } catch (SSLFactoryException sslfe) {
            AppLogger.info("HttpClientHelper", AppLogger.stackTraceOf(sslfe));
            throw new HttpClientException(sslfe.getMessage());
        }

        // The smart-card selector is set on the TLS factory before that factory is registered for
        // https.
        if (withSmartCard) {
            tlsFactory.setClientCertificateSelector(SmartcardCertificateSelector.getInstance());
        }

        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", tlsFactory, 443));

        ThreadSafeClientConnManager connManager =
                new ThreadSafeClientConnManager(config.getParams(), schemeRegistry) {

                    @Override
                    protected void finalize() {
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    super.finalize();
                                } catch (Throwable t) {
                                    AppLogger.info("HttpClientHelper", AppLogger.stackTraceOf(t));
                                }
                            }
                        });
                        t.start();

                    }
                };


        // The same parameter object from the config is shared by the connection manager and the
        // client.
        DefaultHttpClient httpClient = new DefaultHttpClient(connManager, config.getParams());

        if (config.isGzipSupport()) {
            installInterceptors(httpClient);
        }

        if (config.isOverrideCookies()) {
            installCookieHandling(httpClient);
        }

        // The config's store is attached whether or not cookie handling is on; CookieInterceptor
        // reads it from the request context.
        httpClient.setCookieStore(config.getCookieStore());

        client = httpClient;

        return httpClient;
    }

}
