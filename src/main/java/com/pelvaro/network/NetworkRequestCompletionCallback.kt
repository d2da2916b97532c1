/*
 * Receives a finished request's outcome with optional response, error and transaction handle.
 */
package com.pelvaro.network

import com.pelvaro.util.CtxError

interface NetworkRequestCompletionCallback {
    fun onComplete(
        result: HttpRequestResult,
        response: NetworkResponse?,
        error: CtxError?,
        transaction: CtxAsynchronousTransaction?
    )
}
