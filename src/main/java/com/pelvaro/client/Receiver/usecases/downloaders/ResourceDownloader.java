/*
 * Sends the request to the resources service and turns a not-found response or any reported error
 * into an error notification with a trace log. An error-free response counts as success only when
 * the request's store is a StoreFrontStore that now holds a resource document. Otherwise a
 * dedicated error is reported.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.MessageResponse;

public class ResourceDownloader extends ApiDownloader {

    @Override
    protected void performRequest() {
        BaseRequest request = (BaseRequest) getRequest();
        MessageResponse response = ServiceFactory2.createResourcesService().addResource(ServiceFactory2.createResourceRequest(request));

        // The not-found check runs before the generic error check, so it is logged with its own
        // message.
        if (response.getResponseType() == ResponseType.RESOURCES_NOT_FOUND) {
            notifyError(response.getErrorType());
            AppLogger.traceError2("SFResDownloader", "AddAccount", "We got error resources SFResourceDownloader response:"+ResponseType.RESOURCES_NOT_FOUND);
            return;
        }
        if (response.getErrorType() != null) {
            notifyError(response.getErrorType());
            AppLogger.traceError2("SFResDownloader", "AddAccount", "We got error in downloading resources :"+response.getErrorType());
            return;
        }

        // A null store, or a store of any other type, yields null here and so falls into the error
        // branch below.
        StoreFrontStore store = ((BaseRequest)getRequest()).getStore() instanceof StoreFrontStore ? (StoreFrontStore) ((BaseRequest)getRequest()).getStore() : null;
        if (store == null || !store.hasResourceDocument()) {
            AppLogger.warn("SFResDownloader", ((BaseRequest) getRequest()).toString());
            AppLogger.traceError2("SFResDownloader", "AddAccount", "store doesnt have resources");
            notifyError(ErrorType.ERROR_SF_RESOURCE_DOCUMENT_SERVICE_RETURN_NULL_WITHOUT_ERROR);
            return;
        }
        notifyResourceSuccess(response);
    }

}
