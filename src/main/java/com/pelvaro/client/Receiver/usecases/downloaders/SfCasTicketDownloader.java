/*
 * Fetches a CAS ticket for a resource request and always reports success with the response. A
 * not-found result is only traced, so callers must read the response type and error type
 * themselves.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.ResourceStoreRequest;

public class SfCasTicketDownloader extends ApiDownloader {

    @Override
    protected void performRequest() {
        // The use-case request is cast to BaseRequest without a check and converted to a
        // ResourceStoreRequest before the call.
        ResourceStoreRequest request = ServiceFactory2.createResourceRequest((BaseRequest) getRequest());

        BaseResponse response = ServiceFactory2.createCasTicketApi().executeRequest(request);

        if (response.getResponseType() == ResponseType.SF_CAS_TICKET_NOT_FOUND) {
            // Only a trace. Control still falls through to notifyStoreSuccess below.
            AppLogger.traceError2("SFCasTicketDownloader", "AddAccount", "Response code : " + ResponseType.SF_CAS_TICKET_NOT_FOUND);
        }
        notifyStoreSuccess(response);
    }
}
