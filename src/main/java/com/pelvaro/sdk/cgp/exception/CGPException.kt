package com.pelvaro.sdk.cgp.exception

import com.pelvaro.sdk.cgp.enum_.ErrorCode

/**
 * CGPException is the base type of all exception thrown internally by CGPSDK Module. CGPException holds an [ErrorCode]
 * describing the failure.
 */
class CGPException : Exception {
    /**
     * ErrorCode emitted from SDK
     */
    val errorCode: ErrorCode

    /**
     * Create a new CGPException with an exception message and error code.
     * @param message custom message passed while throwing the exception
     * @param errorCode the error code of the failure
     */
    constructor(message: String?, errorCode: ErrorCode) : super(message) {
        // The message may be null; the error code never is.
        this.errorCode = errorCode
    }

    /**
     * Create a new CGPException with a previous exception and an error code.
     * @param cause the existing exception
     * @param errorCode the error code of the failure
     */
    constructor(cause: Throwable, errorCode: ErrorCode) : super(cause) {
        // Wrapping keeps the original stack trace as the cause.
        this.errorCode = errorCode
    }

    companion object {
        /**
         * Fixed serialization id keeps serialized instances compatible across builds.
         */
        private const val serialVersionUID = -3420303708096902502L
    }
}
