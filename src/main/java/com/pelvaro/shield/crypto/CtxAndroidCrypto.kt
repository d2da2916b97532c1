/*
 * Encrypts data for transport, either with the public key from the "CwaShieldKeyPair" key store
 * certificate or with an AES key parsed from a JWK, and returns URL-safe Base64. It also offers a
 * signing pass-through and a plaintext comparison. Each encrypt helper logs any exception and
 * returns an empty array instead of throwing.
 */
package com.pelvaro.shield.crypto

import android.util.Base64

import androidx.annotation.Keep

import com.pelvaro.shield.crypto.custom.CtxAESSymKey

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.security.KeyStore
import java.security.spec.MGF1ParameterSpec

import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/*
*Reveals crypto interfaces to the library
*/

internal class CtxAndroidCrypto {
    companion object {
        @Keep
        @JvmStatic
        fun encryptUsingEndpointPublicKey(plainData: ByteArray): ByteArray {
            return try {
                // If the key store is null or has no such alias, the cast below throws and the
                // method returns an empty array.
                val keyStore = CtxShieldCrypto.androidKeyStore
                val privateKeyEntry: KeyStore.PrivateKeyEntry =
                    keyStore?.getEntry("CwaShieldKeyPair", null) as KeyStore.PrivateKeyEntry
                val cipher: Cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
                // Both the OAEP digest and the MGF1 digest are SHA-1.
                val oaepParams = OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
                cipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.certificate.publicKey, oaepParams)
                // One RSA block holds only a limited number of bytes, so the input is split into
                // chunks that are encrypted one by one and concatenated. A null split gives empty
                // ciphertext.
                val dividedDataBuffer =
                    CtxCryptoCommon.divideArray(plainData, CtxShieldCrypto.CwaRSAEncryptChunkSize)
                val outputByteArray = ByteArrayOutputStream()
                if (dividedDataBuffer != null) {
                    for (byte in dividedDataBuffer) {
                        outputByteArray.write(cipher.doFinal(byte))
                    }
                }
                Base64.encode(outputByteArray.toByteArray(), Base64.URL_SAFE)
            } catch (e: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in encryptUsingEndpointPublicKey ", e)
                ByteArray(0)
            }
        }

        @Keep
        @JvmStatic
        fun encryptUsingSymmetricKey(jwkKey: ByteArray, plainData: ByteArray): ByteArray {
            var secretKey: CtxAESSymKey? = null
            return try {
                // A JWK that fails to parse yields null, so cipher.init throws and the method
                // falls to the catch.
                secretKey = getSecretKeyFromJWK(jwkKey.toString(Charsets.UTF_8))
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)
                // No IV is passed to init, so the provider picks one; it is written before the
                // ciphertext, giving 16 IV bytes followed by the padded blocks.
                val iv: ByteArray = cipher.iv
                val encryptedData: ByteArray = cipher.doFinal(plainData)
                val outputStream = ByteArrayOutputStream()
                outputStream.write(iv)
                outputStream.write(encryptedData)
                android.util.Base64.encodeToString(outputStream.toByteArray(), android.util.Base64.URL_SAFE)
                    .toByteArray(Charset.defaultCharset())
            } catch (e: Exception) {
                CtxCryptoCommon.logCryptoException("Exception while encryptUsingSymmetricKey With JWK", e)
                ByteArray(0)
            } finally {
                // Runs on both success and failure, so the key is destroyed after every call.
                secretKey?.destroy()
            }
        }

        fun signBufferWithPrivateKey(input: ByteArray): ByteArray? {
            return signUsingAsymmetricKey(input)
        }

        @Keep
        @JvmStatic
        fun validateResponse(actualPlainText: ByteArray, decryptedPlainText: ByteArray): Boolean {
            return try {
                // Both arrays are decoded with the default charset before comparing.
                String(actualPlainText).contentEquals(String(decryptedPlainText))
            } catch (e: Exception) {
                CtxCryptoCommon.logCryptoException("Exception in validateResponse ", e)
                false
            }
        }
    }
}
