/*
 * Downloads images for a store request. StoreInjectionFactory converts the base request into a
 * resource request, the image service's addResource runs it, and the response is reported as
 * success unless its result is IMAGES_NOT_FOUND or it carries an error.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

public class SFImageDownloader extends BaseStoreApi {

    @Override
    protected void executeDocumentDownload() {

            IApiService.ResourceApi rService = StoreInjectionFactory.getSFImageService();
            StoreParams.ResourceParams.Request resourceParamsRequest = StoreInjectionFactory.createResourceParamsRequest(getRequest());
            StoreParams.ResourceParams.Response response = rService.addResource(resourceParamsRequest);

            // Cancellation is checked only after the service call has returned, so the request
            // still runs. A cancelled task then sends neither callback.
            if(!isCancelled()) {
                if(response.getResult() == ResponseType.IMAGES_NOT_FOUND){
                    sendErrorResponse(response.getError());
                }
                else if(response.getError() != null){
                    sendErrorResponse(response.getError());
                }
                else{
                    sendSuccessResponse(response);
                }
            }
    }
}
