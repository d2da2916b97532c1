/*
 * Downloads the discovery document through the store API and reports one result. Response errors
 * are checked first, with not-found getting its own trace. After that, success depends on the
 * request's store being a StoreFrontStore that has a discovery document. The response itself is
 * only forwarded to onSuccess and is not inspected.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.BaseResponse;

public class DiscoveryDocumentDownloader extends ApiDownloader {

    @Override
    protected void performRequest() {
        BaseResponse response;

        response = ServiceFactory2.createStoreApi().executeRequest((BaseRequest) getRequest());

        // Not-found is tested before the generic error check so that it gets a distinct trace
        // message. Both branches forward the response's own error type.
        if (response.getResponseType() == ResponseType.DISCOVERY_DOCUMENT_NOT_FOUND) {
            AppLogger.traceError2("DiscoveryDocument", "AddAccount", "response.getResult() : " + ResponseType.DISCOVERY_DOCUMENT_NOT_FOUND);
            notifyError(response.getErrorType());
            return;
        } else if (response.getErrorType() != null) {
            AppLogger.traceError2("DiscoveryDocument", "AddAccount", "We got error in downloading discovery document response");
            notifyError(response.getErrorType());
            return;
        }

        // Stays null unless the request's store is a StoreFrontStore, so a store of another type
        // falls into the failure branch below.
        StoreFrontStore frontStore = null;
        if (((BaseRequest) getRequest()).getStore() instanceof StoreFrontStore) {
            frontStore = (StoreFrontStore) ((BaseRequest) getRequest()).getStore();
        }

        // Covers a response with no error type whose store is missing, of another type, or lacks
        // the document. Each of these logs the request and fails with the null-without-error type.
        if ((frontStore == null) || (!frontStore.hasDiscoveryDocument())) {
            AppLogger.warn("DiscoveryDocument", ((BaseRequest) getRequest()).toString());
            AppLogger.traceError2("DiscoveryDocument", "AddAccount", "store doesnt have discovery document");
            notifyError(ErrorType.ERROR_DISCOVERY_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
        } else {
            notifyStoreSuccess(response);
        }
    }
}
