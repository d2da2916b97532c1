/*
 * Wraps Android Keystore and JCA calls for AES-CBC encryption and decryption, RSA-OAEP encryption
 * and chunked decryption, signing and verification, message digests, and key generation and
 * lookup. Keys live in CtxShieldCrypto.androidKeyStore. The RSA pair always uses the fixed alias
 * "CwaShieldKeyPair", so generateAsymmetricKeyPair must run before the endpoint key getters,
 * signing or endpoint decryption can succeed. AES data travels as URL-safe Base64 of a 16-byte IV
 * followed by ciphertext: encryptUsingSymmetricKey builds it and decryptUsingSymmetricKey splits
 * it again. Every function catches exceptions, logs them through
 * CtxCryptoCommon.logCryptoException and returns null, false, an empty array, an empty string or
 * nothing instead of throwing.
 */
package com.pelvaro.shield.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.pelvaro.shield.crypto.cryptohandle.CtxCryptoHandle
import com.pelvaro.shield.crypto.custom.CtxAESSymKey
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.nimbusds.jose.jwk.JWK
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * Looks up the RSA private key by alias, splits the input into chunks of
 * CtxShieldCrypto.CwaRSADecryptChunkSize bytes, decrypts each chunk as a separate OAEP ciphertext
 * and concatenates the plaintexts. A null keystore or missing entry makes the non-null cast throw,
 * which lands in the catch and yields null.
 */
private fun decryptUsingAsymmetricKey(alias: String, data: ByteArray): ByteArray? {

    try {
        val keyEntry =
            CtxShieldCrypto.androidKeyStore?.getEntry(alias, null) as KeyStore.PrivateKeyEntry
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")

        // Both the label hash and MGF1 use SHA-1, so the encrypting side, such as
        // encryptUsingPublicKey, must use the same parameters. SHA-1 is among the digests
        // generateAsymmetricKeyPair authorizes, so the keystore key accepts this spec.
        val oaepParameterSpec = OAEPParameterSpec(
            "SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT
        )

        cipher.init(Cipher.DECRYPT_MODE, keyEntry.privateKey, oaepParameterSpec)

        val bytesOutputStream = ByteArrayOutputStream()

        val decBuffers = CtxCryptoCommon.divideArray( data , CtxShieldCrypto.CwaRSADecryptChunkSize )

        // If divideArray returns null, the loop is skipped and an empty array is returned. doFinal
        // resets the cipher, so the same instance can decrypt every chunk.
        decBuffers?.forEach {

            val decryptedBytes = cipher.doFinal(it)

            bytesOutputStream.write(decryptedBytes)

        }
        return bytesOutputStream.toByteArray()
    } catch (e:Exception)
    {
        CtxCryptoCommon.logCryptoException( "Exception while decryptUsingAsymmetricKey Exception " , e)
        return null
    }


}
/**
 * Utility API : Decrypts ciphertext using symmetric key
 *
 * @param cipherBase64 URL-safe Base64 of the IV followed by the cipher data
 * @param alias keystore alias of the secret key
 * @return byte array
 */
internal fun decryptUsingSymmetricKey(cipherBase64: String, alias: String): ByteArray {

    try {
        val decodeData = Base64.decode(cipherBase64, Base64.URL_SAFE)
        // After decoding, bytes 0-15 are the IV and the rest is ciphertext. For example, 48
        // decoded bytes give a 16-byte IV and 32 bytes, which is two AES blocks. Input shorter
        // than 16 bytes makes copyOfRange throw, and the function returns an empty array.
        val iv = decodeData.copyOfRange(0, 16)

        val cipherData =
            decodeData.copyOfRange(16, decodeData.size)
        val secretKeyEntry =
            CtxShieldCrypto.androidKeyStore?.getEntry(alias, null) as KeyStore.SecretKeyEntry
        val secretKey = secretKeyEntry.secretKey
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // The keystore key requires randomized encryption, but that rule covers only encryption,
        // so supplying the stored IV here for decryption is accepted.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))

        return cipher.doFinal(cipherData)
    } catch (e: Exception) {
        CtxCryptoCommon.logCryptoException(
            "Exception while decryptUsingSymmetricKey Exception ",
            e
        )
        // An empty array marks failure, so callers cannot tell a failure apart from an empty
        // plaintext.
        return byteArrayOf()
    }

}

