package com.pelvaro.authmanagerlite.data.model

/**
 * @suppress
 */
data class UrlChallengeParamInternal(
    val serviceUrl: String,
    val authChallenge: AuthChallenge
)
