/*
 * Fetches the active session list through the store API for a BaseRequest. A failed-list response,
 * or any response with an error type, is reported as an error. Any other response goes to
 * onSuccess unchanged.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.BaseResponse;

public class SfActiveSessionListDownloader extends ApiDownloader {

    /**
     * On a type mismatch this method reports ERROR_SF_ACTIVE_SESSION_LIST_REQUEST_TYPE_INCORRECT
     * before returning null.
     */
    private BaseRequest getSessionListRequest() {
        if(!(getRequest() instanceof BaseRequest)) {
            notifyError(ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_REQUEST_TYPE_INCORRECT);
            return null;
        }

        return (BaseRequest) getRequest();
    }

    @Override
    protected void performRequest() {

        BaseRequest request = getSessionListRequest();
        IApiService.StoreApi getSFActiveSessionListApi = ServiceFactory2.createActiveSessionListApi();

        // Null here means the request was not a BaseRequest.
        if(request == null) {
            notifyError(ErrorType.ERROR_SF_ACTIVE_SESSION_LIST_REQUEST_NULL);
            return;
        }

        BaseResponse response = getSFActiveSessionListApi.executeRequest(request);

        // SF_ACTIVE_SESSION_LIST_FAILED is tested first but forwards the response's own error
        // type, like the generic branch.
        if (response.getResponseType() == ResponseType.SF_ACTIVE_SESSION_LIST_FAILED) {
            notifyError(response.getErrorType());
            return;
        } else {
            if (response.getErrorType() != null) {
                notifyError(response.getErrorType());
                return;
            } else {
                notifyStoreSuccess(response);
            }
        }

    }
}
