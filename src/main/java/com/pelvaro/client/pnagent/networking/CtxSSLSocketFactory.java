/*
 * Holds one process-wide TLS socket factory whose trust decisions go through a
 * CtxsX509TrustManager wrapped around a certificate validation callback. Callers run instantiate
 * before getSSLSocketFatory, which returns null until then.
 */
package com.pelvaro.client.pnagent.networking;

import com.pelvaro.client.certificatehandling.CtxsX509TrustManager;
import com.pelvaro.client.certificatehandling.ValidateCertificateCallback;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class CtxSSLSocketFactory
{
    private static SSLContext m_sslContext = null;
    private static SSLSocketFactory m_sslSocketFactory = null;
    
    private CtxSSLSocketFactory()
    {
    }
    
    public static void instantiate(ValidateCertificateCallback validateCertCallback)  throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException
    {
        if ( m_sslContext == null )
        {
            CtxsX509TrustManager trustManager = new CtxsX509TrustManager(validateCertCallback);
            TrustManager[] mytm = { trustManager } ;
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make init use the platform defaults for
            // both; only the trust check is replaced.
            ctx.init(null, mytm, null);
            m_sslSocketFactory = ctx.getSocketFactory();
        }
    }
    
    public static SSLSocketFactory getSSLSocketFatory()
    {
        return m_sslSocketFactory;
    }
}
