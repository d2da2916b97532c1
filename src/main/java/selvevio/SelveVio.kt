/*
 * Builds an RS256 JWT-style token, signs it and splits it into framed packets. processIntent first
 * copies intent extras into the shared SelveVioConfig singleton. parseCredentialQuery then pulls a
 * nonce out of an incoming packet and turns it into a signed token: the header and payload are
 * built from config values, and the bytes are signed through CtxAndroidCrypto. chunkToken cuts the
 * finished token into packets with a header of length fields. If config has not been filled before
 * a query arrives, createToken returns null and no token is made.
 */
package selvevio

import android.content.Intent
import android.util.Base64
import com.pelvaro.hdx.client.util.LittleEndianUtils
import com.pelvaro.shield.crypto.CtxAndroidCrypto
import com.pelvaro.util.LogFacade
import com.nimbusds.jose.util.Base64URL
import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Utility class to sign the AAD token.
 */
object SelveVio {

    private const val TAG = "SELVEVIO"

    /**
     * Overwritten by every signHash call, so it holds only the most recent signature.
     */
    private var lastSignature: ByteArray? = null

    /**
     * One shared factory behind the static entry points; JvmField exposes it to Java as a plain
     * field.
     */
    @JvmField
    val builder = SelveVioTokenFactory()

    @JvmStatic
    fun processIntent(intent: Intent) {
        builder?.storeIntentExtras(intent)
    }

    /**
     * Returns null when the header or nonce range falls outside the packet, or when a required
     * config value is missing.
     */
    @JvmStatic
    fun parseCredentialQuery(packet: ByteArray, offset: Int): String? =
            builder.parseWdCredentialQuery(packet, offset)

    @JvmStatic
    fun chunkToken(token: String): List<ByteArray> = builder.chunkToken(token)

    /**
     * Holds no fields of its own; all inputs come from arguments or SelveVioConfig.instance, and
     * getJwk reads resourceValue from there.
     */
    class SelveVioTokenFactory {

        private fun getJwk(): String? {
            return SelveVioConfig.instance.resourceValue
        }

        // Produces the compact form header.payload.signature, where the signature covers the UTF-8
        // bytes of "header.payload" exactly as they appear in the token.
        fun buildSignedToken(resourceUri: String, accessToken: String, clientNonce: String, hostNonce: String): String {
            val header = buildJwtHeader()
            val payload = buildJwtPayload(resourceUri, accessToken, clientNonce, hostNonce)
            val data = "$header.$payload".toByteArray(StandardCharsets.UTF_8)
            val sig: String = signHash(data)
            val token = "$header.$payload.$sig"
            LogFacade.logDebug(TAG, "SELVEVIO: token generated : ${token.length}")
            return token
        }
    /**
     * Builds the packet for one chunk of the token, preceded by its header.
     */
    fun buildPacket(token: String, finalChunk: Int, chunkLength: Int, headerLength: Int, paddingLength: Int, tokenLength: Int, tokenIndex: Int): ByteArrayOutputStream {
        // Header layout: one fixed byte, a 16-bit length, two fixed bytes, the 16-bit chunk flag,
        // then each byte of the token, header and chunk lengths written as its own 16-bit value.
        val packet = ByteArrayOutputStream()
        packet.write(0x44)
        // Length field is chunkLength + headerLength + paddingLength - 2; with the values from
        // chunkToken a 2025-byte chunk gives 2025 + 18 + 4 - 2 = 2045.
        LittleEndianUtils.writeUInt16(packet, chunkLength + headerLength + paddingLength - 2)
        packet.write(0x06)
        packet.write(0x00)
        LittleEndianUtils.writeUInt16(packet, finalChunk)
        // Each masked byte takes two bytes in the packet; a tokenLength of 3000 (0x0BB8) is
        // written as 0xB8, 0x0B, 0, 0, one per field.
        LittleEndianUtils.writeUInt16(packet, (tokenLength shr 0).and(0x000000FF))
        LittleEndianUtils.writeUInt16(packet, (tokenLength shr 8).and(0x000000FF))
        LittleEndianUtils.writeUInt16(packet, (tokenLength shr 16).and(0x000000FF))
        LittleEndianUtils.writeUInt16(packet, (tokenLength shr 24).and(0x000000FF))
        LittleEndianUtils.writeUInt16(packet, (headerLength shr 0).and(0x000000FF))
        LittleEndianUtils.writeUInt16(packet, (headerLength shr 8).and(0x000000FF))
        LittleEndianUtils.writeUInt16(packet, (chunkLength shr 0).and(0x000000FF))
        LittleEndianUtils.writeUInt16(packet, (chunkLength shr 8).and(0x000000FF))
        val tokenBytes = token.toByteArray(StandardCharsets.UTF_8)
        // Copies chunkLength bytes starting at tokenIndex, so the caller must keep tokenIndex +
        // chunkLength within the encoded token.
        packet.write(tokenBytes, tokenIndex, chunkLength)
        return packet
    }

