package com.pelvaro.authmanagerlite.authtoken.contracts

import com.pelvaro.authmanagerlite.data.Result
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse

/**
 * Callback for requestToken calls.
 */
interface TokenResponseCallback {
    /**
     * Sends the response back to the caller.
     *
     * @param token - generated token by the sdk.
     */
    fun onTokenFetchResponse(token: Result<RequestTokenResponse>)
}
