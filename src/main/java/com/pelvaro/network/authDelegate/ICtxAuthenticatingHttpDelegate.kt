/*
 * Performs an authenticated request asynchronously, reporting completion through a callback given
 * as a long handle.
 */
package com.pelvaro.network.authDelegate

interface ICtxAuthenticatingHttpDelegate {
    fun asyncPerformAuthenticatedURLRequest(
        request: ICtxUrlRequest,
        prefersUserAuthentication: Boolean,
        completionHandlerCallback: Long
    )
}
