package com.pelvaro.authmanagerlite.data.model

/**
 * @suppress
 */
internal data class UrlChallengeParamInternal(
    val serviceUrl: String,
    val authChallenge: AuthChallenge
)
