package com.pelvaro.shield.crypto.bridge.jnimappers

import androidx.annotation.Keep

/**
 * Object holds decrypted symmetric key and it's size.
 *
 * @property decryptedSymmetricKey: containing decrypted symmetric key byte array.
 * @property decryptedKeySize: containing decrypted symmetric key byte array size.
 *
 */
@Keep
@Suppress("unused")
class CtxDecryptedSymmetricKey
    @Keep constructor(@Keep public var decryptedSymmetricKey: ByteArray?, @Keep public var decryptedKeySize: Int?) {
    @Keep
    public fun clearDecryptedSymmetricKey() {
        var i = 0
        // Requires a non-null key: !! throws NullPointerException before anything is zeroed when
        // decryptedSymmetricKey is null.
        val sz = decryptedSymmetricKey!!.size
        while (i < sz) {
            decryptedSymmetricKey?.set(i++, 0)
        }
        // Size becomes 0 rather than null, even though the property is nullable.
        decryptedKeySize = 0
    }
}
