/*
 * Keeps private keys with their certificate chains in an empty, in-memory KeyStore of the
 * platform's default type. Android SslCertificate objects go into a separate map under the same
 * alias strings. If the KeyStore could not be created, the key-entry methods throw
 * CertStorageException, while the SSL map keeps working. clear removes an alias from both stores.
 */
package com.pelvaro.client.Receiver.repository.storage;

import android.net.http.SslCertificate;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Receiver.exceptions.CertStorageException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Certificate storage support through default KeyStore type
 */

public class CertStorage implements ICertStorage {
    private static final String TAG = "CertStorage";
    private static final boolean DEBUG = false;

    /**
     * Stays null when getInstance fails; each KeyStore method checks for that and throws instead.
     */
    private KeyStore mKeyStore = null;

    @NonNull
    private final Map<String, SslCertificate> mSslCertificateMap;

    public CertStorage() {
        String ksType = KeyStore.getDefaultType();
        try {
            mKeyStore = KeyStore.getInstance(ksType);
            // Loading with a null stream and password initialises an empty key store rather than
            // reading one from a file.
            mKeyStore.load(null, null);
        } catch(KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            e.printStackTrace();
        }
        mSslCertificateMap = new HashMap();
    }

    /**
     * The key bytes go in as already protected key data, so no password is passed; KeyStore
     * failures are rethrown as CertStorageException with the original message and cause.
     */
    public void setKeyEntry(@NonNull final String alias, @NonNull final byte[] key, @NonNull final X509Certificate[] chain) throws CertStorageException {
        if(mKeyStore == null) {
            throw new CertStorageException("Cannot Store as CertStore has no Storage Options");
        } else {
            try {
                mKeyStore.setKeyEntry(alias, key, chain);
            } catch(KeyStoreException e){
                e.printStackTrace();
                throw new CertStorageException(e.getMessage(), e.getCause());
            }
        }
    }

    public void setSslEntry(@NonNull final String alias, @NonNull final SslCertificate certificate) {
        mSslCertificateMap.put(alias, certificate);
    }

    public X509Certificate[] getCertificateChain(@NonNull final String alias) throws CertStorageException {
        if(mKeyStore == null) {
            throw new CertStorageException("Cannot load as CertStore has no Storage Options");
        } else {
            try {
                // KeyStore returns null for an unknown alias, so this method then returns null
                // rather than throwing.
                return (X509Certificate[])mKeyStore.getCertificateChain(alias);
            } catch (KeyStoreException e) {
                e.printStackTrace();
                throw new CertStorageException(e.getMessage(), e.getCause());
            }
        }
    }

    @Nullable
    public SslCertificate getSslCertificate(@NonNull final String alias) {
        return mSslCertificateMap.get(alias);
    }

    /**
     * The KeyStore entry is deleted first; if that throws, the SSL certificate for the alias stays
     * in the map.
     */
    public void clear(@NonNull final String alias) throws CertStorageException {
        if(mKeyStore ==null) {
            throw new CertStorageException("Cannot delete as CertStore has no Storage Options");
        } else {
            try {
                mKeyStore.deleteEntry(alias);
            } catch(KeyStoreException e){
                e.printStackTrace();
                throw new CertStorageException(e.getMessage(), e.getCause());
            }
        }
        mSslCertificateMap.remove(alias);
    }

    /**
     * Logs the chain length and each certificate in order; a null chain logs nothing.
     */
    public void dumpChain(@NonNull final X509Certificate[] chain) {
        if(chain != null) {
            Log.i(TAG, "Chain Length:"+chain.length);
            for(int i=0; i<chain.length; i++ ) {
                Log.i(TAG, "Cert["+i+"]:"+chain[i].toString());
            }
        }
    }
}
