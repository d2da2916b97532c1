/*
 * Response handler for the token validation request sent by StoreListAndWelcomePresenterCommon; it
 * only logs success or failure and passes no result back to callers.
 */
package com.pelvaro.client.Receiver.presenters

import app.params2.BaseResponse
import responsehandlers.ResponseCallback
import com.pelvaro.client.Receiver.util.AppLogger

class ValidateApiCallback : ResponseCallback<BaseResponse, BaseResponse>() {
    override fun handleResponse(response: BaseResponse) {
        AppLogger.warn(StoreListAndWelcomePresenterCommon.tag, "Fetch from validate api successful")
    }

    override fun reportError(error: BaseResponse) {
        AppLogger.warn(StoreListAndWelcomePresenterCommon.tag, "error in validate api")

    }
}
