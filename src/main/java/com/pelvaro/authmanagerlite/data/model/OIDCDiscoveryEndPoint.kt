package com.pelvaro.authmanagerlite.data.model

import v8.c_2

/**
 * Each property is bound to its OpenID Connect discovery document JSON key through the c_2
 * annotation, not to the Kotlin name.
 */
data class OIDCDiscoveryEndPoint(
    @c_2("authorization_endpoint") val authorizationEndpoint: String,
    @c_2("token_endpoint") val tokenEndpoint: String,
    @c_2("revocation_endpoint") val revocationEndpoint:String,
    @c_2("scopes_supported") val scopesSupportedList: List<String>,
    @c_2("response_types_supported") val responseTypesSupportedList: List<String>,
    @c_2("grant_types_supported") val grantTypesSupported: List<String>,
    @c_2("code_challenge_methods_supported") val codeChallengeSupportedMethodsList: List<String>,
    )
