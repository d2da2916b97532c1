/*
 * Builds Apache HttpClient instances whose https scheme uses a TLS socket factory backed by
 * ExtendedTrustManager, and caches one such client for heartbeat requests. getHttpClient makes a
 * fresh client, trust manager and connection manager on every call. getHttpClientForHeartbeat
 * builds its client once, with a 10-second connect timeout and the HTTPS port current at that
 * moment. The cached client keeps the port it was built with, so after setHttpsPort,
 * invalidClientForHB must be called before the next heartbeat client uses the new port.
 */
package com.pelvaro.client.pasdk.beacon.ssl;

import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;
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
     * Can change at run time, but the new value is read only when a client is built.
     */
    private static int HTTPS_PORT = 55556;

    public static void setHttpsPort(int httpsPort) {
        HTTPS_PORT = httpsPort;
    }

    public static int getHttpsPort() {
        return HTTPS_PORT;
    }

    private static HttpClient httpClient;

    public static void invalidClientForHB() {
        // Clearing the reference makes getHttpClientForHeartbeat build a new client on its next
        // call.
        httpClient = null;
    }

    public static HttpClient getHttpClient(HttpParams httpParams,
            int httpPort, int httpsPort) throws SSLFactoryException {
        // No key manager is passed, so the TLS context falls back to the provider's default key
        // managers.
        HttpClientSocketFactory<SSLSocketFactory> httpClientSocketFactory = HttpClientSocketFactory.Impl
                .createJavaSSLSocketFactory(new ExtendedTrustManager(), null);

        // Plain http on httpPort and TLS https on httpsPort share one thread-safe connection
        // manager, so a single client can serve several threads.
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
        registry.register(new Scheme("https", httpClientSocketFactory, httpsPort));

        ThreadSafeClientConnManager tScm = new ThreadSafeClientConnManager(
                httpParams, registry) {
            @Override
            protected void finalize() throws Throwable {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            super.finalize();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        };

        return new DefaultHttpClient(tScm, httpParams);
    }

    public static HttpClient getHttpClientForHeartbeat() throws SSLFactoryException {
        if (httpClient == null) {
            HttpParams httpParamsHB = new BasicHttpParams() ;
            // 10 * 1000 milliseconds is a 10-second connect limit. No read timeout is set, so
            // getSoTimeout returns its default of 0.
            HttpConnectionParams.setConnectionTimeout(httpParamsHB, 10 * 1000);
            httpClient = HttpClientHelper.getHttpClient(httpParamsHB, HTTP_PORT,
                    HttpClientHelper.getHttpsPort());
            
            Log.i("BeaconRanger", "create httpclient for heartbeat.ssl port=" + HttpClientHelper.getHttpsPort());
        }
        
        return httpClient;
    }
}
