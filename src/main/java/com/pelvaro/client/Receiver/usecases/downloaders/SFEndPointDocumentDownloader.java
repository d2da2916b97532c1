/*
 * Sends an endpoint-document request through the endpoint service and reports one outcome to the
 * base class's error or success callback. An error-free response is not enough for success. The
 * request's store must also be the storefront type and report an endpoint document after the call.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

public class SFEndPointDocumentDownloader extends BaseStoreApi {

    private static final String TAG = "EPDownloader";

    @Override
    protected void executeDocumentDownload() {

        IApiService.StoreApi endPointApiService = StoreInjectionFactory.getEndPointService();
        StoreParams.ApiParams.Response response = endPointApiService.executeRequest(getRequest());

        // ENDPOINT_DOCUMENT_NOT_FOUND is tested before the error field, so a not-found result
        // fails even when no other error path applies.
        if(response.getResult() == ResponseType.ENDPOINT_DOCUMENT_NOT_FOUND){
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

            // Example: the call returns no error, but the store lacks an endpoint document. The
            // request is logged under EPDownloader and
            // ERROR_ENDPOINT_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR is sent.
            if(citrixStoreFront != null && citrixStoreFront.haveEndPointDocument()) {
                sendSuccessResponse(response);
            }
            else{
                Log.i(TAG, getRequest().toString());
                sendErrorResponse(ErrorType.ERROR_ENDPOINT_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            }
        }
    }
}
