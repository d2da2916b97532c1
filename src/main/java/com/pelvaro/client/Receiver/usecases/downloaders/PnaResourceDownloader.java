/*
 * Downloads the PNA resource document. It converts the request with createResourceRequest and
 * calls the resource API. Not-found or errored responses are rejected. Success is reported only
 * when the request's store is a PnaStore with a connection, and it goes out through
 * notifyResourceSuccess with the MessageResponse.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.MessageResponse;

/***
 * This class is for downloading the resource document.
 */
public class PnaResourceDownloader extends ApiDownloader {

    @Override
    protected void performRequest() {

        MessageResponse response;

        // The resource API takes the ResourceStoreRequest built from the BaseRequest, not the
        // original request object.
        response = ServiceFactory2.createPnaResourceApi().addResource(ServiceFactory2.createResourceRequest((BaseRequest) getRequest()));

        if (response.getResponseType() == ResponseType.RESOURCES_NOT_FOUND) {
            notifyError(response.getErrorType());
            return;
        } else {
            if (response.getErrorType() != null) {
                notifyError(response.getErrorType());
                return;
            }
        }


        PnaStore pnaStore = null;
        if (((BaseRequest) getRequest()).getStore() instanceof PnaStore) {
            pnaStore = (PnaStore) ((BaseRequest) getRequest()).getStore();
        }

        // A store of another type, or a PnaStore without a connection, logs the request and fails
        // with the null-without-error type.
        if ((pnaStore == null) || (!pnaStore.hasConnection())) {
            AppLogger.warn("PNAResDownloader", ((BaseRequest) getRequest()).toString());
            notifyError(ErrorType.ERROR_PNA_RESOURCE_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
        } else {
            notifyResourceSuccess(response);
        }

    }
}
