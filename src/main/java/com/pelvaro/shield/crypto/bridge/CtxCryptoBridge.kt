/*
 * Exposes the crypto operations as static methods, kept under their names by @Keep and @JvmStatic,
 * that work on per-caller state held in CtxShieldCrypto.cryptoHandleMap and keyed by an integer
 * handle. A caller first obtains a handle (kCInitialize_JVM, kCStorePublicKey_JVM or the endpoint
 * handle methods), then attaches key material to it (kCSetSymmetricKey_JVM,
 * kCSetEndPointsFullRsaKey_JVM, or the public JWK stored by kCStorePublicKey_JVM). It then runs
 * decrypt, sign or verify calls against that handle and finally calls kcDestroyCryptoHandle_JVM to
 * zero and drop it. Every public method first requires CtxShieldCrypto.isKeyStoreInitialized() and
 * turns any exception into a logged failure value (-1, null or false), so no exception reaches the
 * caller.
 */
package com.pelvaro.shield.crypto.bridge

import android.util.Base64
import androidx.annotation.Keep
import com.pelvaro.shield.crypto.CtxCryptoCommon.Companion.logCryptoException
import com.pelvaro.shield.crypto.CtxShieldCrypto
import com.pelvaro.shield.crypto.bridge.jnimappers.CtxDecryptedPayload
import com.pelvaro.shield.crypto.bridge.jnimappers.CtxDecryptedSymmetricKey
import com.pelvaro.shield.crypto.custom.CtxAESSymKey
import com.pelvaro.shield.crypto.decryptUsingAsymmetricKey
import com.pelvaro.shield.crypto.decryptUsingEndPointKey
import com.pelvaro.shield.crypto.decryptUsingSymmetricKey
import com.pelvaro.shield.crypto.encryptUsingPublicKey
import com.pelvaro.shield.crypto.generateMessageDigest
import com.pelvaro.shield.crypto.getEndpointPrivateKey
import com.pelvaro.shield.crypto.getEndpointPublicKeyInJWK
import com.pelvaro.shield.crypto.getRSAPrivateFromJWK
import com.pelvaro.shield.crypto.getRSAPublicKeyFromJWK
import com.pelvaro.shield.crypto.signUsingAsymmetricKey
import com.pelvaro.shield.crypto.verifyDigitalSignature
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@Keep
class  CtxCryptoBridge
{
    @Keep
    companion object {

        /**
         * Status codes returned by the Int-returning methods; success is 7, not 0, so callers must
         * compare against 7 rather than test for zero.
         */
        @Keep
        private const val operationFailedCode = -1
        private const val operationSuccessCode = 7

        @Keep
        @JvmStatic
        private fun getDocFromObject(jsonConvertedObject: JsonObject, docType : Int): String {
            var doc = ""
            when (docType) {
                1 ->  doc = jsonConvertedObject["document"].toString()

                2 ->   doc = jsonConvertedObject["key"].toString()

                3 ->    doc = jsonConvertedObject["validateSessionResult"].toString()
            }
            return doc
        }

        @Keep
        @JvmStatic
        private fun getSignatureFromObject(jsonConvertedObject: JsonObject, docType : Int, signatureIndex: Int) :String {
            var signature = ""
            // Position in the "signatures" array; falls back to 0 for an invalid index
            var arrayIndex = 0
            // signatureIndex picks both the member name used for docType 2 and 3 and the array
            // slot used for docType 1. For example, 1 gives "previousSignature" and slot 1, while
            // 0 or any other value gives "signature" and slot 0.
            val index = if (signatureIndex == 0) {
                "signature"
            } else {
                if ( signatureIndex == 1 ) {
                    arrayIndex = 1
                    "previousSignature"
                } else {
                    logCryptoException("getSignatureFromObject:failed: index should be 0 or 1")
                    "signature"

                }
            }
            // docType 1 reads the signature string from an element of the "signatures" array;
            // docType 2 and 3 read the "value" member of a signature object. Any other docType
            // leaves the result empty. A missing member or a short array throws, and the calling
            // method catches that.
            when (docType)
            {
              1 -> signature =
                    (jsonConvertedObject.getAsJsonArray("signatures")[arrayIndex]
                        as JsonObject)["signature"].asString

              2, 3 ->   signature = (jsonConvertedObject[index] as JsonObject)["value"].asString

            }

            return signature
        }

        /**
         * Stores a copy of the raw symmetric key on the handle and returns 7 on success or -1 if
         * the handle is unknown or anything throws.
         */
        @Keep
        @JvmStatic
        fun  kCSetSymmetricKey_JVM(
            cryptoLibHandle: Int,
            symmetricKeyArray: ByteArray,
            symmetricKeySize: Int): Int {


            try {

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! kCSetSymmetricKey_JVM")
                    return -1
                }

                val getCryptoHandleObj = CtxShieldCrypto.cryptoHandleMap[cryptoLibHandle]
                if (getCryptoHandleObj != null)
                {

                    // The stored array takes its length from symmetricKeySize, not from the input.
                    // With size 32 and 16 input bytes, the last 16 bytes stay zero; with more
                    // input bytes than symmetricKeySize, the copy loop throws and the catch
                    // returns -1.
                    getCryptoHandleObj.symmetricKey = ByteArray(symmetricKeySize)

                    for (i in symmetricKeyArray.indices)
                    {
                        getCryptoHandleObj.symmetricKey[i] = symmetricKeyArray[i]
                    }

                    return operationSuccessCode

                }
                else
                {

                    logCryptoException("Crypto Handle not found in CryptoMap!!!")
                    return operationFailedCode
                }

            }
            catch (e : Exception) {

                logCryptoException("Exception in BridgeMethod kCSetSymmetricKey" , e)
                return operationFailedCode
            }

        }

