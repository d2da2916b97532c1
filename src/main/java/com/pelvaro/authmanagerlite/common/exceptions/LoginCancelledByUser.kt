package com.pelvaro.authmanagerlite.common.exceptions

/**
 * The user cancelled the login.
 */
class LoginCancelledByUser : AMLException {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
}
