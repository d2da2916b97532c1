/*
 * Downloads the endpoint document through the store-front API. It rejects not-found and errored
 * responses first. It then reports success only when the request's store is a StoreFrontStore
 * holding a config document. The response is forwarded to onSuccess as is, and the store's state
 * decides the outcome.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.BaseResponse;

/***
 * This class is for downloading the endpoint document.
 */
public class EndpointDocumentDownloader extends ApiDownloader {

    @Override
    protected void performRequest() {

        BaseResponse response;

        response = ServiceFactory2.createStoreFrontApi().executeRequest((BaseRequest) getRequest());

        // In this method notifyError runs before the trace call, so the callback has already
        // received the error when the log line is written.
        if (response.getResponseType() == ResponseType.ENDPOINT_DOCUMENT_NOT_FOUND) {
            notifyError(response.getErrorType());
            AppLogger.traceError2("EPDownloader", "AddAccount", "We got error " + "response.getResult() :" + ResponseType.ENDPOINT_DOCUMENT_NOT_FOUND);
            return;
        } else if (response.getErrorType() != null) {
            notifyError(response.getErrorType());
            AppLogger.traceError2("EPDownloader", "AddAccount", "We got error in downloading endpoint document " + response.getErrorType());
            return;
        }

        // Stays null unless the request's store is a StoreFrontStore, so a store of another type
        // takes the error branch.
        StoreFrontStore frontStore = null;
        if (((BaseRequest) getRequest()).getStore() instanceof StoreFrontStore) {
            frontStore = (StoreFrontStore) ((BaseRequest) getRequest()).getStore();
        }

        // The response had no error type here, yet a store that is absent, of the wrong type, or
        // without a config document still fails with the null-without-error type.
        if ((frontStore == null) || (!frontStore.hasConfigDocument())) {

            AppLogger.warn("EPDownloader", ((BaseRequest) getRequest()).toString());
            notifyError(ErrorType.ERROR_ENDPOINT_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            AppLogger.traceError2("EPDownloader", "AddAccount", "store doesnt have endpoint document");
        } else {
            notifyStoreSuccess(response);
        }

    }

}
