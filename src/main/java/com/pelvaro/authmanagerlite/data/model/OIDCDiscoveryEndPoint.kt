/*
 * Maps an OIDC discovery document onto its endpoint URLs and its supported scopes, response types,
 * grant types and code challenge methods, with Gson taking each JSON key from the annotation.
 */
package com.pelvaro.authmanagerlite.data.model

import com.google.gson.annotations.SerializedName

data class OIDCDiscoveryEndPoint(
    @SerializedName("authorization_endpoint") val authorizationEndpoint: String,
    @SerializedName("token_endpoint") val tokenEndpoint: String,
    @SerializedName("revocation_endpoint") val revocationEndpoint:String,
    @SerializedName("scopes_supported") val scopesSupportedList: List<String>,
    @SerializedName("response_types_supported") val responseTypesSupportedList: List<String>,
    @SerializedName("grant_types_supported") val grantTypesSupported: List<String>,
    @SerializedName("code_challenge_methods_supported") val codeChallengeSupportedMethodsList: List<String>,
    )
