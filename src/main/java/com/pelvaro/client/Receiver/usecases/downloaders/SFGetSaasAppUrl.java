/*
 * Fetches a SaaS app URL. The base request is first checked to be a resource request, then passed
 * to the service's addResource. The response is forwarded as success unless its result is
 * SF_GET_SAAS_APP_URL_FAILED or it carries an error. No store state is consulted.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

public class SFGetSaasAppUrl extends BaseStoreApi {

    private static final String TAG = "SFGetSaasAppUrl";

    /**
     * Executes the get saas application url
     */
    @Override
    protected void executeDocumentDownload() {

        StoreParams.ResourceParams.Request request = getResourceRequest();
        // The service is obtained even when the request check has already failed; only the null
        // check below stops the call.
        IApiService.ResourceApi service = StoreInjectionFactory.getSFSaasAppUrlService();

        // A null request means getResourceRequest has already sent
        // GET_SAAS_APP_REQUEST_TYPE_INCORRECT. Skipping here avoids calling addResource with null
        // and sending a second response.
        if (request != null) {

            StoreParams.ResourceParams.Response response = service.addResource(request);
            if (response.getResult() == ResponseType.SF_GET_SAAS_APP_URL_FAILED) {
                sendErrorResponse(response.getError());
            } else if (response.getError() != null) {
                sendErrorResponse(response.getError());
            } else {
                sendSuccessResponse(response);
            }
        }
    }

    /**
     * Returns the base request cast to the resource request type, or sends the type error and
     * returns null. Callers must treat null as already reported.
     */
    @Nullable
    private StoreParams.ResourceParams.Request getResourceRequest() {

        StoreParams.ResourceParams.Request request = null;
        if (!(getRequest() instanceof StoreParams.ResourceParams.Request)) {
            sendErrorResponse(ErrorType.GET_SAAS_APP_REQUEST_TYPE_INCORRECT);
        } else {
            request = (StoreParams.ResourceParams.Request) getRequest();
        }
        return request;
    }
}
