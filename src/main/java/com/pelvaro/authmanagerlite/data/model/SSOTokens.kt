package com.pelvaro.authmanagerlite.data.model

/**
 * Tokens and related account details obtained through authentication.
 */
data class SSOTokens (
    val authDomain: String,
    val userId: String,
    val storeUrl: String,
    val displayName: String,
    val realm: String,
    val serviceUrl: String,
    val challenge: String,
    val primaryToken: String,
    val clientId: String,
    val scope: String,
    val oauthToken: String,
)
