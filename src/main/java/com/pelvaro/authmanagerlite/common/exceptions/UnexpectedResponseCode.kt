package com.pelvaro.authmanagerlite.common.exceptions

/**
 * An HTTP status that the token flow does not handle.
 */
class UnexpectedResponseCode(code: Int) : AMLException("Unexpected response code $code")
