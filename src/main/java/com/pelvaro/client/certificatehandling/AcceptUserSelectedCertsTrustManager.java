/*
 * Wraps the platform's default X509 trust manager and, when it rejects a server chain, lets the
 * user decide instead of failing at once. The exception's deepest cause is turned into an error
 * code, and the chain is compared with chains the user already accepted in this process. Only a
 * chain not seen before goes to the registered callback, which gets the leaf certificate and the
 * code. An accepted chain is remembered in memory, and a refused one raises
 * CertificateRejectedByUserException. getInstance(callback) must run before the no-argument
 * getInstance returns anything but null, and checkSSLAccepted lets other classes look up a single
 * certificate among the accepted chains.
 */
package com.pelvaro.client.certificatehandling;

import android.net.http.SslCertificate;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 * This TrustManager will trust any certificates that the user has selected
 * to trust by accepting them in the certificate prompt.
 */
public class AcceptUserSelectedCertsTrustManager implements X509TrustManager
{

    /**
     * Does the normal validation: the first trust manager from the default factory, built over the
     * platform's trusted CAs.
     */
    private X509TrustManager m_standardTrustManager = null;

    /**
     * Chains the user accepted; in this class entries are only ever appended, so an accepted chain
     * stays trusted while the instance lives.
     */
    private ArrayList<X509Certificate[]> m_UserAcceptedCertChains;

    /**
     * Replaced by every getInstance(callback) call, so the most recent caller's prompt is used.
     */
    private ValidateCertificateCallback m_userValidateCertCallback;

    private static AcceptUserSelectedCertsTrustManager m_instance = null;

    /**
     * Held for all of checkServerTrusted, including the time the callback waits for the user, so
     * concurrent handshakes are checked one after another and a chain accepted by one is already
     * in the list for the next.
     */
    private Lock m_syncLock;

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {

    }

    /**
     * Returns normally when the default trust manager accepts the chain, when the chain equals one
     * accepted earlier, or when the user accepts it now; otherwise it throws.
     */
    public void checkServerTrusted(X509Certificate[] certChain, String authType) throws CertificateException
    {
        try
        {
            // The finally block releases the lock on every exit path, including when the rejection
            // exception is thrown.
            m_syncLock.lock();
            m_standardTrustManager.checkServerTrusted(certChain, authType);
        }
        catch (CertificateException certException)
        {
            Exception nestedException = null;
            Exception lastNestedException = null;
            try
            {
                // Walks to the innermost cause; for example, a CertificateException caused by a
                // validator exception caused by CertificateExpiredException ends at the expired
                // one, which getSSLError maps to 1. If any cause is a Throwable that is not an
                // Exception, the cast fails and the null left here makes getSSLError report 3.
                nestedException = (Exception) certException.getCause();
                lastNestedException = certException;

                while (nestedException != null)
                {
                    lastNestedException = nestedException;
                    nestedException = (Exception) nestedException.getCause();
                }
            }
            catch (ClassCastException ce)
            {
                lastNestedException = null;
            }

            // Only the leaf certificate is used, both for the error code and for what the user is
            // shown.
            int sslError = getSSLError(certChain[0], lastNestedException);

            boolean bSeenBefore = false;
            SslCertificate serverCertificate = new SslCertificate(certChain[0]);

            for (X509Certificate[] userAcceptedCertChain : m_UserAcceptedCertChains)
            {
                // deepEquals compares the arrays element by element with X509Certificate.equals,
                // so only the same certificates in the same order count; a chain with a different
                // intermediate prompts again.
                bSeenBefore = java.util.Arrays.deepEquals(userAcceptedCertChain, certChain);
                if (bSeenBefore)
                {
                    break;
                }
            }

            if (bSeenBefore != true)
            {
                // The callback runs while the lock is held and may block until the user answers;
                // true means trust.
                if (m_userValidateCertCallback.promptUserForCertificateChainTrust(serverCertificate, sslError))
                {
                    // Stored so that the same chain passes without a prompt on later handshakes.
                    m_UserAcceptedCertChains.add(certChain);

                }
                else
                {
                    // Being a CertificateException, this fails the handshake like any other
                    // validation error, while callers can tell a user refusal apart by its type.
                    throw new CertificateRejectedByUserException();
                }
            }
        }
        finally
        {
            m_syncLock.unlock();
        }
    }

