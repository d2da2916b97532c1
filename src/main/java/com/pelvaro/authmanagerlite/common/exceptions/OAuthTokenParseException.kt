package com.pelvaro.authmanagerlite.common.exceptions

/**
 * An OAuth token response with a required field empty or missing.
 */
class OAuthTokenParseException(message: String?) : AMLException(message)
