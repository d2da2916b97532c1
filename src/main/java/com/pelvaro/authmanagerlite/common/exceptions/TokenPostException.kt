package com.pelvaro.authmanagerlite.common.exceptions

/**
 * Token data that could not be posted to the trusted apps.
 */
class TokenPostException(message: String?, cause: Throwable?) : AMLException(message, cause)
