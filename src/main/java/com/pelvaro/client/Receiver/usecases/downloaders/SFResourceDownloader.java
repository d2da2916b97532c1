/*
 * Sends a resource-list request, converted into a resource request by StoreInjectionFactory,
 * through the resource service's addResource. The response counts as success only if it is neither
 * RESOURCES_NOT_FOUND nor carries an error, and the request's store is the storefront type with a
 * resource list afterwards.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

/**
 * Download Resource Document
 */
public class SFResourceDownloader extends BaseStoreApi {

    private static final String TAG = "SFResDownloader";
    @Override
    protected void executeDocumentDownload() {

            IApiService.ResourceApi resourceApi = StoreInjectionFactory.getSFResourceService();
            StoreParams.ResourceParams.Request resourceParamsRequest = StoreInjectionFactory.createResourceParamsRequest(getRequest());
            StoreParams.ResourceParams.Response response = resourceApi.addResource(resourceParamsRequest);

            // The not-found result is reported with the response's own error and is tested before
            // the general error check.
            if(response.getResult() == ResponseType.RESOURCES_NOT_FOUND){
                sendErrorResponse(response.getError());
            }
            else if(response.getError() != null){
                sendErrorResponse(response.getError());
            }
            else{
                CitrixStoreFront citrixStoreFront = null;
                if(getRequest().getStore() instanceof CitrixStoreFront){
                    citrixStoreFront = (CitrixStoreFront) getRequest().getStore();
                }

                // Example: the call succeeds without error, but haveResourceList() is false, or
                // the store is another type. The request is logged under SFResDownloader and
                // ERROR_SF_RESOURCE_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR is sent.
                if(citrixStoreFront != null && citrixStoreFront.haveResourceList()) {
                    sendSuccessResponse(response);
                }
                else{
                    Log.i(TAG, getRequest().toString());
                    sendErrorResponse(ErrorType.ERROR_SF_RESOURCE_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
                }
            }
    }
}