    fun buildJwtHeader(): String {
        val thumbPrint: String = computeJwkThumbprint()
        // kid is the thumbprint from computeJwkThumbprint, or empty when hashing failed.
        val jsonHeader = String.format("{\"alg\":\"RS256\",\"kid\":\"%s\"}", thumbPrint)
        val header: Base64URL = Base64URL.encode(jsonHeader.toByteArray(StandardCharsets.UTF_8))
        return header.toString()
    }

    fun buildJwtPayload(resourceUri: String, accessToken: String, clientNonce: String, hostNonce: String): String {
        val jwk = getJwk()
        // The JWK text is embedded unquoted, so it must already be a JSON object.
        val cnf = String.format("{\"jwk\":%s}", jwk)
        // The escaped quotes make client_claims a JSON string that itself holds JSON text, not a
        // nested object.
        val clientClaims = String.format("{\\\"aad_nonce\\\":\\\"%s\\\"}", clientNonce)
        val json = String.format("{\"ts\":\"%s\",\"at\":\"%s\",\"u\":\"%s\",\"nonce\":\"%s\",\"cnf\":%s,\"client_claims\":\"%s\"}",
                SelveVioConfig.instance.timestamp, accessToken, resourceUri, hostNonce, cnf, clientClaims)
        val payload = Base64URL.encode(json.toByteArray(StandardCharsets.UTF_8))
        return payload.toString()
    }

    fun buildIdentifier(hostDeviceId: String, resourceAppId: String): String {
        // Strips braces, so "{ab-12}" becomes "ab-12" before it is appended after "/id/".
        val deviceId = hostDeviceId.replace("{", "", true).replace("}", "", true)

        return SelveVioConfig.instance.deviceServiceUrl + resourceAppId + "/id/" + deviceId
    }

    fun computeJwkThumbprint(): String {
        try {
            val md = MessageDigest.getInstance("SHA-256")
            val jwk = getJwk()
            // Hashes the raw JWK string with SHA-256 and encodes the digest as URL-safe Base64
            // without line wraps.
            val digest = md.digest(jwk!!.toByteArray())
            val retVal = Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_WRAP)
            return retVal
        } catch (e: NoSuchAlgorithmException) {
            LogFacade.logWarning(TAG, "SELVEVIO: exception in getJWKThumbPrintEncoded() " + e.message)
        } catch (e: UnsupportedEncodingException) {
            LogFacade.logWarning(TAG, "SELVEVIO: exception in getJWKThumbPrintEncoded() " + e.message)
        }
        // Reached only after one of the two caught exceptions.
        return ""
    }

    // Stops with null at the first missing config value; otherwise builds the identifier from the
    // device id and nonce values and signs a token that includes hostNonce.
    fun createToken(hostNonce: String): String? {
        val deviceIdVal = SelveVioConfig.instance.deviceIdValue ?: return null
        val nonceVal = SelveVioConfig.instance.nonceValue ?: return null
        val jwkVal = SelveVioConfig.instance.thumbprintValue ?: return null
        val tokenVal = SelveVioConfig.instance.accessTokenValue ?: return null
        var identifier = buildIdentifier(deviceIdVal, nonceVal)
        return buildSignedToken(identifier, jwkVal, tokenVal, hostNonce)
    }

