package app.crypto2

import app.logging.Logger2
import com.pelvaro.mdm.api.ApiResultFor
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Handles the decryption of secrets.
 *
 * This class uses AES/GCM cipher to decrypt the given data.
 */
class SecretDecryptor(
    private val logger: Logger2,
    private val base64Utils: Base64Utils
) {
    companion object {
        private val TAG = SecretDecryptor::class.simpleName ?: "DeCryptUtil"
    }

    /**
     * Decrypts the encrypted data using the provided key.
     *
     * @param data The base64 encoded encrypted data.
     * @param cryptoKey The base64 encoded key used for decryption.
     * @return The decrypted plain text as an [ApiResultFor] object.
     */
    fun decrypt(data: String, cryptoKey: String): ApiResultFor<String> {
        // Every exception is caught and returned as Failure; this method does not throw.
        return try {
            val decryptionKey = base64Utils.decodeBase64(cryptoKey)
                ?: return ApiResultFor.Failure(IllegalStateException("Base64 decode returned null for crypto key."))
            
            val decodedData = base64Utils.decodeBase64(data)
                ?: return ApiResultFor.Failure(IllegalStateException("Base64 decode returned null for data."))

            // Key length must be 16, 24 or 32 bytes for AES; other lengths fail at cipher.init.
            val secretKeySpec = SecretKeySpec(decryptionKey, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            
            // Payload layout is a 12-byte IV followed by ciphertext with the 128-bit GCM tag
            // appended. Input shorter than 12 bytes throws here and is returned as Failure.
            val ivBytes = decodedData.copyOfRange(0, 12)
            val gcmParameterSpec = GCMParameterSpec(128, ivBytes)
            
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec)
            
            // Decryption fails if the tag does not verify, so altered data or a wrong key yields
            // Failure, not garbage text.
            val decryptedMessageInBytes = cipher.doFinal(decodedData, 12, decodedData.size - 12)
            logger.logInfo(TAG, "Successfully retrieved and decrypted the secret.")
            val decryptedMessage = String(decryptedMessageInBytes, StandardCharsets.UTF_8)
            
            ApiResultFor.Success(decryptedMessage)
        } catch (e: Exception) {
            logger.logError(TAG, "Failed to decrypt data", e)
            ApiResultFor.Failure(e)
        }
    }
}
