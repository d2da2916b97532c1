/*
 * Fetches an ICA launch response for a store resource through the settings API. A response that
 * carries a message is the only success path. Not-found, an error type, a wrong request type or a
 * null API all end as errors. Without a message, the resource's ICA document decides the error:
 * its own error if it has one, otherwise a generic one.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.StoreFrontIcaLaunchService;

import app.factory.ServiceFactory2;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

public class SFICADownloader extends ApiDownloader {
    /**
     * Reports the request-type error itself and returns null, so the caller only has to stop on
     * null.
     */
    private ResourceStoreRequest getIcaRequest() {
        if (!(getRequest() instanceof ResourceStoreRequest)) {
            notifyError(ErrorType.ERROR_SF_ICA_REQUEST_TYPE_INCORRECT);
            return null;
        }
        return (ResourceStoreRequest)getRequest();
    }

    @Override
    protected void performRequest() {
        ResourceStoreRequest sfRequest = getIcaRequest();
        if (sfRequest == null) {
            return;
        }
        final StoreFrontIcaLaunchService api = ServiceFactory2.createSettingsApi();
        if (api == null) {
            notifyError(ErrorType.ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            return;
        }

        MessageResponse response = api.handleIcaRequest(sfRequest);

        if (response.getResponseType() == ResponseType.ICA_NOT_FOUND) {
            notifyError(response.getErrorType());
            return;
        }

        if (response.getErrorType() != null) {
            notifyError(response.getErrorType());
            return;
        }

        if (response.getMessage() != null) {
            notifyResourceSuccess(response);
            return;
        }

        SfResource sfResource = sfRequest.getResource() instanceof SfResource ? (SfResource) sfRequest.getResource() : null;
        SFICADocument doc;
        // doc is assigned inside the condition and is read only when the resource is an SfResource
        // with an ICA document.
        if (sfResource != null && null !=  (doc = sfResource.getICADocument())) {
           ErrorType error = doc.getError();
           if (error != null) {
               notifyError(error);
               return;
           }
        }
        else {
            notifyError(ErrorType.ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            return;
        }
        // Reached when the document exists but carries no error, so a response with neither a
        // message nor an error still ends as an error.
        notifyError(ErrorType.ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR);
    }

}