/** Decrypts URL-safe Base64 data (IV followed by cipher data) with the given AES key */
internal fun decryptUsingSymmetricKey(cipherBytes: ByteArray, ctxAESKey: CtxAESSymKey): ByteArray {

    try {

        // cipherBytes holds Base64 text as bytes, not raw ciphertext. It is decoded before the
        // same 16-byte IV split as the alias-based variant.
        val decodeData = Base64.decode(cipherBytes, Base64.URL_SAFE)
        val iv = decodeData.copyOfRange(0, 16)

        val cipherData =
            decodeData.copyOfRange(16, decodeData.size)
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // The supplied CtxAESSymKey is used directly as the key instead of being fetched from the
        // keystore.
        cipher.init(Cipher.DECRYPT_MODE, ctxAESKey, IvParameterSpec(iv))

        return cipher.doFinal(cipherData)
    } catch (e: Exception) {
        CtxCryptoCommon.logCryptoException(
            "Exception while decryptUsingSymmetricKey Exception with SecretKeySpec",
            e
        )
        return byteArrayOf()
    }

}

/**
 * Returns false both when the digests differ and when the comparison throws.
 */
internal fun compareMessageDigests(digest1: ByteArray?, digest2: ByteArray): Boolean
{
    return try {
        MessageDigest.isEqual(digest1, digest2);
    }
    catch (e: Exception) {
        CtxCryptoCommon.logCryptoException("Exception in compareMessageDigests", e)
        false
    }
}

internal fun verifyDigitalSignature(key: PublicKey, data: String, externalSignature: String): Boolean
{
    try {

        // The data string is encoded with Kotlin's default UTF-8 before it is checked, and the
        // signature must be URL-safe Base64. Malformed Base64 makes decode throw, so false covers
        // both bad input and a signature that does not match.
        val sig = Signature.getInstance(CtxShieldCrypto.DigitalSignatureAlgorithm)

        sig.initVerify(key)

        sig.update(data.toByteArray())


        val sigStr = Base64.decode(externalSignature, Base64.URL_SAFE)

        return sig.verify(sigStr)
    }
    catch (e: Exception)
    {
        CtxCryptoCommon.logCryptoException("Exception in verifyDigitalSignature", e)
        return false
    }
}

/**
 * Same check as the String overload, but it works on raw bytes, so no text encoding step is
 * involved.
 */
internal fun verifyDigitalSignature(key: PublicKey, data: ByteArray, externalSignature: String): Boolean
{
    try {

        val sig = Signature.getInstance(CtxShieldCrypto.DigitalSignatureAlgorithm)

        sig.initVerify(key)

        sig.update(data)


        val sigStr = Base64.decode(externalSignature, Base64.URL_SAFE)

        return sig.verify(sigStr)
    }
    catch (e: Exception)
    {
        CtxCryptoCommon.logCryptoException("Exception in verifyDigitalSignature", e)
        return false
    }
}

/**
 * Decrypts with the private half of the fixed endpoint key pair. The callee already returns null
 * on its own failures.
 */
internal fun decryptUsingEndPointKey(cipherBytes: ByteArray): ByteArray? {

    try {

        return decryptUsingAsymmetricKey("CwaShieldKeyPair", cipherBytes)
    } catch (e: Exception) {
        CtxCryptoCommon.logCryptoException(
            "Exception while decryptUsingEndPointKey Exception ",
            e
        )
        return null
    }
}

/**
 * Utility API : Decrypts ciphertext using asymmetric key
 *
 * @param privateKey RSA private key
 * @param cipherBytes cipher data
 * @return decrypted data else null
 */

internal fun decryptUsingAsymmetricKey(
    privateKey: PrivateKey,
    cipherBytes: ByteArray
): ByteArray? {

    try {

        // Uses the same OAEP SHA-1 parameters and chunked decryption as the alias-based variant,
        // but with a private key supplied by the caller.
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        val oaepParameterSpec = OAEPParameterSpec(
            "SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT
        )
        cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParameterSpec)
        val bytesOutputStream = ByteArrayOutputStream()
        val decBuffers = CtxCryptoCommon.divideArray( cipherBytes , CtxShieldCrypto.CwaRSADecryptChunkSize )

        decBuffers?.forEach {
            val decryptedBytes = cipher.doFinal(it)
            bytesOutputStream.write(decryptedBytes)
        }
        return bytesOutputStream.toByteArray()

    } catch (e: Exception) {
        CtxCryptoCommon.logCryptoException("Exception while decryptUsingAsymmetricKey Exception ", e)
        return null
    }
}

