package com.pelvaro.client.Receiver.repository.storage;

import android.net.http.SslCertificate;

import com.pelvaro.client.Receiver.exceptions.CertStorageException;
import com.pelvaro.client.Receiver.util.AppLogger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * SSLCertificate storage contains a map of storeUrl-certificate pairs.
 */
public class CertificateStorage implements CertificateStorage2
{
  /**
   * KeyStore of the default type for storing certificate chains.
   */
  private KeyStore keyStore = null;

  /**
   * Per-host SslCertificate cache, kept only in memory for the lifetime of this instance.
   */
  private final Map sslCertificates;

  /**
   * Constructor to initialize internal storage.
   */
  public CertificateStorage()
  {
    // If creating or loading the keystore fails, the exception is only logged. keyStore can then
    // be left null or not loaded, and the chain methods throw CertStorageException.
    String type = KeyStore.getDefaultType();
    try
    {
      keyStore = KeyStore.getInstance(type);
      // Loading with a null stream creates an empty keystore, so chains stored here do not outlive
      // this object.
      keyStore.load(null, null);
    }
    catch (KeyStoreException | NoSuchAlgorithmException
        | CertificateException | IOException ex)
    {
      AppLogger.info("CertStorage", AppLogger.stackTraceOf(ex));
    }

    sslCertificates = new HashMap();
  }

  /**
   * Stores the certificate in store cache.
   *
   * @param host        host url of store.
   * @param certificate the certificate to store.
   */
  @Override
  public void storeCertificate(String host, SslCertificate certificate)
  {
    // A later call for the same host replaces the earlier certificate; loadCertificate returns
    // null for an unknown host.
    sslCertificates.put(host, certificate);
  }

  /**
   * Returns the SSL certificate of the store.
   *
   * @param host host url of store.
   * @return SSL certificate of store from cache.
   */
  @Override
  public SslCertificate loadCertificate(String host)
  {
    return (SslCertificate) sslCertificates.get(host);
  }

  /**
   * Stores the certificate chain to built in keystore.
   *
   * @param host             host url of store.
   * @param prvKeyStoreBytes the private key associated with certificate chain.
   * @param certChain        the certificate chain signed with the private key.
   * @throws CertStorageException
   */
  @Override
  public void storeCertificateChain(String host, byte[] prvKeyStoreBytes,
      X509Certificate[] certChain) throws CertStorageException
  {
    if (keyStore != null)
    {
      try
      {
        // An existing entry under the same host alias is overwritten. The KeyStoreException is
        // wrapped, and its cause, not the exception itself, is passed on.
        keyStore.setKeyEntry(host, prvKeyStoreBytes, certChain);
      }
      catch (KeyStoreException exception)
      {
        AppLogger.info("CertStorage", AppLogger.stackTraceOf(exception));
        throw new CertStorageException(exception.getMessage(),
            exception.getCause());
      }
    }
    else
    {
      throw new CertStorageException(
          "Cannot Store as CertStore has no Storage Options");
    }
  }

  /**
   * Currently delete certificate chain API deletes nothing; it only logs the chain.
   *
   * @param certChain chain of X509Certificates.
   */
  @Override
  public void deleteCertificateChain(X509Certificate[] certChain)
  {
    if (certChain == null)
    {
      return;
    }

    AppLogger.warn("CertStorage", "Chain Length:" + certChain.length);
    for (int i = 0; i < certChain.length; ++i)
    {
      AppLogger.warn("CertStorage",
          "Cert[" + i + "]:" + certChain[i].toString());
    }
  }

  /**
   * Loads the certificate chain from the built in keystore.
   *
   * @param host host url of store.
   * @return certChain chain of X509Certificates if found else null.
   * @throws CertStorageException
   */
  @Override
  public X509Certificate[] getCertificateChain(String host)
      throws CertStorageException
  {
    if (keyStore != null)
    {
      try
      {
        // KeyStore returns null when no chain is stored under this host, and that null is passed
        // straight back to the caller.
        return (X509Certificate[]) keyStore.getCertificateChain(host);
      }
      catch (KeyStoreException exception)
      {
        AppLogger.info("CertStorage", AppLogger.stackTraceOf(exception));
        throw new CertStorageException(exception.getMessage(),
            exception.getCause());
      }
    }
    else
    {
      throw new CertStorageException(
          "Cannot load as CertStore has no Storage Options");
    }
  }
}
