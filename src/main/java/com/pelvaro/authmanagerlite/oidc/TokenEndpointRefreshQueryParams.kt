package com.pelvaro.authmanagerlite.oidc

import com.pelvaro.authmanagerlite.data.model.OAuthToken
import com.pelvaro.authmanagerlite.data.model.OIDCConfiguration

import java.util.HashMap

data class TokenEndpointRefreshQueryParams(
    var grantType: String = REFRESH_TOKEN,
    var refreshToken: String = "", // Refresh token sent to backend in refresh calls.
    var accessToken: String = "", // AuthManagerLite's LA access token sent to backend in refresh calls.
    val ctxAuthDomain: String, // User's authenticationDomain
    val tokenEndpointUrl: String, // token endpoint needed to refresh using LA's refresh token
    val userId: String = "", // User's id.
    val storeUrl: String, // Provider URL
    val oidcConfiguration: OIDCConfiguration, // Supplies client id, redirect URI and scope
    var showAuthPrompt: Boolean = true,
) {
    /**
     * Builds the database record from this request's user, store, domain and client settings plus
     * the newly issued token, so the stored token stays keyed to the same identity it was
     * refreshed for.
     */
    fun getOIDCDbParam(oAuthToken: OAuthToken): OIDCDbDataParams {
        return OIDCDbDataParams(userId, storeUrl, ctxAuthDomain, oidcConfiguration.athenaClientID, oidcConfiguration.scope, oAuthToken)
    }

    companion object {
        const val GRANT_TYPE = "grant_type"
        const val REFRESH_TOKEN = "refresh_token"
        const val CTX_AUTH_DOMAIN = "ctx_auth_domain"
        const val CTX_ACCESS_TOKEN = "ctx_access_token"
        const val REDIRECT_URI = "redirect_uri"
        const val CLIENT_ID = "client_id"
        const val SCOPE = "scope"
        const val USER_ID = "user_id"
        const val STORE_URL = "store_url"
    }

    /**
     * Every key is always present; fields left at their defaults are sent as empty strings rather
     * than omitted. A HashMap is used, so the order of entries is not preserved.
     */
    fun toQueryMap(): Map<String, String> {
        val map: MutableMap<String, String> = HashMap()
        map[GRANT_TYPE] = grantType
        map[CLIENT_ID] = oidcConfiguration.athenaClientID
        // REFRESH_TOKEN is both this key name and the default grant type value.
        map[REFRESH_TOKEN] = refreshToken
        map[CTX_AUTH_DOMAIN] = ctxAuthDomain
        map[CTX_ACCESS_TOKEN] = accessToken
        map[REDIRECT_URI] = oidcConfiguration.oauthRedirectUri
        map[SCOPE] = oidcConfiguration.scope
        map[USER_ID] = userId
        map[STORE_URL] = storeUrl
        return map
    }
}
