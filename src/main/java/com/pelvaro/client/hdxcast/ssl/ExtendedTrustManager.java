/*
 * Wraps the platform's default X509 trust manager: server certificate chains are delegated to it,
 * and any rejection is logged and rethrown, while client chain checks only log. If the default
 * manager could not be obtained, every server check fails with a CertificateException.
 */
package com.pelvaro.client.hdxcast.ssl;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ExtendedTrustManager implements X509TrustManager{

  /**
   * Null when the factory could not be created or initialised; validate then rejects every chain.
   */
  private X509TrustManager mDefaultTM;
  private final static String TAG = "HubScreen";

  public ExtendedTrustManager(){
      TrustManagerFactory tmf = null;
      KeyStore ks = null;
      try {
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the system's default trust
        // store.
        tmf.init((KeyStore)ks);
      } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
      } catch (KeyStoreException e) {
          e.printStackTrace();
      }

      if (tmf != null)
          mDefaultTM = (X509TrustManager)tmf.getTrustManagers()[0];
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
      Log.i(TAG,"getAcceptedIssuers =============");
      return null;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] certs, String authType) {
      Log.i(TAG,"checkClientTrusted =============");
  }
  @Override
  public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
      Log.i(TAG,"checkServerTrusted =============");
      try {
          validate(certs, authType);
      } catch (CertificateException certificateException) {
          Log.i(TAG,"untrusted certificates.");
          // Rethrown unchanged so the TLS handshake fails.
          throw certificateException;
      }
  }
  private void validate(X509Certificate[] x509Certificates, String authType)
          throws CertificateException {
      if (mDefaultTM == null)
          throw new CertificateException("no Default TrustManager");
      else
          mDefaultTM.checkServerTrusted(x509Certificates, authType);
  }
 }
