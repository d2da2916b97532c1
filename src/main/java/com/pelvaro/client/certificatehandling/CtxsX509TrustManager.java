/*
 * Decides whether a server's certificate chain is accepted during a TLS handshake. The platform's
 * default trust manager is tried first. Only when it rejects the chain does the code check chains
 * the user approved earlier on this instance, and then ask the user through the supplied callback.
 * Approved chains are held only in this object's in-memory list, so a new instance asks again.
 */
package com.pelvaro.client.certificatehandling;

import android.net.http.SslCertificate;
import android.net.http.SslError;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CtxsX509TrustManager implements X509TrustManager
{
    private X509TrustManager m_standardTrustManager = null;
    private ArrayList<X509Certificate[]> m_UserAcceptedCertChains;
    private ValidateCertificateCallback m_userValidateCertCallback;

    public CtxsX509TrustManager(ValidateCertificateCallback userValidateCertCallback) throws NoSuchAlgorithmException, KeyStoreException
    {
        KeyStore keyStore = null;

        // Initialising the factory with a null KeyStore makes it use the platform's default
        // trusted CA certificates, and the first trust manager it returns is taken as the X509
        // one.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);

        m_standardTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
        m_UserAcceptedCertChains = new ArrayList<X509Certificate[]>();
        m_userValidateCertCallback = userValidateCertCallback;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        // do nothing
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        try
        {
            m_standardTrustManager.checkServerTrusted(chain, authType);

        } catch (CertificateException e)
        {
            // Do we have that certificate already in the list of certificates accepted by the user
            for (X509Certificate[] certChain : m_UserAcceptedCertChains)
            {
                // A stored chain matches only if it has the same length and every certificate is
                // equal at the same position, so a stored 3-certificate chain never matches a
                // 2-certificate one.
                if (certChain != null && certChain.length == chain.length)
                {
                    int i;

                    for (i = 0; i < chain.length; i++)
                    {
                        if (certChain[i].equals(chain[i]) != true)
                            break;
                    }

                    // i reaches chain.length only when no pair differed, meaning this exact chain
                    // was approved before, so the check passes without prompting.
                    if (i == chain.length)
                        return;
                }

            }

            // Ask user if s/he wants to accept that certificate
            if (m_userValidateCertCallback.promptUserForCertificateChainTrust(new SslCertificate(chain[0]), SslError.SSL_UNTRUSTED) == true)
            {
                // Remembering the approved chain lets the same chain pass later checks without
                // asking again.
                m_UserAcceptedCertChains.add(chain);
            } else
            {
                // Throwing here makes the handshake fail for a chain the user declined.
                throw new CertificateException("Certificate rejected by user");
            }
        }
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }

}
