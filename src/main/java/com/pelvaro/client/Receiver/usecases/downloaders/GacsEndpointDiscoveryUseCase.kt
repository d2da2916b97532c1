/*
 * Makes one blocking call to the GACS endpoint discovery service for the inherited request. It
 * turns the response into either an error notification or a resource success through
 * ApiDownloader's callbacks.
 */
package com.pelvaro.client.Receiver.usecases.downloaders

import app.factory.ServiceFactory2
import app.params2.BaseRequest
import com.pelvaro.client.Receiver.config.ErrorType
import com.pelvaro.client.Receiver.params.ResponseType
import com.pelvaro.client.Receiver.util.AppLogger

class GacsEndpointDiscoveryUseCase : ApiDownloader<BaseRequest>() {
    private val tag = "GACSV2:GacsEndpointDiscovery"

    override fun performRequest() {
        AppLogger.info( tag, "GacsEndpointDiscoveryUseCase  Called" )
        val service = ServiceFactory2.createEndpointDiscoveryService()
        val response = service.getGacsDiscoveryEndpoint(
            ServiceFactory2.createResourceRequest(request)!!
        )
        // A not-found response type and any other non-null errorType both report
        // ERROR_GACS_V2_DISCOVERY_NOT_FOUND; only an error-free response reaches
        // notifyResourceSuccess.
        if ( response.responseType == ResponseType.GACS_V2_CONFIGURATION_NOT_FOUND ) {
            notifyError( ErrorType.ERROR_GACS_V2_DISCOVERY_NOT_FOUND )
        }
        else if ( response.errorType != null ) {
            notifyError( ErrorType.ERROR_GACS_V2_DISCOVERY_NOT_FOUND )
        }
        else {
            notifyResourceSuccess( response )
        }
    }
}
