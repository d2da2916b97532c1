/*
 * Returns a plain javax SSLSocketFactory from the first security provider that offers TLS,
 * skipping the one named CCSDK_NAME. ExtendedTrustManager checks server chains, and no key
 * managers are passed. Unlike the HttpClient path, nothing is cached: each call builds a new trust
 * manager and SSLContext.
 */
package com.pelvaro.client.hdxcast.ssl;

import android.util.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLSocketHelper {
    private static final String CCSDK_NAME = "CitrixJSSE";

      public static SSLSocketFactory getSSLSocketFactory() throws SSLFactoryException {
          X509TrustManager tm = new ExtendedTrustManager();
          Provider[] providersList = Security.getProviders();
          SSLSocketFactory mSF = null;
          for (int providerIndex = 0; providerIndex < providersList.length; providerIndex++) {
              // Provider names are compared ignoring case. Providers lacking TLS are passed over
              // unless one is last, in which case SSLFactoryException ends the search.
              if (!providersList[providerIndex].getName().equalsIgnoreCase(CCSDK_NAME)) {
                  try {
                      SSLContext sslc = null;
                      sslc = SSLContext.getInstance("TLS", providersList[providerIndex]);
                      Log.i("HubScreen", "createJavaSSLSocketFactory.provider=" + providersList[providerIndex]);
                      sslc.init(null,
                              new TrustManager[] { tm },
                              null);
                      mSF = sslc.getSocketFactory();
                      // Stops at the first provider whose context initialises.
                      break;
                  }
                  catch (NoSuchAlgorithmException e) {
                      if (providerIndex == providersList.length - 1) {
                          throw new SSLFactoryException("No available provider found!");
                      }
                  }
                  catch (KeyManagementException e) {
                      e.printStackTrace();
                      // A KeyManagementException from init ends the search immediately, carrying
                      // its message and cause.
                      throw new SSLFactoryException(e.getMessage(), e.getCause());
                  }
              }
          }
          return mSF;
      }
}
