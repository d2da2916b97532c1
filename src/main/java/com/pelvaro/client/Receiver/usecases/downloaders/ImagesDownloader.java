/*
 * Sends the request to the images service and reports the outcome. A not-found response or any
 * error type becomes an error notification; otherwise the response is passed on as a resource
 * success.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.params.ResponseType;

import app.factory.ServiceFactory2;
import app.params2.BaseRequest;
import app.params2.MessageResponse;

public class ImagesDownloader extends ApiDownloader {

    @Override
    protected void performRequest()
    {
        BaseRequest request = (BaseRequest) getRequest();
        MessageResponse response = ServiceFactory2.createImagesService().addResource(ServiceFactory2.createResourceRequest(request));
        // If the task was cancelled while the service call ran, nothing is reported at all.
        if (isCancelled()) {
            return;
        }

        if (response.getResponseType() == ResponseType.IMAGES_NOT_FOUND) {
            notifyError(response.getErrorType());
            return;
        }

        if (response.getErrorType() != null) {
            notifyError(response.getErrorType());
            return;
        }

        notifyResourceSuccess(response);
    }
}
