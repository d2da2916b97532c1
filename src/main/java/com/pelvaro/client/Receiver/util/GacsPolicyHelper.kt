package com.pelvaro.client.Receiver.util

import com.pelvaro.client.Receiver.repository.keystore.SecurityUtils
import org.json.JSONObject
import java.util.Base64

/**
 * Checks a GACS policy token: its signing certificate (the first x5c entry of its header) must be
 * issued by one of the two GACS roots, and its signature must verify with that certificate's key.
 */
object GacsPolicyHelper {
    private val jcaAlgorithms = mapOf("RS256" to "SHA256withRSA", "RS384" to "SHA384withRSA", "RS512" to "SHA512withRSA")

    sealed class GacsError(message: String?, cause: Throwable? = null) : Exception(message, cause) {
        class CertificateValidationError(message: String?, cause: Throwable? = null) : GacsError(message, cause)
        class SignatureValidationError(message: String?, cause: Throwable? = null) : GacsError(message, cause)
    }

    /**
     * True when the token is valid; throws a GacsError naming what failed otherwise.
     */
    fun validate(jwtToken: String, secondCertificate: String, firstCertificate: String, securityUtils: SecurityUtils): Boolean {
        val x5c = try {
            JwtUtil.getFirstCertificate(jwtToken)
        } catch (e: Exception) {
            throw GacsError.CertificateValidationError("Token header unreadable", e)
        } ?: throw GacsError.CertificateValidationError("Token header has no certificate")
        val signingCertificate = securityUtils.parseCertificate(JwtUtil.formatPemCertificate(x5c))
            ?: throw GacsError.CertificateValidationError("Signing certificate unreadable")
        try {
            signingCertificate.checkValidity()
        } catch (e: Exception) {
            throw GacsError.CertificateValidationError("Signing certificate not valid now", e)
        }
        if (!securityUtils.verifyIssuedBy(signingCertificate, secondCertificate)
            && !securityUtils.verifyIssuedBy(signingCertificate, firstCertificate)) {
            throw GacsError.CertificateValidationError("Signing certificate not issued by a GACS root")
        }
        val header = JSONObject(String(Base64.getUrlDecoder().decode(jwtToken.substringBefore('.'))))
        val algorithm = jcaAlgorithms[header.optString("alg")]
            ?: throw GacsError.SignatureValidationError("Unsupported algorithm ${header.optString("alg")}")
        if (!securityUtils.verifyJwt(jwtToken, signingCertificate.publicKey, algorithm)) {
            throw GacsError.SignatureValidationError("Signature does not verify")
        }
        return true
    }
}
