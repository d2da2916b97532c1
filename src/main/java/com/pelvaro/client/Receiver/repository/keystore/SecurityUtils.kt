/*
 * Verification helpers for certificates and JWTs: parseCertificate builds an X.509 certificate
 * from a string's UTF-8 bytes, verifyIssuedBy uses it to load a root CA and check that a
 * certificate was signed by it, and verifyJwt checks a JWT signature against a given public key.
 * Failures are logged through the injected logger and reported as null or false rather than
 * thrown.
 */
package com.pelvaro.client.Receiver.repository.keystore

import android.util.Base64
import com.pelvaro.client.Receiver.common.Logger2
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class SecurityUtils : KoinComponent {
    private val logger: Logger2 by inject()
    private val TAG: String = "SecurityUtils"

    /**
     * Uses the URL-safe alphabet ('-' and '_'), which JWT segments use; decodeBase64ToString uses
     * the standard alphabet instead.
     */
    fun decodeBase64(data: String): ByteArray = Base64.decode(data, Base64.URL_SAFE)

    fun decodeBase64ToString(data: String): String =
        String(Base64.decode(data, Base64.DEFAULT), Charsets.UTF_8)

    /**
     * Any exception while parsing is logged and turned into a null result.
     */
    fun parseCertificate(der: String?): X509Certificate? {
        try {
            val c = CertificateFactory.getInstance("X.509")
            return c.generateCertificate(der?.toByteArray(Charsets.UTF_8)?.inputStream()) as X509Certificate?
        } catch (ce: CertificateException) {
            logger.logWarning(TAG, "CertificateException occurred in getPublicKey()")
        } catch (e: Exception) {
            logger.logWarning(TAG, "getX509Cert exception occured e: ${e.message}")
        }
        return null
    }

    /**
     * Returns true only when the root CA parses, is not expired, its subject matches the
     * certificate's issuer, and the certificate's signature verifies with the root's public key.
     */
    fun verifyIssuedBy(toVerify: X509Certificate, rootCaB64String: String?): Boolean {
        val rootCa = parseCertificate(rootCaB64String)
        var verified = false
        if (rootCa != null) {
            try {
                rootCa.checkValidity()
            } catch (e: CertificateExpiredException) {
                logger.logWarning(TAG, "Root CA is expired and should be replaced")
                return false
            } catch (e: Exception) {
                logger.logWarning(TAG, "validateRootCA exception e:" + e.message)
            }
        }
        // A matching issuer name alone is not enough: verify throws unless the signature checks
        // out, so verified stays false on any exception.
        if (toVerify.issuerDN == rootCa?.subjectDN) {
            try {
                toVerify.verify(rootCa?.publicKey)
                verified = true
            } catch (e: Exception) {
                // a failed signature check means the certificate was not issued by the root CA
            }
        }
        return verified
    }

    fun verifyJwt(jwt: String, publicKey: PublicKey, encryptionAlgo: String): Boolean {
        // A JWT is header.payload.signature; the signature covers the first two segments joined by
        // a dot exactly as they appear in the token, so they are checked in their encoded form.
        val splitJwt = jwt.split(".")
        if (splitJwt.size != 3) return false
        val signedData = "${splitJwt[0]}.${splitJwt[1]}"
        try {
            val sign = Signature.getInstance(encryptionAlgo)
            sign.initVerify(publicKey)
            sign.update(signedData.toByteArray(Charsets.UTF_8))
            // encryptionAlgo must be a JCA signature name such as SHA256withRSA; any failure is
            // logged and gives false.
            return sign.verify(decodeBase64(splitJwt[2]))
        } catch (e: NoSuchAlgorithmException) {
            logger.logWarning(TAG, "NoSuchAlgorithmException occurred in verifyJWT()")
        } catch (e: InvalidKeyException) {
            logger.logWarning(TAG, "InvalidKeyException occurred in verifyJWT()")
        } catch (e: SignatureException) {
            logger.logWarning(TAG, "SignatureException occurred in verifyJWT()")
        } catch (e: Exception) {
            logger.logWarning(TAG, "Exception in verifyJWT() reason:${e.message}")
        }
        return false
    }
}
