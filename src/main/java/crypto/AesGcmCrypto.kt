/*
 * Encrypts and decrypts byte arrays with AES-GCM under a key the caller supplies. encrypt builds a
 * blob of IV length, IV and ciphertext, and decrypt reads that same layout back. Both methods
 * share one Cipher and are synchronized on the instance, so init and doFinal on that stateful
 * cipher never interleave across threads. Any failure is logged and rethrown wrapped in
 * AemGcmCryptoException.
 */
package crypto

import logging.Logger2
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.AemGcmCryptoException
import java.nio.ByteBuffer
import java.security.Key
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.koin.core.inject

class AesGcmCrypto: AMLKoinComponent {

    private val logTag = "AesGcmCrypto"
    private val logger = inject<Logger2>()
    private fun getLogger(): Logger2 { return logger.value }

    private val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    private val secureRandom = SecureRandom()

    @Synchronized
    fun decrypt(secretKey: Key, encryptedData: ByteArray): ByteArray {

        try {
            val byteBuffer = ByteBuffer.wrap(encryptedData)
            // Reads the 4-byte big-endian length prefix that encrypt writes. A 12-byte IV gives
            // the prefix 00 00 00 0C.
            val iv = ByteArray(byteBuffer.int)
            byteBuffer.get(iv)

            val cipherText = ByteArray(byteBuffer.remaining())
            byteBuffer.get(cipherText)

            // The 128-bit tag length must match encrypt. doFinal checks the tag and throws if the
            // key or the data does not match, and that error reaches the catch below.
            val params = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, params)

            return cipher.doFinal(cipherText)
        } catch (e: Exception) {
            getLogger().error(logTag, "!@ cannot decrypt $e")
            throw AemGcmCryptoException("Cannot decrypt ", e)
        }
    }

    @Synchronized
    fun encrypt(secretKey: Key, rawData: ByteArray): ByteArray {

        try {
            val iv = ByteArray(IV_SIZE)
            // A fresh random IV is drawn on each call, because GCM must not reuse an IV with the
            // same key.
            secureRandom.nextBytes(iv)

            val params = GCMParameterSpec(128, iv)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, params)

            val cipherText = cipher.doFinal(rawData)
            // The ciphertext from doFinal already ends in the 16-byte tag. For 5 input bytes this
            // gives 4 + 12 + 21 = 37 bytes.
            val byteBuffer = ByteBuffer.allocate(Integer.BYTES + iv.size + cipherText.size)
            byteBuffer.putInt(iv.size)
            byteBuffer.put(iv)
            byteBuffer.put(cipherText)

            return byteBuffer.array()
        } catch (e: Exception) {
            getLogger().error(logTag, "!@ cannot encrypt $e")
            throw AemGcmCryptoException("Cannot encrypt ", e)
        }
    }

    companion object {
        private const val IV_SIZE = 12
    }
}
