/*
 * Wraps the platform's default X509 trust manager so that server certificate chains are judged by
 * it while each call is logged. The constructor looks up the default manager once.
 * checkServerTrusted passes the chain through validate to that manager and rethrows any rejection
 * after logging it. The client check only logs, and the accepted issuers list is null.
 */
package com.pelvaro.client.pasdk.beacon.ssl;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ExtendedTrustManager implements X509TrustManager {
    private static final String TAG = "BeaconRanger";

    private X509TrustManager mDefaultTM = null;
    
    public ExtendedTrustManager() {
        TrustManagerFactory tmf = null;
        KeyStore ks = null;
       

        // Passing a null KeyStore to init makes the factory use the system's default trust store.
        // If getInstance fails, tmf and mDefaultTM both stay null, so every later server check
        // fails in validate.
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            tmf.init(ks);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        if (null != tmf) {
            // Only the first trust manager the factory returns is kept, and the cast requires it
            // to be an X509TrustManager.
            mDefaultTM = (X509TrustManager) tmf.getTrustManagers()[0];
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        System.out.println("getAcceptedIssuers =============");
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
        Log.i(TAG, "checkClientTrusted =============");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
            throws CertificateException {
        Log.i(TAG, "checkServerTrusted =============");

        try {                      
            validate(x509Certificates, s);
        } catch (CertificateException e) {
            Log.i(TAG, "untrusted certificates.");
            // Rethrowing lets the TLS handshake see the rejection, so the handshake fails.
            throw e;
        }
    }
    
    private void validate(X509Certificate[] x509Certificates, String s)
            throws CertificateException {
        // A missing default manager counts as an untrusted chain rather than a pass.
        if (null == mDefaultTM) {
            throw new CertificateException("no Default TrustManager");
        }
        
        mDefaultTM.checkServerTrusted(x509Certificates, s);
    }
}
