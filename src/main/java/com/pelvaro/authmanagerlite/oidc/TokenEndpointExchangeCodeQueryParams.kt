/*
 * Holds what is needed to exchange an authorization code at the token endpoint. toQueryMap gives
 * the six request fields. tokenEndpointUrl is not put in the map, and storeUrl, userId and scope
 * are only copied into an OIDCDbDataParams by getOIDCDbParams once a token has been obtained.
 */
package com.pelvaro.authmanagerlite.oidc

import com.pelvaro.authmanagerlite.data.model.OAuthToken

data class TokenEndpointExchangeCodeQueryParams(
    val code: String,
    val grantType: String = "authorization_code",
    val clientID: String,
    val ctxAuthDomain: String,
    val codeVerifier: String,
    val tokenEndpointUrl: String,
    val redirectUri: String,
    val storeUrl: String,
    val userId: String,
    val scope: String
) {

    companion object {
        const val CLIENT_ID = "client_id"
        const val GRANT_TYPE = "grant_type"
        const val CTX_AUTH_DOMAIN = "ctx_auth_domain"
        const val CODE_VERIFIER = "code_verifier"
        const val REDIRECT_URI = "redirect_uri"
        const val CODE = "code"
    }

    /**
     * The arguments are positional in OIDCDbDataParams order, and ctxAuthDomain becomes its
     * authDomain.
     */
    fun getOIDCDbParams(oAuthToken: OAuthToken): OIDCDbDataParams {
        return OIDCDbDataParams(
            userId,
            storeUrl,
            ctxAuthDomain,
            clientID,
            scope, oAuthToken
        )
    }

    /**
     * Returns a new HashMap on each call, so key order is not fixed.
     */
    fun toQueryMap(): Map<String, String> {
        val queryMap = HashMap<String, String>()
        queryMap[CODE] = code
        queryMap[GRANT_TYPE] = grantType
        queryMap[CLIENT_ID] = clientID
        queryMap[CTX_AUTH_DOMAIN] = ctxAuthDomain
        queryMap[CODE_VERIFIER] = codeVerifier
        queryMap[REDIRECT_URI] = redirectUri
        return queryMap
    }
}
