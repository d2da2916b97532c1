package com.pelvaro.client.Receiver.repository.managers;

import android.net.http.SslCertificate;
import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.client.Receiver.exceptions.CertStorageException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.storage.CertStorage;
import com.pelvaro.client.Receiver.repository.storage.ICertStorage;
import com.pelvaro.client.Receiver.repository.validators.ServerCertValidator;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Deals with how the client validates Server cert for a given store
 */
public class ServerCertManager
{
    private final String TAG = "SCManager";

    private final ICertStorage mStorage;

    /**
     * Caches one validator per store id; blocking validators are never put in here.
     */
    private ConcurrentHashMap<String, AMParams.IServerCertValidator> mMap = new ConcurrentHashMap<>();

    /**
     * Not volatile, so a change from one thread is not guaranteed to be seen by another at once.
     */
    private boolean mBlockAll;


    private ServerCertManager()
    {
        mBlockAll = false;
        mStorage = new CertStorage();
    }

    public static ServerCertManager getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    private boolean isBlockAll()
    {
        return mBlockAll;
    }

    /**
     * Sets the flag to block all communication
     *
     * @param blockAll {@code true} if you want to block all communication
     */
    public void setBlockAll(final boolean blockAll)
    {
        mBlockAll = blockAll;
    }

    public void clearStorage()
    {
        // While blocking all, stored certificates are kept rather than cleared.
        if (!isBlockAll())
        {
            for (AMParams.IServerCertValidator validator : mMap.values())
            {
                try
                {
                    // A failure for one alias is logged and the loop goes on with the remaining
                    // validators.
                    mStorage.clear(validator.getAlias());
                }
                catch (CertStorageException e)
                {
                    e.printStackTrace();
                    Log.e(TAG, "Cannot clear storage for:" + validator.getAlias());
                }
            }
        }
    }

    /**
     * This method will return validator for a given store id either from existing map or create new
     *
     * @param storeId - store id for which the validator is required
     * @return - validator
     */
    public AMParams.IServerCertValidator getValidator(@NonNull final String storeId)
    {
        AMParams.IServerCertValidator tempValidator = mMap.get(storeId);

        // Check and put are not atomic, so two threads asking for the same new store id can each
        // build a validator, and the later put wins.
        if (tempValidator == null)
        {
            // Blocking only affects store ids with no cached validator; validators already in the
            // map are still returned while blocking all.
            if (!isBlockAll())
            {
                tempValidator = new ServerCertValidator(storeId, mStorage);
                mMap.put(storeId, tempValidator);
            }
            else
            { //Blocking all, hand out a validator that rejects everything
                // A new blocking validator is made on each call and not cached, so lifting the
                // block lets later calls create real validators.
                tempValidator = new BlockAllValidator();
            }
        }
        return tempValidator;
    }

    /**
     * This method will check only the keystore certs
     *
     * @param alias the Key alias
     * @return true if the alias is present in the keystore else false
     */
    public boolean isCertificateTrusted(final String alias)
    {
        boolean trusted = false;
        try
        {
            // Either a stored SSL certificate or a stored chain is enough to count as trusted;
            // storage errors count as not trusted.
            if (mStorage.getSslCertificate(alias) != null || mStorage.getCertificateChain(alias) != null)
            {
                trusted = true;
            }
        }
        catch (CertStorageException e)
        {
            Log.e(TAG, "isCertificateTrusted: ", e);
        }

        return trusted;
    }

    /**
     * Holder idiom: the single instance is created on first getInstance call, and class loading
     * makes that thread-safe.
     */
    private static class LazyHolder
    {
        static final ServerCertManager INSTANCE = new ServerCertManager();
    }

    private final class BlockAllValidator implements AMParams.IServerCertValidator
    {
        @Override
        public void validate(String hostname, int port, X509Certificate[] chain, String authType) throws CertificateException
        {
            throw new CertificateException("Blocking all validation:" + hostname);
        }

        @Override
        public void validate(String hostname, X509Certificate[] chain, String authType, Socket socket) throws CertificateException
        {
            throw new CertificateException("Blocking all validation socket:" + hostname);
        }

        @Override
        public String getAlias()
        {
            // Returns null because no storage alias belongs to it, so callers must not use this
            // alias as a storage key.
            return null;
        }

        @Override
        public void validate(@NonNull final String hostname, @NonNull final SslCertificate certificate) throws CertificateException
        {
            throw new CertificateException("Blocking all validation socket:" + hostname);
        }
    }
}
