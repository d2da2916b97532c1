package com.pelvaro.authmanagerlite.common.exceptions

/**
 * Error for the case where the token has expired.
 */
internal class TokenExpiredError : Throwable()
