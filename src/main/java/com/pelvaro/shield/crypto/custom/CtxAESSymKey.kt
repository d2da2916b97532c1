package com.pelvaro.shield.crypto.custom

import androidx.annotation.Keep
import java.security.spec.KeySpec
import javax.crypto.SecretKey

@Keep
class CtxAESSymKey(key: ByteArray?) : javax.crypto.SecretKey, KeySpec {

    private var key: ByteArray? = key
    /**
     * Returns the standard algorithm name for this key. For
     * example, "DSA" would indicate that this key is a DSA key.
     *
     * @return the name of the algorithm associated with this key.
     */
    override fun getAlgorithm(): String? {
        return ctxSymKeyAlg
    }

    override fun getFormat(): String? {
        return ctxSymKeyFormat
    }

    /**
     * Zeroes the bytes before dropping the reference, so the shared array no longer holds the key.
     */
    override fun destroy() {
        key?.let {
            for (i in 0 until it.size) {
                key!![i] = 0
            }
        }
        key = null
    }

    /**
     * Returns the live array, not a copy, and null once the key is destroyed.
     */
    override fun getEncoded(): ByteArray? {
        return key
    }
}
