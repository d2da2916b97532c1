/*
 * Fetches ICA data from the SF ICA API for a ResourceStoreRequest. Every response is passed to
 * onSuccess without checking its type or error, so the callback must inspect them.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.factory.ServiceFactory2;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

public class SfIcaDownloader extends ApiDownloader {

    /**
     * On a type mismatch this method reports ERROR_SF_ICA_REQUEST_TYPE_INCORRECT and returns null,
     * and performRequest then just stops.
     */
    private ResourceStoreRequest getIcaRequest() {
        if (!(getRequest() instanceof ResourceStoreRequest)) {
            notifyError(ErrorType.ERROR_SF_ICA_REQUEST_TYPE_INCORRECT);
            return null;
        }

        return (ResourceStoreRequest) getRequest();
    }

    @Override
    protected void performRequest() {
        ResourceStoreRequest request = getIcaRequest();
        IApiService.ResourceApi predictiveApi = ServiceFactory2.createSfIcaApi();

        if (request == null) {
            return;
        }

        MessageResponse response = predictiveApi.addResource(request);

        // No response type, error type or message check happens before this success call.
        notifyResourceSuccess(response);
    }
}
