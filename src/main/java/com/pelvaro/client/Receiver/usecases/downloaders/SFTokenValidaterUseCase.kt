/*
 * Validates a token through the token validation service and reports the outcome. Service errors
 * are passed on unchanged. An error-free response counts as success only when the request's store
 * is a StoreFrontStore that has a resource document.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import app.factory.ServiceFactory2
import app.params2.BaseRequest
import app.params2.BaseResponse
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLogger

class SFTokenValidaterUseCase : ApiDownloader<BaseRequest>() {
    override fun performRequest() {
        val response: BaseResponse = ServiceFactory2.createTokenValidationService().executeRequest(
            ServiceFactory2.createTokenValidationRequest( request )
        )
        if (response.responseType == ResponseType.RESOURCES_NOT_FOUND) {
            notifyError(
                response.errorType)
        } else if (response.errorType != null) {
            notifyError(response.errorType)
        } else if ((request.store as? StoreFrontStore)?.hasResourceDocument() == true) {
            notifyStoreSuccess(
                response
            )
        } else {
            AppLogger.warn("SFTokenValidater", request.toString())
            notifyError(ErrorType.ERROR_SF_RESOURCE_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR)
        }
    }

    companion object
}
