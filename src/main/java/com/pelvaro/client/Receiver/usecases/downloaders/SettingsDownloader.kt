/*
 * Downloads GACS settings in one blocking service call, with the mode chosen by postAuthCall. It
 * reports either an error or a resource success.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import app.factory.ServiceFactory2
import app.params2.BaseRequest
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.util.AppLogger

class SettingsDownloader : ApiDownloader<BaseRequest>() {
    /**
     * Defaults to false. It must be set before performRequest runs, because it is read there and
     * passed to setPostAuth.
     */
    var postAuthCall: Boolean = false
    override fun performRequest() {
        AppLogger.info("GACSV2:GacsPrePostAuthSettingsUseCase", "GacsPrePostAuthSettingsUseCase  executeDocumentDownload called isPostAuthCall= $postAuthCall")
        val service = ServiceFactory2.createPrePostAuthSettingsService()
        service.setPostAuth(postAuthCall)
        val response = service.handleRequest(
                ServiceFactory2.createResourceRequest(request)!!
        )
        // Not-found and any other non-null errorType both map to ERROR_GACS_V2_SETTINGS_NOT_FOUND.
        if (response.responseType == ResponseType.RESOURCES_NOT_FOUND) {
            notifyError(ErrorType.ERROR_GACS_V2_SETTINGS_NOT_FOUND)
        } else if (response.errorType != null) {
            notifyError(ErrorType.ERROR_GACS_V2_SETTINGS_NOT_FOUND)
        } else {
            notifyResourceSuccess(response)
        }
    }

    companion object
}
