/*
 * Checks client and server X.509 certificate chains by handing each check to the platform's
 * default X509TrustManager, which is looked up once and then cached. getInstance hands out one
 * shared instance. If the default trust manager cannot be found, the check methods throw
 * CertificateException, while getAcceptedIssuers returns an empty array instead.
 */
package com.pelvaro.client.certificatehandling;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AcceptAllTrustManager implements X509TrustManager {
    private static AcceptAllTrustManager m_instance = null;
    private X509TrustManager m_defaultTrustManager = null;

    private AcceptAllTrustManager() {
    }

    /**
     * Synchronized so that concurrent first calls do not race on the cached field. A failed lookup
     * leaves the field null, so the next call tries again.
     */
    private synchronized X509TrustManager getDefaultTrustManager() throws CertificateException {
        if (m_defaultTrustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory fall back to the platform's default trust
                // store.
                factory.init((KeyStore) null);
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        m_defaultTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            if (m_defaultTrustManager == null) {
                throw new CertificateException("No default X509TrustManager available");
            }
        }
        return m_defaultTrustManager;
    }

    public void checkClientTrusted(X509Certificate[] certChain, String authType)
            throws CertificateException {
        getDefaultTrustManager().checkClientTrusted(certChain, authType);
    }

    public void checkServerTrusted(X509Certificate[] certChain, String authType)
            throws CertificateException {
        getDefaultTrustManager().checkServerTrusted(certChain, authType);
    }

    public static AcceptAllTrustManager getInstance() {
        if (m_instance == null) {
            m_instance = new AcceptAllTrustManager();
        }
        return m_instance;
    }

    /**
     * Failures become an empty array here because this interface method cannot throw
     * CertificateException.
     */
    public X509Certificate[] getAcceptedIssuers() {

        try {
            return getDefaultTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            return new X509Certificate[0];
        }
    }
}
