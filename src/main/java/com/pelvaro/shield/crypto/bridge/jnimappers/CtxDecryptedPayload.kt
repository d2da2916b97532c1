package com.pelvaro.shield.crypto.bridge.jnimappers

import androidx.annotation.Keep

/**
 * Object holds decrypted payload byte array and it's size.
 *
 * @property decryptedPayload: containing decrypted payload byte array.
 * @property decryptedPayloadSize: containing decrypted payload byte array size.
 *
 */
@Keep
@Suppress("unused")
class CtxDecryptedPayload (
    @Keep public var decryptedPayload: ByteArray?,
    @Keep public var decryptedPayloadSize: Int,
) {
    /**
     * clear decrypted payload byte array and it's size.
     */
    public fun clearDecryptedPayload() {
        // Zeroes the array in place so the decrypted bytes do not stay in memory; a null array
        // counts as size 0, so only the size is reset.
        var i = 0
        var sz = decryptedPayload?.size ?: 0
        while (i < sz) {
            decryptedPayload?.set(i++, 0)
        }
        decryptedPayloadSize = 0
    }
}
