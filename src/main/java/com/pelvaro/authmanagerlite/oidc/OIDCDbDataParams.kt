/*
 * Bundles a user, store URL, auth domain, client, scope and token; getOIDCDbParams fills it after
 * a code exchange.
 */
package com.pelvaro.authmanagerlite.oidc

import com.pelvaro.authmanagerlite.data.model.OAuthToken

data class OIDCDbDataParams(
    val userId: String = "",
    val storeUrl: String,
    val authDomain: String,
    val clientId: String,
    val scope: String,
    val oAuthToken: OAuthToken
)