/**
 * Utility API : Generates symmetric key used for encryption and decryption
 */
internal fun generateSymmetricKey(alias: String) {

    try {
        val keyGenerator =
            KeyGenerator.getInstance(
                "AES",
                "AndroidKeyStore"
            )
        val blockModes =
            KeyProperties.BLOCK_MODE_CBC
        val padding =
            KeyProperties.ENCRYPTION_PADDING_PKCS7
        val keyGenParameterSpec =
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).run {
                setBlockModes(blockModes)
                setKeySize(256)
                // Because encryption is randomized, callers cannot pass their own IV when
                // encrypting. encryptUsingSymmetricKey therefore reads cipher.iv after init.
                // Decryption may still supply the stored IV.
                setRandomizedEncryptionRequired(true)
                setUserAuthenticationRequired(false)
                setEncryptionPaddings(padding)
                build()
            }
        keyGenerator.init(keyGenParameterSpec)
        keyGenerator.generateKey()
    } catch (e: Exception) {
        CtxCryptoCommon.logCryptoException(
            "Exception while generateSymmetricKeyPair Exception ",
            e
        )
        return
    }
}

/**
 * Utility API : Generates asymmetric key used for encryption and decryption
 */
internal fun generateAsymmetricKeyPair() {
    try {
        val keyPairGenerator =
            KeyPairGenerator.getInstance(
                "RSA",
                "AndroidKeyStore"
            )
        keyPairGenerator.initialize(
            KeyGenParameterSpec.Builder(
                "CwaShieldKeyPair",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT or
                        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            ).run {

                // SHA-1 is authorized for the OAEP parameters used above. The combined purposes
                // let the same pair decrypt endpoint data and sign in signUsingAsymmetricKey.
                setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                // A 2048-bit key gives 256-byte ciphertext blocks. With SHA-1 OAEP, each plaintext
                // block is limited to 256 - 2*20 - 2 = 214 bytes.
                setKeySize(2048)
                setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                build()
            }
        )
        keyPairGenerator.generateKeyPair()
    } catch (e: Exception) {
        CtxCryptoCommon.logCryptoException(
            "Exception while generateAsymmetricKeyPair Exception ",
            e
        )
        return
    }
}

/**
 * Utility API : Returns CWA Endpoint Private Key
 */
internal fun getEndpointPrivateKey(keyStore: KeyStore?): PrivateKey? {

    try {
        // The cast is to a nullable type, so a null keystore or a missing alias returns null
        // without throwing. An entry that is not a private key throws ClassCastException, which is
        // caught.
        return keyStore?.getKey("CwaShieldKeyPair", null) as PrivateKey?
    } catch (excptn: Exception) {
        CtxCryptoCommon.logCryptoException(
            "Exception while getEndpointPrivateKey Exception ",
            excptn
        )
        return null
    }
}

/**
 * Utility API : Returns CWA Endpoint Public Key from Certificate
 *
 * @return public key
 */
internal fun getEndpointPublicKey(keyStore: KeyStore?): PublicKey? {
    try {
        // The public key is read from the certificate stored with the private key entry. Unlike
        // getEndpointPrivateKey, a missing entry here makes the non-null cast throw, which is
        // caught and returns null.
        val keyEntry = keyStore?.getEntry(
            "CwaShieldKeyPair",
            null
        ) as KeyStore.PrivateKeyEntry
        return keyEntry.certificate?.publicKey
    } catch (excptn: Exception) {
        CtxCryptoCommon.logCryptoException(
            "Exception while getEndpointPublicKey Exception ",
            excptn
        )
        return null
    }
}

/**
 * Utility API : Returns CWA Endpoint Public RSA Key in JWK formatted key
 *
 */
