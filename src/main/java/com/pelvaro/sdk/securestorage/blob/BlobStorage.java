/*
 * Encrypts and decrypts named blobs with AES around SecureStorageDatabase, using one 256-bit key
 * from CryptoAPI under a fixed alias for every blob. readBlob decrypts what readCryptoData
 * returns, and writeBlob encrypts before calling writeCryptoData. Crypto errors are logged and
 * returned as null or false instead of thrown.
 */
package com.pelvaro.sdk.securestorage.blob;

import android.content.Context;

import com.pelvaro.sdk.crypto.api.CryptoAPI;
import com.pelvaro.sdk.crypto.api.CryptoData;
import com.pelvaro.sdk.logging.api.Logger;

public abstract class BlobStorage
{
    private static Logger logger = Logger.getLogger("SecureStorage");

    /**
     * Both methods use this crypto type, so blobs written by one method stay readable by the
     * other.
     */
    private static final CryptoAPI.CryptoType cryptoType = CryptoAPI.CryptoType.JAVA_CRYPTO;

    public static byte[] readBlob(Context context, SecureStorageDatabase blobRepository, String name, boolean forApp)
    {
        byte[] bytes = null;

        logger.entering("readBlobFromStorage", name);

        CryptoData cryptoData = blobRepository.readCryptoData(name, forApp);

        if( cryptoData != null )
        {
            CryptoAPI crypto = CryptoAPI.getInstance(context, cryptoType);

            try
            {
                // Uses the same alias and key size as writeBlob, since a blob decrypts only with
                // the key it was encrypted under.
                bytes = crypto.decryptAES(crypto.obtainAESKey("__SecureStorageAESKey", 256), cryptoData);

	    }
	    catch(Exception e)
            {
                logger.critical("Exception thrown decrypting '" + name + "'", e);
                // Returns at once, so the exit log below is skipped on a decryption failure.
                return null;
            }
        }
        else
        {
            logger.warning("Failed to read cryptodata for '" + name + "'");
            bytes = null;
        }

        logger.exiting("readBlobFromStorage", bytes == null ? "null" : ("{" + bytes.length + " bytes}"));

        return bytes;
    }

    public static boolean writeBlob(Context context, SecureStorageDatabase blobRepository, String name, byte[] data, boolean forApp)
    {
        boolean success;

        // data must be non-null, because its length is read for this log before the try block.
        logger.entering("writeBlobToStorage", name, "{" + data.length + " bytes}" );

        CryptoAPI crypto = CryptoAPI.getInstance(context, cryptoType);

        try
        {
            CryptoData cryptoData = crypto.encryptAES(crypto.obtainAESKey("__SecureStorageAESKey", 256), data);

            success = blobRepository.writeCryptoData(context, name, cryptoData, forApp);
        }
        catch( Exception e )
        {
            logger.critical("Exception thrown encrypting '" + name + "'", e);
            success = false;
        }

        logger.exiting("writeBlobToStorage", name, success);

        return success;
    }
}
