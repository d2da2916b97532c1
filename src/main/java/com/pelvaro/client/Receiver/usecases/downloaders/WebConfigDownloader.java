/*
 * Downloads the web config document through the AJAX web API and reports one result. Not-found or
 * errored responses fail first. After that, success requires the request's store to be a
 * StoreFrontStore that holds both a session config and credentials.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.BaseResponse;

/***
 * This class is for downloading the web config document.
 *
 */
public class WebConfigDownloader extends ApiDownloader {

    @Override
    protected void performRequest() {

        BaseResponse response;

        response = ServiceFactory2.createAjaxWebApi().executeRequest((BaseRequest) getRequest());

        // WEB_CONFIG_NOT_FOUND forwards the same response error type as the generic check below.
        if (response.getResponseType() == ResponseType.WEB_CONFIG_NOT_FOUND) {
            notifyError(response.getErrorType());
            return;
        } else {
            if (response.getErrorType() != null) {
                notifyError(response.getErrorType());
                return;
            }
        }

        StoreFrontStore frontStore = null;
        if (((BaseRequest) getRequest()).getStore() instanceof StoreFrontStore) {
            frontStore = (StoreFrontStore) ((BaseRequest) getRequest()).getStore();
        }

        // All three conditions must hold for success. For example, a StoreFrontStore with a
        // session config but no credentials still fails with the null-without-error type.
        if ((frontStore == null) || (!frontStore.hasSessionConfig()) || (!frontStore.hasCredentials())) {
            notifyError(ErrorType.ERROR_SF_WEB_CONFIG_SERVICE_RETURN_NULL_WITHOUT_ERROR);
        } else {
            notifyStoreSuccess(response);
        }
    }
}
