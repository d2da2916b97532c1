package com.pelvaro.authmanagerlite.data.model

import v8.c_2

data class OAuthToken(
    @c_2("access_token") val accessToken: String,
    @c_2("expires_in") val expiresIn: Long,
    @c_2("token_type") val tokenType: String,
    @c_2("refresh_token") val refreshToken: String,
    var tokenExpiryMillis:Long = 0
){
    /**
     * tokenExpiryMillis defaults to 0, so a token counts as expired until an absolute wall-clock
     * expiry in milliseconds is set.
     */
    private val isAccessTokenExpired: Boolean
        get() = System.currentTimeMillis() > (tokenExpiryMillis)
    val isAccessTokenValid: Boolean
        get() = accessToken.isNotEmpty() &&  !isAccessTokenExpired
}
