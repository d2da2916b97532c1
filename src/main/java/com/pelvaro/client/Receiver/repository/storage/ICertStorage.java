package com.pelvaro.client.Receiver.repository.storage;

import android.net.http.SslCertificate;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.exceptions.CertStorageException;

import java.security.cert.X509Certificate;

/**
 * The SSL Certificate storage service
 */
public interface ICertStorage {


    /**
     *  Remove the certificate chain associated with the given host
     *  @throws CertStorageException when ssl keystore not initialized successfully
     */
    void clear(@NonNull final String host) throws CertStorageException;

    /**
     *  get the X509 Certificate stored against host
     *  @throws CertStorageException when ssl keystore not initialized successfully
     */
    @Nullable X509Certificate [] getCertificateChain(@NonNull String host) throws CertStorageException;

    /**
     *  Return the SslCertificate stored against host
     */
    @Nullable SslCertificate getSslCertificate(@NonNull String host);

    /**
     *  dump the given certificate chain
     */
    void dumpChain(@NonNull final X509Certificate[] certChain);

    /**
     *  set the ssl certificate chain
     *  @throws CertStorageException when ssl keystore not initialized successfully
     */
    void setKeyEntry(@NonNull String alias, @NonNull byte[] privateKey, @NonNull X509Certificate[] certChain) throws CertStorageException;

    /**
     *  set the sslCertificate against host given
     */
    void setSslEntry(@NonNull String host, @NonNull SslCertificate cert);
}