internal fun getEndpointPublicKeyInJWK(
    usePersistentKey: Boolean,
    cryptoHandleStruct: CtxCryptoHandle?
): JsonObject? {

    var jwk: JWK? = null
    try {
        // The persistent path loads the JWK from the keystore alias. Otherwise the key is parsed
        // from the JSON bytes held in the crypto handle. A null handle or null field makes !!
        // throw, and the catch returns null.
        if (usePersistentKey) {
            jwk = JWK.load(
                CtxShieldCrypto.androidKeyStore,
                "CwaShieldKeyPair",
                null
            )
        } else {
            jwk = JWK.parse(String( cryptoHandleStruct?.endpointsFullRSAKey!!))
        }
        // The JWK is serialized to a JSON string and parsed again, so callers receive a Gson
        // JsonObject.
        val gsonBuilder = JsonParser()
        return gsonBuilder.parse(jwk.toJSONString()).getAsJsonObject()
    }catch (e:Exception)
    {
        CtxCryptoCommon.logCryptoException("Exception in getEndpointPublicKeyInJWK ", e)
        return null;
    }

}

/**
 * Utility API : Encrypts plain text using symmetric key
 *
 * @param data plain data
 * @param alias keystore alias of the secret key
 * @return encrypted cipher text
 */
internal fun encryptUsingSymmetricKey(
    data: ByteArray,
    alias: String
): String {
    try {
        val secretKeyEntry =
            CtxShieldCrypto.androidKeyStore?.getEntry(alias, null) as KeyStore.SecretKeyEntry
        val secretKey = secretKeyEntry.secretKey
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // No IV is passed, so the cipher generates one. It is read back and written ahead of the
        // ciphertext for decryptUsingSymmetricKey to split off. For 20 bytes of data, PKCS7 pads
        // to 32, so 48 bytes are Base64-encoded.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        val iv = cipher.iv
        val cipherBuffer = cipher.doFinal(data)
        val outputStream = ByteArrayOutputStream()
        outputStream.write(iv)
        outputStream.write(cipherBuffer)
        return Base64.encodeToString(outputStream.toByteArray(), Base64.URL_SAFE)
    } catch (e: Exception) {
        CtxCryptoCommon.logCryptoException(
            "Exception while encryptUsingSymmetricKey Exception  ",
            e
        )
        // Failure returns an empty string rather than null.
        return ""
    }
}

/**
 * Utility API : Encrypts plain text using public key
 *
 * @return encrypted cipher text else null
 */
internal fun encryptUsingPublicKey(publicKey: PublicKey, input: ByteArray): ByteArray? {
    try {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        val oaepParameterSpec = OAEPParameterSpec(
            "SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT
        )

        cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParameterSpec)
        // This is a single doFinal with no chunking, so the input must fit in one OAEP block. That
        // is at most 214 bytes for a 2048-bit key with these SHA-1 parameters. Larger input
        // throws, and the function returns null.
        return cipher.doFinal(input)
    } catch (e: Exception) {
        CtxCryptoCommon.logCryptoException(
            "Exception while encryptUsingPublicKey Exception ",
            e
        )
        return null;
    }
}

/**
 * Utility API :Generates message digest hash on input data
 */

 internal fun generateMessageDigest(data: ByteArray): ByteArray? {

     return try {

         // The algorithm name comes from CtxShieldCrypto.messageDigestAlgorithm. An unsupported
         // name throws, and null is returned.
         MessageDigest.getInstance(CtxShieldCrypto.messageDigestAlgorithm).digest(data)
     } catch (e: Exception) {
         CtxCryptoCommon.logCryptoException("Exception in generateMessageDigest ", e)
         null
     }
}

internal fun signUsingAsymmetricKey( input : ByteArray): ByteArray? {
    try {
        val sig = Signature.getInstance(CtxShieldCrypto.DigitalSignatureAlgorithm)
        // Signs with the endpoint private key from the shared keystore, using
        // CtxShieldCrypto.DigitalSignatureAlgorithm, the same algorithm verifyDigitalSignature
        // checks against. Any failure while fetching the key, initializing or signing returns
        // null.
        val pvtKey = getEndpointPrivateKey(CtxShieldCrypto.androidKeyStore)
        sig.initSign(pvtKey)
        sig.update(input)
        return sig.sign()
    }catch (e : Exception)
    {
        CtxCryptoCommon.logCryptoException( "Exception in signUsingAsymmetricKey" , e)
        return null;
    }
}
