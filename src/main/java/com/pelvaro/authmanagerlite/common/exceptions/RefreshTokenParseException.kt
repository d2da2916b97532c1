/*
 * Exception for refresh-token parsing failures, with preset messages naming which required field
 * was empty or null.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class RefreshTokenParseException(description: String) : AMLException(description) {
    /**
     * Any string can be passed as the description, but these constants give the standard wording.
     */
    companion object {
        const val ACCESS_TOKEN_EMPTY = "Access token is empty or null"
        const val TOKEN_TYPE_EMPTY = "Token type is empty or null"
        const val REFRESH_TOKEN_EMPTY = "Refresh token is empty or null"
        const val EXPIRE_TIME_EMPTY = "Expiry time is empty or null"
    }
}
