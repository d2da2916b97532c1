/*
 * Declares certificate persistence keyed by alias. Single Android SslCertificate objects are
 * stored and loaded apart from X509 chains, and chains can be deleted by passing the chain itself.
 * Reading a chain and writing one, which takes raw bytes along with the chain, may fail with
 * CertStorageException.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.net.http.SslCertificate;

import com.pelvaro.client.Receiver.exceptions.CertStorageException;

import java.security.cert.X509Certificate;

public interface CertificateStorage2 {

    void deleteCertificateChain(X509Certificate[] chain);

    SslCertificate loadCertificate(String alias);

    X509Certificate[] getCertificateChain(String alias) throws CertStorageException;

    void storeCertificate(String alias, SslCertificate certificate);

    void storeCertificateChain(String alias, byte[] data, X509Certificate[] chain) throws CertStorageException;
}
