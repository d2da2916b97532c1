/*
 * Runs a web AJAX call for a SessionRequest and sends the DetailedResponse to the callback. A
 * WEB_AJAX_FAILED response is passed to onError as is. Other responses with an error type go
 * through notifyError. Everything else goes to onSuccess.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.factory.ServiceFactory2;
import app.params2.DetailedResponse;
import app.params2.SessionRequest;

public class SfWebAjaxDownloader extends ApiDownloader {

    /**
     * On a type mismatch this method reports ERROR_SF_WEB_AJAX_REQUEST_TYPE_INCORRECT and returns
     * null.
     */
    private SessionRequest getAjaxRequest() {
        if (!(getRequest() instanceof SessionRequest)) {
            notifyError(ErrorType.ERROR_SF_WEB_AJAX_REQUEST_TYPE_INCORRECT);
            return null;
        }

        return (SessionRequest) getRequest();
    }

    @Override
    protected void performRequest() {

        IApiService.AjaxApi webAjaxApi = ServiceFactory2.createAjaxApi();

        SessionRequest ajaxRequest = getAjaxRequest();
        if (ajaxRequest == null) {
            return;
        }

        DetailedResponse ajaxResponse = webAjaxApi.executeRequest(ajaxRequest);

        // Unlike the error-type branch, a failed AJAX call keeps the full DetailedResponse, so the
        // callback still sees its details.
        if (ajaxResponse.getResponseType() == ResponseType.WEB_AJAX_FAILED) {
            notifyAjaxFailure(ajaxResponse);
        } else {
            if (ajaxResponse.getErrorType() != null) {
                // Only the ErrorType is kept here, wrapped in a new BaseResponse by notifyError.
                notifyError(ajaxResponse.getErrorType());
            } else {
                notifyAjaxSuccess(ajaxResponse);
            }
        }
    }
}
