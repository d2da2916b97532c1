/*
 * Keeps process-wide key and trust managers and, on the first request, builds from them a single
 * cached TLS socket factory. The setters must run before the first getSocketFactory call. After
 * that the cached factory is returned and is not rebuilt when the managers change. If building
 * fails, the platform default SSL socket factory is cached instead, without the client
 * certificate.
 */
package com.pelvaro.mvpn.mitm2;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import logging.Logger2;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

public abstract class ClientCertSocketFactory extends SocketFactory {


    private static TrustManager[] trustManagers;
    private static KeyManager[] keyManagers;
    private static SocketFactory socketFactory;
    private static BrowserCompatHostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
    private static Logger2 logger;


    static {
        logger = Logger2.getInstance();
    }

    /**
     * Synchronized so that concurrent first calls create only one factory; a cached fallback is
     * never retried.
     */
    public static synchronized SocketFactory getSocketFactory(Context context) {
        if (socketFactory != null) {
            return socketFactory;
        }
        try {
            socketFactory = createSslSocketFactory();
        } catch (Exception e) {
            logger.error("MVPN-MITM-ClientCertSSL", "Import client cert to keystore failed. Hence client cert during ssl handshake can fail");
            socketFactory = SSLSocketFactory.getDefault();
        }
        return socketFactory;
    }

    public static void setKeyManagers(KeyManager[] keyManagers) {
        ClientCertSocketFactory.keyManagers = keyManagers;
    }

    public static void setTrustManagers(TrustManager[] trustManagers) {
        ClientCertSocketFactory.trustManagers = trustManagers;
    }

    public static KeyManager[] getKeyManagers() {
        return keyManagers;
    }
    public static TrustManager[] getTrustManagers(){
        return trustManagers;
    }

    /**
     * A null key or trust manager array makes SSLContext.init use the installed defaults for that
     * part, and the null random source selects the default.
     */
    private static SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, trustManagers, null);
        return sslContext.getSocketFactory();
    }

    /**
     * SSLException with no detail message; because it is non-static, it needs an instance of the
     * enclosing class.
     */
    public class CertSslException extends SSLException {
        protected CertSslException() {
            super((String) null);
        }


    }


}