        /**
         * Decrypts a Base64 URL-safe wrapped symmetric key and returns the plaintext bytes with
         * their length, or null on any failure. useClEncryptionKey chooses the key: true uses the
         * endpoint key through decryptUsingEndPointKey; false uses the private key parsed from the
         * full RSA JWK stored on the handle by kCSetEndPointsFullRsaKey_JVM.
         */
        @Keep
        @JvmStatic
        fun kcDecryptSymmetricKey_JVM(cryptoLibHandle: Int, encryptedkey: ByteArray,
                                      symmetricKeyCipherSize: Int,
                                      useClEncryptionKey: Boolean): CtxDecryptedSymmetricKey? {


            try {

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! kcDecryptSymmetricKey_JVM")
                    return null
                }

                val cryptoHandleObj = CtxShieldCrypto.cryptoHandleMap[cryptoLibHandle]
                if (cryptoHandleObj == null) {
                    logCryptoException("Unable to find crypto Handle for $cryptoLibHandle")
                    return null
                }

                if (encryptedkey.isEmpty()) {
                    return null
                }

                // The caller's bytes are Base64 text, not raw ciphertext; they are decoded with
                // the URL-safe alphabet before decryption.
                val endpointKeyCipherText = Base64.decode(encryptedkey, Base64.URL_SAFE)

                val  decryptedData : ByteArray?

                /*
                 *   Without the stored endpoint key, the full RSA key
                 *   set on the crypto handle is used for decryption.
                 */
                if (!useClEncryptionKey) {
                    // A stored full RSA key of exactly one byte is rejected before any JWK parsing
                    // is tried; any other length is read as UTF-8 JWK text.
                    if (cryptoHandleObj.endpointsFullRSAKey.size == 1) {
                        logCryptoException("Unit test supplied FUll rsa key pair size is 1 ")
                        return null
                    } else {
                        val fullRsaJWKString =
                            String(cryptoHandleObj.endpointsFullRSAKey, Charsets.UTF_8)
                        val privateKey =
                            getRSAPrivateFromJWK(fullRsaJWKString)
                        if (privateKey == null) {
                            logCryptoException("Unable to retrieve private key from supplied full RSA KEY ")
                            return null
                        } else {
                             decryptedData = decryptUsingAsymmetricKey(privateKey, endpointKeyCipherText)

                        }

                    }
                } else {
                    decryptedData = decryptUsingEndPointKey(endpointKeyCipherText)
                }


                if (decryptedData == null) {
                    logCryptoException("Decryption failed for Crypto Handle $cryptoLibHandle")
                    return null
                }

                // The decoded ciphertext is zeroed only on this success path; the plaintext itself
                // is handed to the caller inside CtxDecryptedSymmetricKey.
                endpointKeyCipherText.fill(0)

                return CtxDecryptedSymmetricKey(decryptedData, decryptedData.size)

            }
            catch (e : Exception) {

                logCryptoException("Exception in Bridge method call kcDecryptSymmetricKey_JVM Exception  " , e )
                return null
            }

        }

        /**
         * Zeroes the handle's key buffers and removes it from the map, returning true once. A
         * second call with the same handle, or an unknown handle, returns false.
         */
        @Keep
        @JvmStatic
        fun kcDestroyCryptoHandle_JVM(cryptoLibHandle: Int): Boolean {

            try {

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! returning from kcDestroyCryptoHandle")
                    return false
                }
                val cryptoHandleObj = CtxShieldCrypto.cryptoHandleMap[cryptoLibHandle]

                if (cryptoHandleObj != null) {

                    // Buffers are wiped in place before the entry is removed, so any other
                    // reference to these same arrays also sees zeros afterward.
                    cryptoHandleObj.symmetricKey.fill(0)
                    cryptoHandleObj.endpointsFullRSAKey.fill(0)
                    cryptoHandleObj.persistentKeyName.fill(0)
                    CtxShieldCrypto.cryptoHandleMap.remove(cryptoLibHandle)

                    return true

                } else {

                    logCryptoException("This handle $cryptoLibHandle has already been freed")
                    return false
                }

            }
            catch (e : Exception) {

                logCryptoException("Exception in kcDestroyCryptoHandle " , e)
                return false
            }

        }

        /**
         * Verifies a signed JSON document with the public JWK stored on the handle by
         * kCStorePublicKey_JVM. docType selects where the document and signature sit, as in
         * getDocFromObject and getSignatureFromObject. If "signature" fails, the previous
         * signature is tried, so the result is true when either one verifies.
         */
        @Keep
        @JvmStatic
        fun kcValidateSignature_JVM(cryptoLibHandle: Int, signedKey: ByteArray, docType : Int): Boolean {

            try {

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! kcValidateSignature_JVM")
                    return false
                }

                val cryptoHandleObj = CtxShieldCrypto.cryptoHandleMap[cryptoLibHandle]
                if (cryptoHandleObj == null) {
                    logCryptoException("cryptoHandleObj is null in kcValidateSignature")
                    return false
                }


                // The whole byte array is decoded as UTF-8 and parsed; input that is not a JSON
                // object makes the cast throw, and the catch returns false.
                var signedDocument = String(signedKey, Charsets.UTF_8)

                val jsonConvertedObject =
                    JsonParser().parse(signedDocument) as JsonObject

                val signature = getSignatureFromObject(jsonConvertedObject
                    , docType, 0)

                val doc = getDocFromObject(jsonConvertedObject, docType)

                // An empty result comes only from an unsupported docType, since a missing document
                // member serializes as "null" rather than "".
                if (signature.isEmpty() || doc.isEmpty()) {
                    logCryptoException("getSignatureFromObject or  getDocFromObject returned Empty")
                    return false
                }

                // The handle's publicKeyJWKString must already hold the "key" member saved by
                // kCStorePublicKey_JVM; on a handle without it, conversion fails and the method
                // returns false.
                val getPublicKeyFromJWKString = getRSAPublicKeyFromJWK(cryptoHandleObj.publicKeyJWKString)
                if (getPublicKeyFromJWKString == null) {
                    logCryptoException("Public Key conversion from JWK failed")
                    return false
                }
                // The verified text is the JSON serialization from getDocFromObject, so the signer
                // must have signed the same serialized form.
                var verifyDigitalSignatureBool = verifyDigitalSignature(getPublicKeyFromJWKString, doc, signature)

                // Fall back to the previous signature
                if(!verifyDigitalSignatureBool)
                {
                    val signature1 = getSignatureFromObject(jsonConvertedObject,
                        docType, 1)

                    // Same document as the first attempt; only the signature changes, to slot 1 or
                    // "previousSignature".
                    val doc1 = getDocFromObject(jsonConvertedObject, docType)

                    if (signature1.isEmpty() || doc1.isEmpty()) {
                        logCryptoException("getSignatureFromObject or  getDocFromObject returned Empty")
                        return false
                    }

                    verifyDigitalSignatureBool = verifyDigitalSignature(getPublicKeyFromJWKString, doc1, signature1)

                }

                return  verifyDigitalSignatureBool
            }
            catch (e : Exception) {
                logCryptoException("Exception in kcValidateSignature ", e)
                return false
            }

        }


        /**
         * Returns a new crypto handle, but only when the key store reports the "CwaShieldKeyPair"
         * alias, or when no androidKeyStore object is present; otherwise it returns -1. It does
         * not create a key pair itself.
         */
        @Keep
        @JvmStatic
        fun   kCGenerateEndpointPrivatePublicKeys_JVM() : Int {

            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! kCGenerateEndpointPrivatePublicKeys_JVM")
                    return operationFailedCode
                } else {
                    // Without a key store the key pair check is skipped
                    var keyPairExists = true
                    // The non-null check and the !! refer to the same mutable property; the catch
                    // below turns any failure into -1.
                    if (CtxShieldCrypto.androidKeyStore != null) {
                        keyPairExists = CtxShieldCrypto.androidKeyStore!!.containsAlias("CwaShieldKeyPair")
                    }
                    if (!keyPairExists) {
                        logCryptoException("Endpoint Keypair not Generated!!!")
                        return operationFailedCode
                    } else {
                        return CtxShieldCrypto.getNewCryptoHandle()
                    }
                }
            }
            catch (e : Exception) {

                 logCryptoException("Exception in kCGenerateEndpointPrivatePublicKeys_JVM " , e )
                 return operationFailedCode
            }
        }



        /**
         * Delegates to kCInitialize_JVM, so it returns a new handle or -1 and performs no key pair
         * check.
         */
        @Keep
        @JvmStatic
        fun kCGetEndpointPublicKeyHandle_JVM(): Int {
            // Currently returns a fresh crypto handle
            return kCInitialize_JVM()
        }

        /**
         * Behaves exactly like kCGenerateEndpointPrivatePublicKeys_JVM: it checks for the key pair
         * alias when a key store is present, then allocates a new handle.
         */
        @Keep
        @JvmStatic
        fun kCGetEndpointPrivateKeyHandle_JVM(): Int {

            try {

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! kCGetEndpointPrivateKeyHandle_JVM")
                    return operationFailedCode
                } else {
                    // Without a key store the key pair check is skipped
                    var keyPairExists = true
                    if (CtxShieldCrypto.androidKeyStore != null) {
                        keyPairExists = CtxShieldCrypto.androidKeyStore!!.containsAlias("CwaShieldKeyPair")
                    }
                    if (!keyPairExists) {
                        logCryptoException("Endpoint Keypair not Generated!!!")
                        return operationFailedCode
                    } else {
                        return CtxShieldCrypto.getNewCryptoHandle()
                    }
                }

            }
            catch(e : Exception) {
                 logCryptoException("Exception in kCGetEndpointPrivateKeyHandle_JVM " , e )
                 return operationFailedCode
            }

        }

        /**
         * Allocates a new entry in cryptoHandleMap and returns its integer handle, or -1 when the
         * key store is not initialized or allocation throws.
         */
        @Keep
        @JvmStatic
        fun kCInitialize_JVM(): Int {

            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! kCInitialize_JVM")
                    return operationFailedCode
                }
                else
                {
                    return CtxShieldCrypto.getNewCryptoHandle()
                }
            }
            catch(e : Exception) {

               logCryptoException("Exception in kCInitialize_JVM " , e )
               return operationFailedCode
            }
        }



       /**
        * Pulls a Base64 URL-safe key string out of the bytes that follow a k":" marker in
        * symmetricKey, decodes it into an AES key and decrypts cipherPayload with it. It returns
        * the plaintext with its length, or null. The two size parameters are not read; lengths
        * come from the arrays themselves.
        */
       @Keep
       @JvmStatic
       fun  kcDecryptPayload_JVM(symmetricKey: ByteArray,
                         symmetricKeySize: Int, cipherPayload: ByteArray,
                         cipherPayloadSize : Int): CtxDecryptedPayload? {

            // Placeholders so the finally blocks can always zero these buffers, even when parsing
            // stops before they are replaced.
            var symKeyString = ByteArray(1)
            var decodedSymmetricKey = ByteArray(1)
            var ctxAESSymKey: CtxAESSymKey? = null

            try {

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! kcDecryptPayload_JVM")
                    return null
                }

                if (symmetricKey.isEmpty() || cipherPayload.isEmpty()) {
                    logCryptoException("symmetricKey or cipherPayload is Empty")
                    return null
                }

                var found = 0
                var inputBuffer = 0

                // Finds the first 'k' directly followed by a quote and skips four bytes to the
                // value. In {"k":"abc"}, 'k' is at index 2, so found is 6, which points at 'a'.
                for (i in 0 until symmetricKey.size)
                {
                   if (symmetricKey[i].toInt().toChar() == 'k')
                   {
                    val i1 = i + 1
                    if (i1 != symmetricKey.size) {
                     if (symmetricKey[i1].toInt().toChar() == '"') {
                       found = i + 4 // skip past k":" to the start of the key value
                       break
                     }
                    }
                   }
                }

                try {

                 // A real match always gives found of at least 4, so 0 means no k" marker was
                 // found.
                 if(found == 0) {
                        logCryptoException("Exception in BridgeMethod kcDecryptPayload_JVM, Malformed Symmetric Key unable to parse")
                           return null
                 }

                 // Last index of the key value before its closing quote
                 var end = 0
                 // Continuing the example, the closing quote is at index 9, so end is 8. If no
                 // closing quote follows, end stays 0, and the negative length below throws into
                 // the catch.
                 for (i in found until symmetricKey.size)
                 {
                     if (symmetricKey[i].toInt().toChar() == '"') {
                       end = i - 1
                       break
                    }
                 }
                 // For found 6 and end 8, the length is 3 and the copied text is "abc".
                 val length = end - found + 1
                 symKeyString = ByteArray(length)
                 var j = 0
                 for (i in found..end) {
                     symKeyString[j++] = symmetricKey[i]
                 }
                 decodedSymmetricKey = Base64.decode(symKeyString, Base64.URL_SAFE)

                 inputBuffer = decodedSymmetricKey.size

                 // Keys that decode to fewer than 32 bytes are rejected before any key object is
                 // built.
                 if (inputBuffer < 32) {
                  logCryptoException("Exception in BridgeMethod kcDecryptPayload_JVM Symmteric key size is less than 32 bytes")
                      return null
                 }

                 // Payloads shorter than 17 bytes are rejected before decryption is attempted.
                 if (cipherPayload.size < 17) {
                    logCryptoException("Exception in BridgeMethod kcDecryptPayload_JVM Cipher Text Length is Less than 16")
                    return null
                 }

                 ctxAESSymKey = CtxAESSymKey(decodedSymmetricKey)

                 val decryptedData = decryptUsingSymmetricKey(
                    cipherPayload,
                    ctxAESSymKey)

                 return CtxDecryptedPayload(decryptedData, decryptedData.size)

                }
                catch (e : Exception) {
                 logCryptoException("Exception in BridgeMethod kcDecryptPayload_JVM" , e)
                 return null
                }

                finally {
                 // Runs whether decryption succeeds, fails or throws: it destroys the key object
                 // if one was built and zeroes the extracted and decoded key copies. A failure in
                 // destroy is logged but does not stop the zeroing.
                 val keyToDestroy = ctxAESSymKey
                 if (keyToDestroy != null) {
                     try {
                         keyToDestroy.destroy()
                     } catch (e : Exception) {
                         logCryptoException("Key Destruction Failed!!!!!", e)
                     }
                 }
                 symKeyString.fill(0)
                 decodedSymmetricKey.fill(0)
               }

           }
           finally {

               // The caller's own key and payload arrays are zeroed on every path, including
               // success, so their contents cannot be reused after this call returns.
               symmetricKey.fill(0)
               cipherPayload.fill(0)
              }


      }


        /**
         * Attaches either a full RSA JWK or a persistent key name to the handle. Any non-zero
         * userPersistentKey selects the persistent key name; zero selects the full key. It returns
         * 7, or -1 if the handle is unknown.
         */
        @Keep
        @JvmStatic
        fun kCSetEndPointsFullRsaKey_JVM(cryptoLibHandle: Int, fullRSAKeyOrKid: ByteArray, userPersistentKey: Int): Int {
            try {

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! kCSetEndPointsFullRsaKey_JVM")
                    return operationFailedCode
                } else {
                    val getCryptoHandleObj = CtxShieldCrypto.cryptoHandleMap[cryptoLibHandle]
                    if (getCryptoHandleObj != null)
                    {

                        // Only the buffer matching the chosen mode is replaced; the other keeps
                        // its earlier contents, and the flag also steers getEndpointPublicKeyInJWK
                        // in the thumbprint method.
                        getCryptoHandleObj.usePersistentKey = userPersistentKey < 0 || userPersistentKey > 0

                        if (!getCryptoHandleObj.usePersistentKey ) {

                            getCryptoHandleObj.endpointsFullRSAKey = ByteArray(fullRSAKeyOrKid.size)
                            for (i in fullRSAKeyOrKid.indices) {
                                getCryptoHandleObj.endpointsFullRSAKey[i] = fullRSAKeyOrKid[i]
                            }
                        } else {
                           getCryptoHandleObj.persistentKeyName = ByteArray(fullRSAKeyOrKid.size)
                           for (i in fullRSAKeyOrKid.indices) {
                               getCryptoHandleObj.persistentKeyName[i] = fullRSAKeyOrKid[i]
                           }

                        }

                        return operationSuccessCode

                    }
                    else
                    {
                        logCryptoException("Crypto Handle Not Found")
                       return operationFailedCode
                    }
                }

            }
            catch (e : Exception) {
                logCryptoException("Exception in KCSetEndPointsFullRsaKey " , e )
                return operationFailedCode
            }

         }


        /**
         * Returns the digest of inputBuffer as lowercase hex text in UTF-8 bytes, or null on
         * failure.
         */
        @Keep
        @JvmStatic
        fun kcCreateHashInHex_JVM(inputBuffer: ByteArray): ByteArray? {
          try {
              if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                  logCryptoException("Crypto Not Initialized!!! returning from kcCreateHashInHex_JVM")
                  return null
              }
              else
              {
                  val digest = generateMessageDigest(inputBuffer)
                  // Reading the digest as a positive BigInteger and printing it in base 16 drops
                  // leading zero nibbles. A digest starting with byte 0x0A yields text starting
                  // "a", so the text can be shorter than two characters per byte.
                  val no = BigInteger(1, digest)
                  val hashText = no.toString(16)
                  return hashText.toByteArray(charset = Charsets.UTF_8)
              }
          }
          catch(e : Exception) {
              logCryptoException("Exception in kcCreateHashInHex_JVM " , e )
              return null
          }

        }


        /**
         * Creates a new handle, stores the serialized "key" member of the given JSON on it as the
         * handle's public JWK string, and returns the handle, or -1 on failure.
         */
        @Keep
        @JvmStatic
        fun kCStorePublicKey_JVM(publicKeyBytes: ByteArray): Int {

            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! kCStorePublicKey_JVM")
                    return operationFailedCode
                } else
                {

                    val nCryptoHandle = CtxShieldCrypto.getNewCryptoHandle()

                    // The handle is allocated before the input is parsed, so parsing errors come
                    // after the map entry already exists.
                    val cryptoHandleVal = CtxShieldCrypto.cryptoHandleMap[nCryptoHandle] ?: return operationFailedCode

                    var publicKeyLiveJwkObjString = String(publicKeyBytes, Charsets.UTF_8)

                    val publicKey = JsonParser().parse(publicKeyLiveJwkObjString)

                    // The stored value is the JSON text of the "key" member, which
                    // getRSAPublicKeyFromJWK later parses in the validate and encrypt methods.
                    publicKeyLiveJwkObjString = publicKey.asJsonObject["key"].toString()

                    cryptoHandleVal.publicKeyJWKString = publicKeyLiveJwkObjString

                    return nCryptoHandle

                }
            }
            catch (e : Exception) {
                logCryptoException("Exception in KCStorePublicKey" , e )
                return operationFailedCode
            }

        }

        /**
         * Builds a fixed-order RSA JWK from the endpoint public key, hashes it with
         * generateMessageDigest and returns the digest as unpadded Base64 URL-safe text. Because
         * the JSON text itself is hashed, changing member order or spacing changes the thumbprint.
         */
        @Keep
        @JvmStatic
        fun   kCGetEndpointPublicKeyThumbprint_JVM(cryptoLibHandle: Int): ByteArray? {


            try {

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! kCGetEndpointPublicKeyThumbprint_JVM")
                    return null
                }

                val cryptoHandleObj = CtxShieldCrypto.cryptoHandleMap[cryptoLibHandle]

                if (cryptoHandleObj == null) {
                    logCryptoException("cryptoHandleObj is null in kCGetEndpointPublicKeyThumbprint_JVM")
                    return null
                }

                val jwkObjectString = getEndpointPublicKeyInJWK(cryptoHandleObj.usePersistentKey, cryptoHandleObj)

                if (jwkObjectString == null) {
                    logCryptoException("jwk object null in kCGetEndpointPublicKeyThumbprint_JVM")
                    return null
                }

                // kid is the endpoint device id when the persistent key is used
                val kid = if (cryptoHandleObj.usePersistentKey) CtxShieldCrypto.cwaEndpointDeviceId else jwkObjectString["kid"].asString
                // Only the n and e values and the kid are taken from the key; owningEntity, kty
                // and alg are fixed text in this template.
                val AndroidJWKObjString = """{"owningEntity":"EndpointDevice","kty":"RSA","n":"${jwkObjectString["n"].asString}","e":"${jwkObjectString["e"].asString}","alg":"RS256","kid":"$kid"}""".toByteArray(Charsets.UTF_8)

                // Base64.encode without NO_WRAP ends its output with a line break, so trim()
                // removes it before returning.
                val thumbprint = String(
                    Base64.encode(generateMessageDigest(AndroidJWKObjString), Base64.NO_PADDING or Base64.URL_SAFE),
                    Charsets.UTF_8
                ).trim()

                return thumbprint.toByteArray(Charset.defaultCharset())

            }
            catch (e: Exception) {
                logCryptoException("Exception in kCGetEndpointPublicKeyThumbprint_JVM", e)
                return null
            }

        }


        /**
         * Signs the input with signUsingAsymmetricKey and returns a JSON envelope as bytes holding
         * the current UTC time, the device kid and the signature as unpadded Base64 URL-safe text,
         * or null on failure.
         */
        @Keep
        @JvmStatic
        fun KCSignNonce_JVM(input: ByteArray): ByteArray? {

            try {

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! KCSignNonce_JVM")
                    return null
                }

                // The date is formatted in UTC with a literal Z suffix; it is placed in the
                // envelope but is not part of the signed input.
                val signer = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                signer.timeZone = TimeZone.getTimeZone("UTC")
                val dt = signer.format(Date())
                val signature = signUsingAsymmetricKey(input)

                var signedNonce = Base64.encodeToString(
                    signature,
                    Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE
                )


                signedNonce = """{"signingEntity":"EndpointDevice","date":"$dt","alg":"RS256","kid":"${CtxShieldCrypto.cwaEndpointDeviceId}","value":"$signedNonce"}"""
                return signedNonce.toByteArray(Charset.defaultCharset())


            } catch (e : Exception) {
                logCryptoException("Exception in KCSignNonce_JVM " , e )
                return null
            }

        }

        /**
         * Reads the "value" member from a signature envelope such as the one KCSignNonce_JVM
         * builds and verifies it over nonce with the handle's stored public JWK. Any parse or
         * lookup failure returns false.
         */
        @Keep
        @JvmStatic
        fun KCValidateSignedNonce_JVM(cryptoHandle: Int, nonce: ByteArray, signatureJson: ByteArray): Boolean {

            try {

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! KCValidateSignedNonce_JVM")
                    return false
                }

                val getCryptoHandleObject = CtxShieldCrypto.cryptoHandleMap[cryptoHandle]

                if (getCryptoHandleObject == null) {
                    logCryptoException("Unable to find crypto Handle for $cryptoHandle")
                    return false
                }

                val rsaPublicKey = getRSAPublicKeyFromJWK(getCryptoHandleObject.publicKeyJWKString)
                if (rsaPublicKey == null) {
                    logCryptoException("Public Key conversion from JWK failed")
                    return false
                }

                // strip leading and trailing nulls before parsing
                var signatureAsString = signatureJson.toString(Charsets.UTF_8).trim('\u0000')

                val stringObject =
                    JsonParser().parse(signatureAsString) as JsonObject

                // Only the "value" member is used; the envelope's kid, alg and date members are
                // not checked.
                signatureAsString = stringObject["value"].asString

                return verifyDigitalSignature(rsaPublicKey, nonce, signatureAsString)

            }
            catch (e : Exception) {
                logCryptoException("Exception in KCValidateSignedNonce_JVM " , e)
                return false
            }
        }


        /**
         * Parses a JSON buffer padded with NUL bytes and returns the first element of its
         * "connectionLeaseKeys" array, serialized back to JSON text. An empty or missing array
         * throws and yields null.
         */
        @Keep
        @JvmStatic
        fun KCGetSymKeyFromCL_JVM(input : ByteArray) : ByteArray? {

            try {
                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! KCGetSymKeyFromCL_JVM")
                    return null
                }

                // strip leading and trailing nulls before parsing
                val cwaConnectionLeaseJsonObject = JsonParser().parse(input.toString(Charsets.UTF_8).trim ( '\u0000' )) as JsonObject
                val symKey = cwaConnectionLeaseJsonObject.getAsJsonArray("connectionLeaseKeys")[0].toString()

                return symKey.toByteArray(charset = Charset.defaultCharset())

           }
           catch (e : Exception) {

               logCryptoException("Exception in KCGetSymKeyFromCL_JVM " , e)
               return null

           }

        }



        /**
         * Decrypts the "key" member of a JSON envelope with the endpoint private key from the
         * Android key store. It accepts only "alg" equal to "RSA-OAEP" and returns null otherwise.
         * cryptoLibHandle is not used.
         */
        @Keep
        @JvmStatic
        fun KCPrivateKeyDecryptSymKey_JVM(cryptoLibHandle: Int, input: ByteArray): ByteArray? {

            try {

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! KCPrivateKeyDecryptSymKey_JVM")
                    return null
                }

                // strip leading and trailing nulls before parsing
                val cwaEndpointKeyJsonObject =
                    JsonParser().parse(input.toString(Charsets.UTF_8).trim('\u0000')) as JsonObject

                val algorithm = cwaEndpointKeyJsonObject["alg"].asString

                if ("RSA-OAEP" != algorithm)
                {
                    logCryptoException("Algorithm is not RSA-OAEP")
                    return null
                }

                // The member is passed through toString(), so a JSON string arrives with its
                // surrounding quotes before URL-safe Base64 decoding.
                var decodedKey =  Base64.decode(cwaEndpointKeyJsonObject["key"].toString(), Base64.NO_WRAP or Base64.URL_SAFE)


                // If no private key is returned, the !! below throws and the catch turns that into
                // null.
                val privateKey = getEndpointPrivateKey(CtxShieldCrypto.androidKeyStore)

                return  decryptUsingAsymmetricKey(privateKey!!, decodedKey)

            } catch (e: Exception) {

                logCryptoException("Exception in KCPrivateKeyDecryptSymKey_JVM ", e)
                return null
            }
        }


        /**
         * Encrypts input with the handle's stored public JWK and returns a JSON envelope holding
         * the algorithm, destination entity and kid, and the ciphertext as URL-safe Base64 without
         * line breaks. DestEntity and DestEntityKid are inserted into the text as given.
         */
        @Keep
        @JvmStatic
        fun KCPublicKeyEncryptSymKey_JVM(
            cryptoLibHandle: Int,
            input: ByteArray,
            DestEntity: String,
            DestEntityKid: String
        ): ByteArray? {

            try{

                if (!CtxShieldCrypto.isKeyStoreInitialized()) {
                    logCryptoException("Crypto Not Initialized!!! KCPublicKeyEncryptSymKey_JVM")
                    return null
                }

                val cryptoHandleObj = CtxShieldCrypto.cryptoHandleMap[cryptoLibHandle]
                if (cryptoHandleObj == null) {
                    logCryptoException("Unable to find crypto Handle for $cryptoLibHandle")
                    return null
                }

                val liveJwkKeyObj = getRSAPublicKeyFromJWK(cryptoHandleObj.publicKeyJWKString)

                if(liveJwkKeyObj == null)
                {
                    logCryptoException("Public Key conversion from JWK failed")
                    return null
                }

                val encryptedSymKey = encryptUsingPublicKey(liveJwkKeyObj, input)

                // The key uses NO_WRAP and URL_SAFE but keeps padding, unlike KCSignNonce_JVM, and
                // the "RSA-OAEP" alg matches what KCPrivateKeyDecryptSymKey_JVM requires.
                val stringToReturn = """{"alg":"RSA-OAEP","encryptedForEntity":"$DestEntity","kid":"$DestEntityKid","key":"${Base64.encodeToString(encryptedSymKey, Base64.NO_WRAP or Base64.URL_SAFE)}"}"""

                return stringToReturn.toByteArray(charset = Charset.defaultCharset())

            }
            catch (e : Exception) {
                logCryptoException("Exception in KCPublicKeyEncryptSymKey_JVM ", e)
                return null
            }

        }

    }



}
