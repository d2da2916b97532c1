/*
 * Carries OIDC client settings; only the client ID, redirect URI and discovery URL are required,
 * and the rest default to scope offline_access, both flags false and acrValues null.
 */
package com.pelvaro.authmanagerlite.data.model

data class OIDCConfiguration(
    val athenaClientID: String,
    val oauthRedirectUri: String,
    val oauthDiscoveryEndpointUrl: String,
    val scope: String = "offline_access",
    val promptLogin: Boolean = false,
    val compressedGroupsSupported: Boolean = false,
    val acrValues: String? = null,
)
