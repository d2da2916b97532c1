package com.pelvaro.authmanagerlite.common.exceptions

/**
 * Base of the errors that AuthManagerLite raises or wraps; a wrapped error stays reachable as the
 * cause (AMUtils maps a LoginCancelledByUser cause to its own error type).
 */
open class AMLException : Exception {
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
