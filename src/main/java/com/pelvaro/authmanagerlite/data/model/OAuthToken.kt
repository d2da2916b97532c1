/*
 * Models a token response parsed by Gson, plus a locally set expiry time in epoch milliseconds
 * that decides whether the token is valid.
 */
package com.pelvaro.authmanagerlite.data.model

import com.google.gson.annotations.SerializedName

data class OAuthToken(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("token_type") val tokenType: String,
    @SerializedName("refresh_token") val refreshToken: String,
    var tokenExpiryMillis:Long = 0
){
    private val isAccessTokenExpired: Boolean
        get() = System.currentTimeMillis() > (tokenExpiryMillis)
    /**
     * With the default expiry of 0 the token reads as expired until tokenExpiryMillis is set.
     */
    val isAccessTokenValid: Boolean
        get() = accessToken.isNotEmpty() &&  !isAccessTokenExpired
}