    /**
     * Get the SSL error code from the exception that is passed in.
     * 
     * @param serverCert
     * @param lastException
     * @return the SSL error code from the exception: 0 not yet valid, 1
     *         expired, 3 untrusted, 5 encoding error.
     */
    private int getSSLError(X509Certificate serverCert, Exception lastException)
    {
        // unless a more specific cause is found, report the certificate as
        // untrusted
        int sslError = 3;
        // With no cause, the result stays 3. An expired or not-yet-valid cause maps directly to 1
        // or 0. For any other cause the leaf is checked again against the current time and then
        // encoded: a chain refused for an unknown root whose leaf has also expired reports 1.
        // Because checkValidity runs first, an expired leaf that also fails to encode still
        // reports 1.
        if (lastException != null)
        {
            if (lastException instanceof java.security.cert.CertificateExpiredException)
            {
                sslError = 1;
            }
            else if (lastException instanceof java.security.cert.CertificateNotYetValidException)
            {
                sslError = 0;
            }
            else
            {
                // check if it is an expired or not yet valid exception

                try
                {
                    serverCert.checkValidity();
                    serverCert.getEncoded();
                }
                catch (CertificateExpiredException e)
                {
                    sslError = 1;

                }
                catch (CertificateNotYetValidException e)
                {
                    sslError = 0;

                }
                catch (CertificateEncodingException e)
                {
                    sslError = 5;

                }
            }
        }

        return sslError;
    }

    /**
     * Synchronized so two threads cannot create two instances; an existing instance keeps its
     * accepted chains and only takes the new callback.
     */
    public static synchronized AcceptUserSelectedCertsTrustManager getInstance(ValidateCertificateCallback userValidateCertCallback) throws NoSuchAlgorithmException,
            KeyStoreException
    {
        if (m_instance == null)
        {
            m_instance = new AcceptUserSelectedCertsTrustManager(userValidateCertCallback);
        }
        else
        {
            m_instance.setCallback(userValidateCertCallback);
        }
        return m_instance;
    }

    /**
     * Not synchronized and creates nothing, so it returns null until the other getInstance has run
     * once.
     */
    public static AcceptUserSelectedCertsTrustManager getInstance()
    {

        return m_instance;
    }

    private void setCallback(ValidateCertificateCallback userValidateCertCallback)
    {
        m_userValidateCertCallback = userValidateCertCallback;

    }

    private AcceptUserSelectedCertsTrustManager(ValidateCertificateCallback userValidateCertCallback) throws NoSuchAlgorithmException, KeyStoreException
    {
        // Initialize a default TrustManager
        // We will let the default TrustManager validate the certificates and if
        // they're not
        // valid, we'll check if the user wants to trust the certificate.
        KeyStore keyStore = null;
        // Passing a null KeyStore to init makes the factory use the platform's default trusted CA
        // store.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);

        m_standardTrustManager = (X509TrustManager) factory.getTrustManagers()[0];

        m_UserAcceptedCertChains = new ArrayList<X509Certificate[]>();

        m_userValidateCertCallback = userValidateCertCallback;

        m_syncLock = new ReentrantLock();

    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }

    /**
     * True when any certificate in any accepted chain (leaf, intermediate or root) matches sslCert
     * under SslCertificateComparision, that is, by subject, issuer and validity dates. The break
     * only leaves the inner loop, but once the result is true it stays true.
     */
    public boolean checkSSLAccepted(SslCertificate sslCert)
    {
        boolean bSeenBefore = false;

        for (X509Certificate[] userAcceptedCertChain : m_UserAcceptedCertChains)
        {
            for (X509Certificate x509Cert : userAcceptedCertChain)
            {
                // Null entries in a stored chain are skipped.
                if (x509Cert != null)
                {
                    if (SslCertificateComparision.certificateEquals(sslCert, new SslCertificate(x509Cert)))
                    {
                        bSeenBefore = true;
                        break;
                    }
                }
            }
        }

        return bSeenBefore;
    }
}
