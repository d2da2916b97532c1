/*
 * Reads parts of a compact JWT without verifying its signature. The header and payload segments
 * are split on dots and base64url-decoded, and the first x5c certificate can be wrapped as PEM
 * text.
 */
package com.pelvaro.client.Receiver.util

import java.util.Base64
import org.json.JSONObject

object JwtUtil {
    fun formatPemCertificate(base64: String?): String {
        // Split into lines of 64 characters
        val formattedBase64 = base64?.chunked(64)?.joinToString("\n")
        return "-----BEGIN CERTIFICATE-----\n$formattedBase64\n-----END CERTIFICATE-----"
    }

    fun decodeJwtPayload(jwtToken: String): String {
        val parts = jwtToken.split(".")

        // Minimum 3 parts required: Header, Payload, Signature
        require(parts.size >= 3) { "Invalid JWT token format" }

        val payloadBase64 = parts[1]

        // JWT segments are base64url, so the URL-safe decoder is used; the bytes become text in
        // the platform default charset.
        val payloadBytes = Base64.getUrlDecoder().decode(payloadBase64)
        return String(payloadBytes)
    }

    fun getFirstCertificate(jwtToken: String): String? {
        val parts = jwtToken.split(".")

        // Minimum 3 parts required: Header, Payload, Signature
        require(parts.size >= 3) { "Invalid JWT token format" }
        // Decode Header
        val headerBase64 = parts[0]
        val decodedHeader = String(Base64.getUrlDecoder().decode(headerBase64))
        // A missing x5c gives null, and an empty array makes getString(0) throw.
        val firstCert = JSONObject(decodedHeader).optJSONArray("x5c")
        return firstCert?.getString(0)
    }
}
