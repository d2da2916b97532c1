/*
 * Requests a SaaS app URL through the SaaS app API for a ResourceStoreRequest. A failed-URL
 * response, or any response with an error type, becomes an error. Any other response is reported
 * as a resource success without further checks.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.factory.ServiceFactory2;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

public class SaasAppDownloader extends ApiDownloader {

    /**
     * On a type mismatch this method reports GET_SAAS_APP_REQUEST_TYPE_INCORRECT itself, so
     * performRequest only has to return on null.
     */
    private ResourceStoreRequest getSaasAppRequest() {
        if (!(getRequest() instanceof ResourceStoreRequest)) {
            notifyError(ErrorType.GET_SAAS_APP_REQUEST_TYPE_INCORRECT);
            return null;
        }

        return (ResourceStoreRequest) getRequest();
    }

    @Override
    protected void performRequest() {

        ResourceStoreRequest request = getSaasAppRequest();
        // The API object is built before the null check, so it is created even when the request is
        // rejected.
        IApiService.ResourceApi saasAppApi = ServiceFactory2.createSaasAppApi();

        if (request == null) {
            return;
        }

        MessageResponse response = saasAppApi.addResource(request);

        // SF_GET_SAAS_APP_URL_FAILED is checked first but forwards the same response error type as
        // the generic check.
        if (response.getResponseType() == ResponseType.SF_GET_SAAS_APP_URL_FAILED) {
            notifyError(response.getErrorType());
            return;
        } else {
            if (response.getErrorType() != null) {
                notifyError(response.getErrorType());
                return;
            } else {
                notifyResourceSuccess(response);
            }
        }
    }
}
