/*
 * Converts strings to and from stored text with an EncryptionService: encrypt encrypts the
 * string's bytes and then Base64-encodes them on one line, decrypt reverses both steps, and a null
 * value gives null.
 */
package com.pelvaro.client.Receiver.repository.keystore

import android.util.Base64

class EncryptionHelper {

    companion object {
        @JvmStatic
        fun decrypt(encryption: EncryptionService, value: String?): String? {
            return if (value == null)
                null
            else
                String(encryption.decrypt(Base64.decode(value, Base64.NO_WRAP)))
        }

        @JvmStatic
        fun encrypt(encryption: EncryptionService, value: String?): String? {
            return if (value == null)
                null
            else
                Base64.encodeToString(encryption.encrypt(value.toByteArray()), Base64.NO_WRAP)
        }
    }
}
