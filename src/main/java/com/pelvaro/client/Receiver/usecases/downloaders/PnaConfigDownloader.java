/*
 * Downloads the PNA config document and judges the result by the request's PnaStore. Only the
 * not-found type is rejected up front. The response's error type is consulted only once the store
 * is known to lack a config. As a result, a response carrying an error still reports success if
 * the PnaStore already has a config.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.BaseResponse;

/***
 * This class is for downloading the store config document.
 */
public class PnaConfigDownloader extends ApiDownloader {

    @Override
    protected void performRequest() {

        BaseResponse response;

        response = ServiceFactory2.createPnaConfigApi().executeRequest((BaseRequest) getRequest());

        // Not-found is the only response type that stops the flow before the store checks.
        if (response.getResponseType() == ResponseType.PNA_CONFIG_NOT_FOUND) {
            notifyError(response.getErrorType());
            return;
        }

        PnaStore pnaStore;
        if (((BaseRequest) getRequest()).getStore() instanceof PnaStore) {
            pnaStore = (PnaStore) ((BaseRequest) getRequest()).getStore();
        } else {
            pnaStore = null;
        }

        // A store that is not a PnaStore fails here, before the response's error type is ever
        // examined.
        if (pnaStore == null) {
            AppLogger.warn("PNAConfig", ((BaseRequest) getRequest()).toString());
            notifyError(ErrorType.ERROR_PNA_CONFIG_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            return;
        }

        if (!pnaStore.hasConfig()) {
            // The service's own error type is preferred. The generic null-without-error type is
            // used only when the response carried no error type.
            if (response.getErrorType() != null) {
                notifyError(response.getErrorType());
            } else {
                notifyError(ErrorType.ERROR_PNA_CONFIG_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            }
        } else {
            notifyStoreSuccess(response);
        }
    }
}
