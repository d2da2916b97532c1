/*
 * Holds a token issued for a service with its dates and optional URLs, and checks it in two ways.
 * validate throws when a required text field is blank, while isTokenValid reports whether a
 * non-empty token has not yet passed its expiry time in milliseconds, using the system clock and
 * an injected logger.
 */
package com.pelvaro.authmanagerlite.data.model

import logging.Logger2
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.exceptions.RequestTokenResponseException
import org.koin.core.inject

data class RequestTokenResponse(
    val tokenForService: String,
    val tokenIssuedDate: String,
    val tokenExpiryDate: String,
    val tokenLifeTime: String,
    val token: String,
    val tokenExpiryUTCMillis: Long,
    val webLogoffUrl: String? = null,
    val serviceHintUrl: String? = null
) : AMLKoinComponent {
    /**
     * Marked transient so serialization skips the tag and the logger delegate.
     */
    @Transient
    private val TAG = "RequestTokenResponse"
    @delegate:Transient
    private val logger: Logger2 by inject()

    /**
     * Gives empty strings and zero expiry, so isTokenValid returns false and validate throws.
     */
    constructor() : this("", "", "", "", "", 0L)

    /**
     * Copies every field but replaces serviceHintUrl.
     */
    internal constructor(requestTokenResponse: RequestTokenResponse, serviceHintUrl: String):
            this (
        requestTokenResponse.tokenForService,
        requestTokenResponse.tokenIssuedDate,
        requestTokenResponse.tokenExpiryDate,
        requestTokenResponse.tokenLifeTime,
        requestTokenResponse.token,
        requestTokenResponse.tokenExpiryUTCMillis,
        requestTokenResponse.webLogoffUrl,
        serviceHintUrl
    )

    /** If false, we can assume empty token or token expired or invalid token **/
    fun isTokenValid(): Boolean {
        return token.isNotEmpty() && !isTokenExpired()
    }

    internal fun validate() {

        // The first blank field in this order picks the message, and an empty string means none is
        // blank.
        val error = when {
            tokenForService.isBlank() -> "For service url empty"
            tokenIssuedDate.isBlank() -> "Token issued date empty"
            tokenExpiryDate.isBlank() -> "Token expiry empty"
            tokenLifeTime.isBlank() -> "Token lifetime empty"
            token.isBlank() -> "Empty Token received"
            else -> ""
        }

        if (error.isNotEmpty()) {
            throw RequestTokenResponseException(error)
        }
    }

    /** Expiry date check against the current system time **/
    private fun isTokenExpired(): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        // Example: expiry 1000 and now 1001 means expired, while equal values count as not
        // expired.
        val isExpired = (tokenExpiryUTCMillis < currentTimeMillis)
        logger.log(TAG, "!@ is token expired ? $isExpired  ")
        return isExpired
    }
}
