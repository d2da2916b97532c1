/*
 * Fetches ICA data through one of three PNA APIs, chosen by which fields of the
 * ResourceStoreRequest are set. performRequest first checks the request type, then dispatches to a
 * fetch method. Each fetch method rejects not-found or errored responses, then applies its own
 * success test before notifying with the MessageResponse. The resource path succeeds when the
 * request's resource has an access link. The link and URL paths succeed when the response message
 * is non-null.
 */
package com.pelvaro.client.Receiver.usecases.downloaders;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaResource;

import app.factory.ServiceFactory2;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

/**
 * This class is responsible for making the request to get ica data,
 * either by resource, by link or by resource URL.
 */
public class PnaIcaDownloader extends ApiDownloader {

    /**
     * Success here needs the request's resource, after the call, to be a PnaResource with a
     * non-null access link. The response message is not checked on this path.
     */
    private void fetchIcaByResource(ResourceStoreRequest request) {

        MessageResponse response;

        response = ServiceFactory2.createPnaIcaApi().addResource(request);
        // ICA_NOT_FOUND is tested on its own but forwards the same response error type as the
        // generic check that follows.
        if (response.getResponseType() == ResponseType.ICA_NOT_FOUND) {
            notifyError(response.getErrorType());
            return;
        } else {
            if (response.getErrorType() != null) {
                notifyError(response.getErrorType());
                return;
            }
        }

        PnaResource pnaResource;
        if (request.getResource() instanceof PnaResource) {
            pnaResource = (PnaResource) request.getResource();
        } else {
            pnaResource = null;
        }
        if ((pnaResource == null) || (pnaResource.getAccessLink() == null)) {
            notifyError(ErrorType.ERROR_PNA_ICA_SERVICE_RETURN_NULL_WITHOUT_ERROR);

        } else {
            notifyResourceSuccess(response);
        }
    }

    /**
     * Chosen when the request has no resource and no password but does have a user name. It calls
     * the ICA URL API.
     */
    private void fetchIcaByResourceUrl(ResourceStoreRequest request) {

        MessageResponse response;

        response = ServiceFactory2.createPnaIcaUrlApi().addResource(request);
        if (response.getResponseType() == ResponseType.ICA_NOT_FOUND) {
            notifyError(response.getErrorType());
            return;
        } else {
            if (response.getErrorType() != null) {
                notifyError(response.getErrorType());
                return;
            }
        }

        // A response with no error type but no message still fails, with ICA_DATA_NULL.
        if (response.getMessage() == null) {
            notifyError(ErrorType.ERROR_PNA_ICA_SERVICE_ICA_DATA_NULL);
        } else {
            notifyResourceSuccess(response);
        }

    }

    /**
     * Chosen when the request has no resource but a password is set. It calls the ICA link API,
     * and success needs a non-null message.
     */
    private void fetchIcaByLink(ResourceStoreRequest request) {

        MessageResponse response;

        response = ServiceFactory2.createPnaIcaLinkApi().addResource(request);
        if (response.getResponseType() == ResponseType.ICA_NOT_FOUND) {
            notifyError(response.getErrorType());
            return;
        } else {
            if (response.getErrorType() != null) {
                notifyError(response.getErrorType());
                return;
            }
        }

        if (response.getMessage() == null) {
            notifyError(ErrorType.ERROR_PNA_ICA_SERVICE_ICA_DATA_NULL);
        } else {
            notifyResourceSuccess(response);
        }

    }

    /**
     * On a type mismatch this method has already reported ERROR_PNA_ICA_REQUEST_TYPE_INCORRECT
     * before returning null. The caller therefore only stops and does not notify again.
     */
    private ResourceStoreRequest getIcaRequest() {
        if (!(getRequest() instanceof ResourceStoreRequest)) {
            notifyError(ErrorType.ERROR_PNA_ICA_REQUEST_TYPE_INCORRECT);
            return null;
        }

        return (ResourceStoreRequest) getRequest();
    }

    @Override
    protected void performRequest() {

        ResourceStoreRequest request = getIcaRequest();

        if (request == null) {
            return;
        }

        // At least one of resource or user name must be set. A request that carries only a
        // password fails here and never reaches the link API.
        if (request.getResource() == null && request.getUserName() == null) {
            notifyError(ErrorType.ERROR_PNA_ICA_SERVICE_RESOURCE_AND_RESOURCE_URL_NULL);
            return;
        }

        // The order of these tests decides the API. A resource wins over everything, then a
        // password, then a user name. For example, with resource null, password "p" and user name
        // "u", the request goes to the link API, not the URL API.
        if (request.getResource() != null) {
            fetchIcaByResource(request);
        } else if (request.getPassword() != null) {
            fetchIcaByLink(request);
        } else if(request.getUserName() != null){
            fetchIcaByResourceUrl(request);
        }
    }
}
