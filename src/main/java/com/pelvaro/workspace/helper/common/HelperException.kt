/*
 * Throwable whose message is the attached Response's message, or null when none is given.
 */
package com.pelvaro.workspace.helper.common

class HelperException(
    e: Throwable? = null,
    private val responseException: Response? = null,
    val errorCode: ErrorCode2 = ErrorCode2.UNKNOWN_ERROR
) : Throwable(responseException?.getMessage(), e)
