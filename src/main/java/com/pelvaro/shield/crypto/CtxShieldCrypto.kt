/*
 * Sets up a process-wide crypto component and answers checks against its state. A one-time
 * initializer stores the app context and a device key id, then on a background thread opens the
 * Android Keystore, creates an RSA endpoint key pair and a symmetric key under fixed aliases if
 * they are missing, and loads a native library. That thread then releases a latch. Public entry
 * points wait on the latch before using keys. Validation methods compare caller data with what a
 * numbered handle in the shared map holds, and the destroy and test-cleanup methods reset this
 * shared state so initialization can run again.
 */
package com.pelvaro.shield.crypto

import android.content.Context
import android.util.Base64
import androidx.annotation.Keep
import com.pelvaro.shield.crypto.CtxCryptoCommon.Companion.logCryptoException
import com.pelvaro.shield.crypto.cryptohandle.CtxCryptoHandle
import com.pelvaro.shield.crypto.exceptions.CryptoInitFailedException
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.KeyStore
import java.security.KeyStoreException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class CtxShieldCrypto {
    companion object {
        const private val CtxShieldCryptoInitializerThreadName = "CtxCryptoInitializerThread"

        const val DroidKeyStore = "AndroidKeyStore"
        /**
         * Stays null until initializeDroidKeyStore assigns it, and while it is null the key-pair
         * and symmetric-key setup steps do nothing.
         */
        internal var androidKeyStore: KeyStore? = null

        const val CwaSymmetricCipher = "AES/CBC/PKCS7Padding"
        const val CwaSymmetricLengthOfIV = 16 //to generate 128 bit IV

        private const val JwkJsonAttr_owningEntity = "owningEntity"
        private const val JwkJsonAttr_owningEntity_Val = "EndpointDevice"
        private const val JwkJsonAttr_kid = "kid"
        /**
         * The placeholder below is replaced by a device id, so an id of "abc" gives
         * "CtxEndpointKey-abc".
         */
        private const val JwkJsonAttr_kid_val = "CtxEndpointKey-@kid@"
        private const val JwkJsonAttr_kid_ReplaceChar = "@kid@"
        private const val JwkJsonAttr_ALG = "alg"
        private const val JwkJsonAttr_ALG_Val = "RS256"

        const val CwaEndPointKeyPairAlias = "CwaShieldKeyPair"
        const val AsymmetricKeySize = 2048
        const val CwaEndpointKeyPairCipher = "RSA/ECB/OAEPPadding"
        const val CwaEndpointMDName = "SHA-1"
        const val CwaEndpointMgfName = "MGF1"
        const val CwaSymKeyEncryptionAlg = "RSA-OAEP"
        /**
         * URL-safe alphabet without '=' padding, used both to encode the computed thumbprint and
         * to decode the caller's thumbprint, so both sides must use the same flags.
         */
        const val endpointKeyThumbPrintBase64Flags = Base64.URL_SAFE or Base64.NO_PADDING

        const val CwaZalbeLiaKeyAlias = "CwaZalbeLia"
        const val SymmetricKeySize = 256

        internal var cryptoHandleMap = ConcurrentHashMap<Int, CtxCryptoHandle>()
        /**
         * Starts at 777 and is incremented before use, so the first handle id is 778. Both reset
         * methods set it back to 777.
         */
        internal var cryptoHandleCurrent = AtomicInteger(777)
        internal var appContext: Context? = null
        private val CryptoInitWaitTimeInSeconds : Long = 20

        /**
         * Counted down once by the initializer thread. The reset methods replace it with a fresh
         * latch, so later waiters block until initialization runs again.
         */
        internal var initializationLatch = CountDownLatch(1)

        internal var messageDigestAlgorithm = "SHA-256"
        const val signatureAlgorithm = "RS256"
        internal var DigitalSignatureAlgorithm = "SHA256withRSA"

        const val CWA_SYMMETRIC_ALG_NAME = "AES"
        const val AES_SYM_CIPHER_IV_SIZE = 16
        const val AES_SYM_KEY_SIZE_BYTES = 32

        internal var cwaEndpointDeviceId: String? = null
        /**
         * 256 bytes equals AsymmetricKeySize / 8, the length of one RSA-2048 ciphertext block.
         */
        internal var CwaRSADecryptChunkSize = 256
        internal var CwaRSAEncryptChunkSize = 190

        const val CtxShldLogger = "CtxAndroidShld"

        @JvmStatic
        fun initializeShieldCrypto(ctx: Context, endpointDeviceId: String? = null){
            if(appContext != null)
                return

            if (endpointDeviceId == null)
                throw CryptoInitFailedException()

            appContext = ctx
            cwaEndpointDeviceId = JwkJsonAttr_kid_val.replace(JwkJsonAttr_kid_ReplaceChar, endpointDeviceId)
            // Order matters: the keystore must be loaded first because both key steps check
            // androidKeyStore for null and silently skip if it is unset.
            val initShieldCryptoAuxThread = Thread {
                try {
                    initializeDroidKeyStore()
                    initializeDeviceEndpointKeypair()
                    initializeZalbeLiaCrypto()
                    // A failure to load the native library is only logged, and initialization
                    // continues.
                    try {
                        System.loadLibrary("shieldcrypto")
                    } catch(ex: Throwable) {
                        logCryptoException("Exception loading Crypto Native .So file ", ex)
                    }

                } finally {
                    initializationLatch.countDown()
                }
            }
            initShieldCryptoAuxThread.name = CtxShieldCryptoInitializerThreadName
            // Exceptions that escape the try/finally, such as key generation errors, end up here
            // and are logged rather than crashing silently.
            initShieldCryptoAuxThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, exception -> logCryptoException("Exception in Thread ${initShieldCryptoAuxThread.name} and Exception is ", exception) }
            initShieldCryptoAuxThread.start()
        }

        /**
         * Idempotent: a key is created only when the alias is absent, so existing keys survive
         * repeated initialization.
         */
        internal fun initializeZalbeLiaCrypto(){
            if(androidKeyStore != null) {
                if (!androidKeyStore!!.containsAlias(CwaZalbeLiaKeyAlias))
                    generateSymmetricKey(CwaZalbeLiaKeyAlias)
            }
        }

        @JvmStatic
        fun isCryptoInitSucceeded(): Boolean {
            val isSuccessful = initializationLatch.await(CryptoInitWaitTimeInSeconds, TimeUnit.SECONDS)
            if(!isSuccessful)
                logCryptoException("Crypto INIT Failed!")
            return isSuccessful
        }

        @Synchronized
        internal fun getNewCryptoHandle(): Int {
            val nextHandleId = cryptoHandleCurrent.incrementAndGet()
            val newHandle = CtxCryptoHandle()
            newHandle.cryptoHandleId = nextHandleId
            cryptoHandleMap[nextHandleId] = newHandle
            return newHandle.cryptoHandleId
        }

        @Keep
        fun destroyCryptoComponent() {
            cryptoHandleMap.clear()
            appContext = null
            androidKeyStore = null
            initializationLatch = CountDownLatch(1)
            cryptoHandleCurrent.set(777)
            cwaEndpointDeviceId = null
            destroyCryptoNativeState()
        }

        @JvmStatic
        @Throws(KeyStoreException::class)
        fun cryptoCleanUpForTests(){
            appContext = null
            if (androidKeyStore != null) {
                androidKeyStore!!.deleteEntry(CwaEndPointKeyPairAlias)
            }
            if (androidKeyStore != null) {
                androidKeyStore!!.deleteEntry(CwaZalbeLiaKeyAlias)
            }
            androidKeyStore = null
            initializationLatch = CountDownLatch(1)
            cryptoHandleCurrent.set(777)
            cryptoHandleMap.clear()
        }

        /**
         * Returns "" on init timeout, blank id or missing public key. Otherwise it adds
         * owningEntity, alg and kid to the JWK; kid is built from the argument, not from the
         * stored device id.
         */
        fun fetchEndpointPublicKeypairInJwk(endpointDeviceId: String): String {
            if (!isCryptoInitSucceeded())
                return ""

            if(endpointDeviceId.isNullOrBlank())
                return ""

            var publicKey = getEndpointPublicKey(androidKeyStore)
            if(publicKey == null)
                return ""

            var endpointPublicKeyInJWK = getRSAPublicKeyInJWK(publicKey)
            val JSONObject = JsonParser().parse(endpointPublicKeyInJWK).asJsonObject

            JSONObject.addProperty(JwkJsonAttr_owningEntity, JwkJsonAttr_owningEntity_Val)
            JSONObject.addProperty(JwkJsonAttr_ALG, JwkJsonAttr_ALG_Val)
            JSONObject.addProperty(JwkJsonAttr_kid, JwkJsonAttr_kid_val.replace(JwkJsonAttr_kid_ReplaceChar, endpointDeviceId))

            return JSONObject.toString()
        }

        internal fun isKeyStoreInitialized(): Boolean {
            return androidKeyStore != null
        }

        @JvmStatic
        fun validateCryptoHandleAndStoredKey(handleId: Int, symmetricKey: ByteArray): Boolean {
            val cryptoHandle = cryptoHandleMap[handleId] ?: return false
            if(cryptoHandle.symmetricKey.size != symmetricKey.size)
                return false

            for(index in symmetricKey.indices) {
                if(cryptoHandle.symmetricKey[index] != symmetricKey[index])
                    return false
            }
            return true
        }

        @JvmStatic
        @Keep external fun destroyCryptoNativeState()

        /* RSA FULL KEY VALIDATION Starts */
        @JvmStatic
        @Keep fun validateKCSetEndPointsFullRsaKey(handle: Int, rsaFullKey: ByteArray) : Boolean {
            try {
                val cryptoHandle = cryptoHandleMap[handle] ?: return false
                if(cryptoHandle.usePersistentKey) //Full Key validation is relevant only in session Key case.
                    return false

                if(rsaFullKey.size != cryptoHandle.endpointsFullRSAKey.size)
                    return false

                for(index in rsaFullKey.indices) {
                    if(rsaFullKey[index] != cryptoHandle.endpointsFullRSAKey[index])
                        return false
                }
                return true
            } catch (ex: Exception){
                logCryptoException("Exception in validateKCSetEndPointsFullRsaKey", ex)
            }
            return false
        }
        /* RSA FULL KEY VALIDATION Ends */


        /* PUBLIC KEY VALIDATIONS Starts */
        @JvmStatic
        fun validateKCStorePublicKey(publicKey: ByteArray, cryptoHandle: Int) : Boolean {
            try {
                val cCryptoHandle = cryptoHandleMap[cryptoHandle] ?: return false
                var publicKeyJWKString = String(publicKey)
                val JSONObject = JsonParser().parse(publicKeyJWKString).asJsonObject
                return cCryptoHandle.publicKeyJWKString == JSONObject.get("key").toString()
            } catch (ex: Exception){
                logCryptoException("Exception in validateKcStoreKCStorePublicKey ", ex)
            }
            return false
        }
        /* PUBLIC KEY VALIDATIONS Ends */


        /* ENDPOINT KEY THUMBPRINT VALIDATIONS Starts */
        @JvmStatic
        fun verifyMessageDigestForKCGetEndpointPublicKeyThumbprint(cryptoHandle: Int, generatedDigest: ByteArray) : Boolean {
            try {
                val cCryptoHandle =
                    cryptoHandleMap[cryptoHandle] ?: return false
                var endpointPublicKeyInJWK: JsonObject =
                    getEndpointPublicKeyInJWK(cCryptoHandle.usePersistentKey, cCryptoHandle)
                        ?: return false
                var kid: String? = ""
                if (cCryptoHandle.usePersistentKey)
                    kid = cwaEndpointDeviceId
                else
                    kid = endpointPublicKeyInJWK.get("kid").asString
                // Member order and the absence of whitespace are fixed here because the digest
                // covers these exact bytes; any reordering changes the thumbprint.
                var jwk =
                    "{\"owningEntity\":\"EndpointDevice\",\"kty\":\"RSA\",\"n\":\"" + endpointPublicKeyInJWK.get(
                        "n"
                    ).asString + "\",\"e\":\"" + endpointPublicKeyInJWK.get("e").asString + "\",\"alg\":\"" + "RS256" + "\",\"kid\":\"" + kid + "\"}"

                var digest = generateMessageDigest(jwk.toByteArray())
                var endpointKeyThumbPrintBase64EncodedString: String = Base64.encodeToString(
                    digest,
                    endpointKeyThumbPrintBase64Flags
                )
                // Decoding the string just produced from digest yields the same raw digest bytes,
                // which are then compared with the decoded caller input.
                var endpointKeyThumbPrintBase64EncodedByte: ByteArray? = Base64.decode(
                    endpointKeyThumbPrintBase64EncodedString.trim(),
                    endpointKeyThumbPrintBase64Flags
                ) ?: return false

                return compareMessageDigests(
                    endpointKeyThumbPrintBase64EncodedByte!!,
                    Base64.decode(generatedDigest, endpointKeyThumbPrintBase64Flags)
                )
            } catch (ex: Exception) {
                logCryptoException(
                    "Exception in verifyMessageDigestForKCGetEndpointPublicKeyThumbprint",
                    ex
                )
            }
            return false
        }

        @JvmStatic
        fun getEndpointPublicKey(): String {
            val isPersistentKey = true
            var key = getEndpointPublicKeyInJWK(isPersistentKey, null)
            var json = JsonObject()
            json.add("key", key)
            return json.toString()
        }


        /* ENDPOINT KEY THUMBPRINT VALIDATIONS Ends */
        internal fun initializeDeviceEndpointKeypair(){
            if(androidKeyStore != null) {
                if (!androidKeyStore!!.containsAlias(CwaEndPointKeyPairAlias))
                    generateAsymmetricKeyPair()
            }
        }

        @JvmStatic
        @Throws(KeyStoreException::class)
        fun deleteEndpointKeypair(){
            if (androidKeyStore != null) {
                    androidKeyStore!!.deleteEntry(CwaEndPointKeyPairAlias)
            }
        }

        internal fun initializeDroidKeyStore(){
            try {
                androidKeyStore = KeyStore.getInstance(DroidKeyStore)
                // The Android Keystore takes a null load parameter. Failures are logged and not
                // rethrown.
                androidKeyStore?.load(null)
            } catch (exc: Exception) {
                logCryptoException("Exception while init of KeyStore Exception: ", exc)
            }

        }
    }

    //Cl Sync apis
    object ZalbeLiaHelpers {
        /**
         * Returns "" if initialization did not finish in time; otherwise it encrypts with the
         * shared symmetric key alias.
         */
        fun performEncryptionFor(data: ByteArray) : String {
            if(!isCryptoInitSucceeded())
                return ""
            return encryptUsingSymmetricKey(data, CwaZalbeLiaKeyAlias)
        }
    }

    object CLMHelpers {
        @JvmStatic
        fun performDecryptionFor(cipherBase64: String) : ByteArray {
            if(!isCryptoInitSucceeded())
                return ByteArray(0)
            return decryptUsingSymmetricKey(cipherBase64, CwaZalbeLiaKeyAlias)
        }
    }


}
