package com.pelvaro.shield.crypto

import com.pelvaro.shield.crypto.custom.CtxAESSymKey
import com.nimbusds.jose.jwk.JWK
import com.nimbusds.jose.jwk.OctetSequenceKey
import com.nimbusds.jose.jwk.RSAKey

import java.security.PrivateKey
import java.security.PublicKey
import java.security.interfaces.RSAPublicKey
import java.util.UUID

/**
 *
 * This method returns the rsa private key stored as a JWK inside it's wrapper object
 * @return private key stored in jwk string
 */
internal fun getRSAPrivateFromJWK(jwkString: String): PrivateKey? {
    // A JWK that is not RSA fails the cast and yields null.
    return try {
        (JWK.parse(jwkString) as RSAKey).toPrivateKey()
    } catch (e: Exception) {
        CtxCryptoCommon.logCryptoException("Exception in getRSAPublicKeyFromJWK", e)
        null
    }
}

/**
 * Fetches the public key from its wrapper JWK instance.
 *
 * @param  jwkString
 * @return the public key encapsulated, null if it doesn't exist.
 */
internal fun getRSAPublicKeyFromJWK(jwkString: String): PublicKey? {
    return try {
        (JWK.parse(jwkString) as RSAKey).toPublicKey()
    } catch (e: Exception) {
        CtxCryptoCommon.logCryptoException("Exception in getRSAPublicKeyFromJWK", e)
        null
    }

}

/**
 * Creates instance of JWK wrapper
 *
 * @param  publicKey
 * @return JWK with public key encapsulated
 */
internal fun getRSAPublicKeyInJWK(publicKey: PublicKey): String {
    // No catch here. A non-RSA key throws ClassCastException to the caller. A new random UUID is
    // made on every call.
    return RSAKey.Builder(publicKey as RSAPublicKey).keyID(UUID.randomUUID().toString()).build().toJSONString()
}

/**
 * Fetches the secret key from it's wrapper JWK instance.
 *
 * @param  jwkString
 * @return the secret key encapsulated, null if it doesn't exist.
 */
internal fun getSecretKeyFromJWK(jwkString: String): CtxAESSymKey? {
    return try {
        // A JWK that is not an octet sequence fails the cast and returns null. Callers must handle
        // null.
        CtxAESSymKey((JWK.parse(jwkString) as OctetSequenceKey).getKeyValue().decode())
    } catch (e: Exception) {
        CtxCryptoCommon.logCryptoException("Exception in getSecretKeyFromJWK", e)
        null
    }
}
