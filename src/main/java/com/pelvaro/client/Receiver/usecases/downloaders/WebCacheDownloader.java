/*
 * Downloads the web cache through the resource web API, using a ResourceStoreRequest built from
 * the BaseRequest. Not-found and errored responses are rejected first. Success is then reported
 * only when the request's store is a StoreFrontStore with a service config. The MessageResponse
 * goes to onSuccess through notifyResourceSuccess.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.MessageResponse;

public class WebCacheDownloader extends ApiDownloader {

    @Override
    protected void performRequest() {

        MessageResponse response;

        response = ServiceFactory2.createResourceWebApi().addResource(ServiceFactory2.createResourceRequest((BaseRequest) getRequest()));

        // In this branch notifyError runs before the trace, while the generic branch below traces
        // first.
        if (response.getResponseType() == ResponseType.WEB_CACHE_NOT_FOUND) {
            notifyError(response.getErrorType());
            AppLogger.traceError2("WebCacheDownloader", "AddAccount", "We got error SFWebCacheDownloader response:" + ResponseType.WEB_CACHE_NOT_FOUND);
            return;
        } else if (response.getErrorType() != null) {
            AppLogger.traceError2("WebCacheDownloader", "AddAccount", "We got error in downloading web cache");
            notifyError(response.getErrorType());
            return;
        }

        // Stays null unless the request's store is a StoreFrontStore, so other store types take
        // the failure branch.
        StoreFrontStore frontStore = null;
        if (((BaseRequest) getRequest()).getStore() instanceof StoreFrontStore) {
            frontStore = (StoreFrontStore) ((BaseRequest) getRequest()).getStore();
        }

        // A store that is absent, of the wrong type, or without a service config logs the request
        // and fails with the null-without-error type, even though the response had no error.
        if ((frontStore == null) || (!frontStore.hasServiceConfig())) {
            AppLogger.warn("WebCacheDownloader", ((BaseRequest) getRequest()).toString());
            AppLogger.traceError2("WebCacheDownloader", "AddAccount", "store doesnt have web cache");
            notifyError(ErrorType.ERROR_SF_WEB_CACHE_SERVICE_RETURN_NULL_WITHOUT_ERROR);
        } else {
            notifyResourceSuccess(response);
        }
    }
}
