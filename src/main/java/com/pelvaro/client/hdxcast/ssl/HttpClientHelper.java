/*
 * Builds Apache HttpClient instances with a thread-safe connection manager, whose http scheme uses
 * plain sockets and whose https scheme uses HttpClientSocketFactory backed by
 * ExtendedTrustManager. One client for heartbeat traffic is cached in a static field and built on
 * first request with a 10-second connection timeout. invalidClientForHB drops that client so the
 * next getClientForHB builds a fresh one.
 */
package com.pelvaro.client.hdxcast.ssl;

import android.util.Log;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientHelper {
    public static final int HTTP_PORT = 55555;
    /**
     * Changed through setHttpsPort, but a cached heartbeat client keeps the port it was built
     * with. For example, setHttpsPort(443) followed by invalidClientForHB makes the next heartbeat
     * client register https on 443.
     */
    private static int HTTPS_PORT = 55556;
    private static HttpClient clientForHB;

    public static void setHttpsPort(int port) {
        HTTPS_PORT = port;
    }

    public static void invalidClientForHB() {
        clientForHB = null;
    }

    public static int getHttpsPort() {
        return HTTPS_PORT;
    }

    public static HttpClient getHttpClient(HttpParams params, 
                                           int httpPort, int httpsPort) throws SSLFactoryException {
        // A new trust manager and socket factory are created for each client, and the key manager
        // argument is null.
        HttpClientSocketFactory<SSLSocketFactory> sf =
                HttpClientSocketFactory.Impl.createJavaSSLSocketFactory(new ExtendedTrustManager(), null);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
        schemeRegistry.register(new Scheme("https", sf, httpsPort));
        ThreadSafeClientConnManager tScm = new ThreadSafeClientConnManager(params, schemeRegistry) {
            @Override
            protected void finalize() throws Throwable {
                // Finalization work is handed off to a separate thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            super.finalize();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }).start();
            }
        };
        HttpClient httpClient = (HttpClient) new DefaultHttpClient(tScm, params);
        return httpClient;
    }

    public static HttpClient getClientForHB() throws SSLFactoryException {
        if (clientForHB == null) {
            Log.i("HubScreen", "getClientForHB.in");
            HttpParams params = new BasicHttpParams();
            // The value is in milliseconds. Only the connection timeout is set, so getSoTimeout
            // reads 0 in connectSocket.
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            clientForHB = getHttpClient(params, HTTP_PORT, getHttpsPort());
        }
        return clientForHB;
    }
}
