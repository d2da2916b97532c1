/*
 * Builds the parameters of an OIDC authorization request and turns them into a URL query string.
 * toQueryString calls toQueryMap, which fills a map from the fields and uses two helpers to derive
 * the scope and acr_values entries. The optional prompt, compressed-group and acr values are
 * passed per call rather than stored, so one instance can produce different requests.
 */
package com.pelvaro.authmanagerlite.oidc

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

data class AuthorizationEndpointQueryParams(
    val responseType: String = "code",
    val scope: String,
    val codeChallengeMethod: String = "S256",
    val clientID: String,
    val redirectUri: String,
    val authDomain: String,
    val codeVerifier: String,
    val state: String
     ) {

    companion object {
        const val RESPONSE_TYPE = "response_type"
        const val SCOPE = "scope"
        const val OPENID = "openid"
        const val CODE_CHALLENGE_METHOD = "code_challenge_method"
        const val CODE_CHALLENGE = "code_challenge"
        const val REDIRECT_URI = "redirect_uri"
        const val ACR_VALUES = "acr_values"
        const val CLIENT_ID = "client_id"
        const val STATE = "state"
        const val PROMPT = "prompt"
        const val LOGIN = "login"
        const val ALLOW_COMPRESSED_GROUPS = "allow_compressed_groups"
    }

    /**
     * The checks are substring matches, so a scope already holding a word that contains "openid"
     * gets no extra "openid". For example, scope "profile" with true gives "profile openid
     * allow_compressed_groups". An empty scope gives a leading space.
     */
    fun addCompressedGroupScopesIfRequired(compressedGroupSupported: Boolean): String {
        var scopes = scope
        if (compressedGroupSupported) {
            if (!scopes.contains(OPENID)) {
                scopes = "$scopes $OPENID"
            }
            if (!scopes.contains(ALLOW_COMPRESSED_GROUPS)) {
                scopes = "$scopes $ALLOW_COMPRESSED_GROUPS"
            }

        }
        return scopes
    }

    /**
     * The authDomain parameter shadows the property of the same name. For example, acrValues null
     * with "x" gives "tenant:x product:fd nr:1", and "a b" gives "a b nr:1".
     */
    fun getAcrValues(authDomain: String, acrValues: String?): String {
        return if (acrValues == null) {
            "tenant:$authDomain product:fd nr:1"
        } else {
            "$acrValues nr:1"
        }
    }

    fun toQueryMap(
        promptLogin: Boolean = false,
        compressedGroupSupported: Boolean = false,
        acrValues: String? = null
    ): Map<String, String> {
        // HashMap does not keep insertion order, so parameters appear in the query string in hash
        // order.
        val queryMap = HashMap<String, String>()
        queryMap[RESPONSE_TYPE] = responseType
        queryMap[CLIENT_ID] = clientID
        queryMap[REDIRECT_URI] = redirectUri
        queryMap[SCOPE] = addCompressedGroupScopesIfRequired(compressedGroupSupported)
        queryMap[ACR_VALUES] = getAcrValues(authDomain, acrValues)
        queryMap[CODE_CHALLENGE] = codeVerifier
        queryMap[CODE_CHALLENGE_METHOD] = codeChallengeMethod
        queryMap[STATE] = state
        // prompt is added only on request, so the map holds eight or nine entries.
        if (promptLogin) {
            queryMap[PROMPT] = LOGIN
        }
        return queryMap
    }

    /**
     * The charset is named as a string, which is why UnsupportedEncodingException is declared.
     */
    @Throws(UnsupportedEncodingException::class)
    fun toQueryString(
        promptLogin: Boolean,
        compressedGroupSupported: Boolean,
        acrValues: String?
    ): String {
        val queryMap = toQueryMap(promptLogin, compressedGroupSupported, acrValues)
        val keyValues = StringBuilder()
        keyValues.append("?")
        queryMap.forEach {
                (key, value) ->
            keyValues.append("$key=")
            // Spaces are sent as %20 rather than the form-encoding '+'
            keyValues.append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"))
            keyValues.append("&")
        }
        // Drops the trailing '&'. The map is never empty, so there is always one to remove.
        keyValues.setLength(keyValues.length - 1)
        return keyValues.toString()
    }
}
