package com.pelvaro.authmanagerlite.common.exceptions

/**
 * An auth challenge that is missing or malformed.
 */
class AuthChallengeException : AMLException {
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
