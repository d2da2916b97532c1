/*
 * Updates a subscription. The base request is checked to be a resource request and passed to the
 * subscription service's addResource. The response is forwarded as success unless the result is
 * SF_SUBSCRIPTION_FAILED or an error is set.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

public class SFUpdateSubscription extends BaseStoreApi {

    private static final String TAG = "SFUpdateSubscription";

    @Override
    protected void executeDocumentDownload()  {

        StoreParams.ResourceParams.Request request = getResourceRequest();
        // The service is fetched before the null check on the request, even when the type check
        // has already failed.
        IApiService.ResourceApi updateSubscriptionService = StoreInjectionFactory.getSFSubscriptionService();

        // A null request was already reported as ERROR_SF_SUBSCRITPION_REQUEST_TYPE_INCORRECT.
        // Skipping here prevents a null addResource call and a second response.
        if(request != null){

            StoreParams.ResourceParams.Response response = updateSubscriptionService.addResource(request);

            if (response.getResult() == ResponseType.SF_SUBSCRIPTION_FAILED) {
                sendErrorResponse(response.getError());
            } else if(response.getError() != null){
                sendErrorResponse(response.getError());
            }
            else{
                sendSuccessResponse(response);
            }
        }
    }

    /**
     * Returns the base request cast to the resource request type, or null after sending the type
     * error. Exactly one of these happens per call.
     */
    @Nullable
    private StoreParams.ResourceParams.Request getResourceRequest() {

        StoreParams.ResourceParams.Request request = null;
        if (!(getRequest() instanceof StoreParams.ResourceParams.Request)) {
            sendErrorResponse(ErrorType.ERROR_SF_SUBSCRITPION_REQUEST_TYPE_INCORRECT);
        } else {
            request = (StoreParams.ResourceParams.Request) getRequest();
        }
        return request;
    }
}
