// Stand-in for the soft-token library's AndroidBlockCipher (com.rsa soft-token library, not on Maven Central; the first commit holds only part of it):
// holds the key that CryptoWrapper.loadKey sets, for CryptoEngine.transform.
package com.rsa.securidlib.android.crypto;

import com.rsa.crypto.exceptions.CryptoException;

public final class AndroidBlockCipher {
    private static final AndroidBlockCipher INSTANCE = new AndroidBlockCipher();

    private byte[] key;

    private AndroidBlockCipher() {
    }

    public static AndroidBlockCipher getInstance() {
        return INSTANCE;
    }

    public synchronized void setKey(byte[] newKey) throws CryptoException {
        if (newKey.length != 16 && newKey.length != 24 && newKey.length != 32) {
            throw new CryptoException("unsupported key length " + newKey.length);
        }
        key = newKey.clone();
    }

    public synchronized boolean hasKey() {
        return key != null;
    }
}
