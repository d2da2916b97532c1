/*
 * Requests an ICA document for a resource URI and picks which error to report when the service
 * gives back nothing usable. The flow has four steps: check the request type, obtain
 * ICAURLService, call addResourceURI, and judge success by whether the response holds data. When
 * the response has neither error nor data, the request's own resource is inspected to choose
 * between forwarding the document's error and two fixed error types.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.ICAURLService;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;

public class SFICADownloadForURI extends BaseStoreApi {


    @Override
    protected void executeDocumentDownload() {

        StoreParams.ResourceParams.Request request = getResourceRequest();

        if(request != null){

            ICAURLService  storeApi = StoreInjectionFactory.getICAURIService();

            // A missing service is reported with the same error type as a call that returned no
            // data and left no ICA document on the resource.
            if(storeApi == null ){
                sendErrorResponse(ErrorType.ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            }
            else {

                StoreParams.ResourceParams.Response response = storeApi.addResourceURI(request);

                // ICA_NOT_FOUND is checked before the error field, so it fails even without an
                // error set.
                if (response.getResult() == ResponseType.ICA_NOT_FOUND) {
                    sendErrorResponse(response.getError());
                }
                else if (response.getError() != null) {
                    sendErrorResponse(response.getError());
                }
                else if (response.getData() != null) {
                    sendSuccessResponse(response);
                }
                else {
                    // Example outcomes with no data and no error: an SfResource whose ICA document
                    // holds an error forwards that error. An SfResource whose document has no
                    // error gives ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR. A resource of
                    // another type, or one with no document, gives
                    // ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR.
                    SfResource sfResource = null;
                    if (request.getResource() instanceof SfResource) {
                        sfResource = (SfResource) request.getResource();
                    }

                    if (sfResource != null && sfResource.getICADocument() != null) {
                        SFICADocument sfICADocument = sfResource.getICADocument();
                        if (sfICADocument.getError() != null) {
                            sendErrorResponse(sfICADocument.getError());
                        } else {
                            sendErrorResponse(ErrorType.ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR);
                        }
                    } else {
                        sendErrorResponse(ErrorType.ERROR_SF_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR);
                    }
                }
            }
        }
    }

    /**
     * Casts the base request to a resource request, or sends ERROR_SF_ICA_REQUEST_TYPE_INCORRECT
     * and returns null. The caller's null check keeps that the only response sent.
     */
    @Nullable
    private StoreParams.ResourceParams.Request getResourceRequest(){

        StoreParams.ResourceParams.Request request = null;
        if(!(getRequest() instanceof StoreParams.ResourceParams.Request)){
            sendErrorResponse(ErrorType.ERROR_SF_ICA_REQUEST_TYPE_INCORRECT);
        }
        else{
            request = (StoreParams.ResourceParams.Request)getRequest();
        }
        return request;
    }
}
