/*
 * Receives the response or error from an authenticated request.
 */
package com.pelvaro.network.authDelegate

import com.pelvaro.network.NetworkResponse
import com.pelvaro.util.CtxError

interface ICtxAuthenticatingHttpRequestCallback {
    fun onComplete(
        response: NetworkResponse?,
        error: CtxError?
    )
}
