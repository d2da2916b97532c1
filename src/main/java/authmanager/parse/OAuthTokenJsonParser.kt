/*
 * Deserializes an OAuth token response with Gson and stamps it with an absolute expiry time.
 * validate rejects a token that lacks a required field by throwing OAuthTokenParseException.
 */
package authmanager.parse

import com.pelvaro.authmanagerlite.common.exceptions.OAuthTokenParseException
import com.pelvaro.authmanagerlite.data.model.OAuthToken

class OAuthTokenJsonParser(private val input: String): JsonResponseParser<OAuthToken>() {

    override fun validate(oAuthToken: OAuthToken) {
        if(oAuthToken.accessToken.isEmpty())
            throw OAuthTokenParseException("Access token is empty or null")
        if(oAuthToken.refreshToken.isEmpty())
            throw OAuthTokenParseException("Refresh token is empty or null")
        // Only exactly 0 fails this check; a negative expiresIn passes.
        if(oAuthToken.expiresIn == 0.toLong())
            throw OAuthTokenParseException("Expiry time is empty or null")
        if(oAuthToken.tokenType.isEmpty())
            throw OAuthTokenParseException("Token type is empty or null")
    }
    override fun parse(): OAuthToken {
        val model = gson.fromJson(input, OAuthToken::class.java)
        val currTime = System.currentTimeMillis()
        // expiresIn is treated as seconds. For example, 3600 gives the current time plus 3600000
        // ms.
        val expiryTime = currTime + (model.expiresIn * 1000)
        model.tokenExpiryMillis = expiryTime
        return model
    }
}