    fun storeIntentExtras(intent: Intent) {
        // Only an intent carrying the nonceKey extra changes config; any other intent leaves the
        // earlier values and flag untouched.
        if (intent.getStringExtra(SelveVioConfig.instance.nonceKey) != null) {
            SelveVioConfig.instance.deviceIdValue = intent.getStringExtra(SelveVioConfig.instance.deviceIdKey)
            SelveVioConfig.instance.accessTokenValue = intent.getStringExtra(SelveVioConfig.instance.nonceKey)
            SelveVioConfig.instance.thumbprintValue = intent.getStringExtra(SelveVioConfig.instance.accessTokenKey)
            SelveVioConfig.instance.nonceValue = intent.getStringExtra(SelveVioConfig.instance.resourceAppId)
            SelveVioConfig.instance.resourceValue = intent.getStringExtra(SelveVioConfig.instance.thumbprintKey)

            // The flag depends on four of the five values; nonceValue is not checked.
            if (SelveVioConfig.instance.deviceIdValue != null &&
                    SelveVioConfig.instance.accessTokenValue != null &&
                    SelveVioConfig.instance.resourceValue != null &&
                    SelveVioConfig.instance.thumbprintValue != null) {
                SelveVioConfig.instance.isSsoEnabled = true
            } else {
                SelveVioConfig.instance.isSsoEnabled = false
            }
        }
    }

    fun parseWdCredentialQuery(packet: ByteArray, offset: Int): String? {
        LogFacade.logDebug(TAG, "SELVEVIO: parseWDCredentialQuery3")
        // Needs four readable bytes at offset: two for the nonce start, two for its length.
        if (offset < 0 || offset > packet.size - 4) {
            LogFacade.logWarning(TAG, "SELVEVIO: credential query header outside packet")
            return null
        }
        val start = LittleEndianUtils.readUInt16At(packet, offset)
        val length = LittleEndianUtils.readUInt16At(packet, offset + 2)
        // length counts one extra byte that is not copied, so only length - 1 bytes are checked
        // against the packet and copied.
        if (start < 0 || length < 1 || start > packet.size || length - 1 > packet.size - start) {
            LogFacade.logWarning(TAG, "SELVEVIO: credential query nonce outside packet")
            return null
        }
        // With start 10 and length 5, bytes 10 to 13 are copied.
        val intended = packet.copyOfRange(start, length + start - 1)
        var clientNonce: String
        // Trailing zero bytes are not part of the nonce
        var lastNonZero = -1
        // Scans backward for the last non-zero byte; [0x61, 0x62, 0, 0] gives index 1, which
        // becomes a length of 2 after the increment below.
        var ix = intended.size - 1
        while (ix >= 0) {
            if (intended[ix] != 0x00.toByte()) {
                lastNonZero = ix
                break
            }
            ix--
        }
        // When every byte is zero, lastNonZero goes from -1 to 0 and the nonce becomes empty, but
        // a token is still requested.
        if (++lastNonZero > 0) clientNonce = String(intended.copyOfRange(0, lastNonZero), StandardCharsets.UTF_8)
        else {
            LogFacade.logModuleWarning(TAG, "SELVEVIO", "Empty host nonce received from VDA, there can be SELVEVIO failure")
            clientNonce = ""
        }
        return createToken(clientNonce)
    }

    // Signs whatever bytes it is given with the device private key and returns the signature as
    // Base64URL.
    fun signHash(sha256Hash: ByteArray): String {
        val sig = CtxAndroidCrypto.signBufferWithPrivateKey(sha256Hash)
        lastSignature = sig
        val base64url: Base64URL = Base64URL.encode(sig)
        return base64url.toString()
    }

    // Counts remaining by String length but copies encoded bytes, so the two match only while
    // every character encodes to one UTF-8 byte.
    fun chunkToken(token: String): List<ByteArray> {
        var tokenIndex: Int = 0
        var chunkLength: Int
        var remaining = token.length
        val chunks = mutableListOf<ByteArray>()
        while (remaining > 0) {
            val finalChunk: Int
            // Chunks hold at most 2025 bytes; a 3000-length token gives 2025 bytes with flag 1,
            // then 975 bytes with flag 0.
            if (remaining >= 2025) {
                chunkLength = 2025
                finalChunk = 1
            } else {
                chunkLength = remaining
                finalChunk = 0
            }
            // Header length 0x12 and padding 4 only feed the length field at the start of the
            // packet.
            val packet = buildPacket(token, finalChunk, chunkLength, 0x12, 4, token.length, tokenIndex)
            remaining -= chunkLength
            tokenIndex += chunkLength
            val smartChunk = packet.toByteArray()
            chunks.add(smartChunk)
        }
        LogFacade.logError(TAG, "SELVEVIO: token chunks with header created")
        return chunks
    }
    }
}
