package oidc

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

class PkceGenerator {
    /*
     * Generate PKCE code_verifier and derived code_challenge values.
     */

    private val base64Flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    private val digestAlgorithm = "SHA-256"
    private val digestLength = 32
    private val verifierMaxLength = 96
    /**
     * 64 random bytes encode to 86 characters, inside PKCE's 43 to 128 range.
     */
    private val verifierLength = 64

    // Generate PKCE code_verifier
    fun generateVerifier() = randomBase64(SecureRandom(), verifierLength)

    // Derive the code_challenge: Base64 of the SHA-256 digest of the UTF-8 verifier bytes
    fun deriveChallenge(verifier: String): String {
        val bytes = verifier.toByteArray(Charsets.UTF_8)
        val digest = MessageDigest.getInstance(digestAlgorithm)
        digest.update(bytes, 0, bytes.size)
        // A 32-byte SHA-256 digest encodes to 43 characters.
        return Base64.encodeToString(digest.digest(), base64Flags)
    }

    fun randomBase64(entropySource: SecureRandom, length: Int): String {
        val bytes = ByteArray(length)
        entropySource.nextBytes(bytes)
        return Base64.encodeToString(bytes, base64Flags)
    }
}
