/*
 * Runs a discovery-document request through the service from StoreInjectionFactory and reports
 * exactly one outcome, through sendErrorResponse or sendSuccessResponse. Success is judged by the
 * request's store after the call, not by the response body. The store must be the storefront type
 * and must report that it has a discovery document.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

public class SFDiscoveryDocumentDownloader  extends BaseStoreApi{

    private static final String TAG = "DiscoveryDocument";

    @Override
    protected void executeDocumentDownload() {

        IApiService.StoreApi discoveryDocumentService = StoreInjectionFactory.getDiscoveryService();
        StoreParams.ApiParams.Response response = discoveryDocumentService.executeRequest(getRequest());
        // A not-found result is checked first and is reported with whatever error the response
        // carries. Any other result with an error set fails the same way.
        if(response.getResult() == ResponseType.DISCOVERY_DOCUMENT_NOT_FOUND){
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

            // Example: the result is not DISCOVERY_DOCUMENT_NOT_FOUND and the error is null, but
            // haveDiscoveryDocument() is false, or the store is another type. The request is then
            // logged under the DiscoveryDocument tag and fails with
            // ERROR_DISCOVERY_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR.
            if(citrixStoreFront != null && citrixStoreFront.haveDiscoveryDocument()) {
                sendSuccessResponse(response);
            }
            else{
                Log.i(TAG, getRequest().toString());
                sendErrorResponse(ErrorType.ERROR_DISCOVERY_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            }
        }
    }
}
