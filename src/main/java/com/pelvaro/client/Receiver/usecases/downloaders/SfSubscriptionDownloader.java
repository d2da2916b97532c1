/*
 * Subscribes to a resource through the subscription API for a ResourceStoreRequest. A
 * subscription-failed response, or any response carrying an error type, is forwarded as an error.
 * Every other response is reported as a resource success.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.factory.ServiceFactory2;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

public class SfSubscriptionDownloader extends ApiDownloader {

    /**
     * On a type mismatch this method reports ERROR_SF_SUBSCRITPION_REQUEST_TYPE_INCORRECT before
     * returning null.
     */
    private ResourceStoreRequest getSubscriptionRequest() {
        if (!(getRequest() instanceof ResourceStoreRequest)) {
            notifyError(ErrorType.ERROR_SF_SUBSCRITPION_REQUEST_TYPE_INCORRECT);
            return null;
        }

        return (ResourceStoreRequest) getRequest();
    }

    @Override
    protected void performRequest() {

        ResourceStoreRequest request = getSubscriptionRequest();
        // Created before the request check, so it is built even for a rejected request.
        IApiService.ResourceApi subscribeSaasApi = ServiceFactory2.createSubscriptionApi();

        if (request == null) {
            return;
        }

        MessageResponse response = subscribeSaasApi.addResource(request);

        // SF_SUBSCRIPTION_FAILED forwards the same response error type as the generic branch
        // below.
        if (response.getResponseType() == ResponseType.SF_SUBSCRIPTION_FAILED) {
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
