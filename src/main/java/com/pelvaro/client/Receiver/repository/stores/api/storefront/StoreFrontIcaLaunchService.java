/*
 * Fetches a StoreFront ICA launch document for a resource request and returns its ICA content as
 * the response message. handleIcaRequest validates the request and reads the launch URL from the
 * request's user-name field. It converts that URL to a URI and asks the base class's
 * executeSfIcaRequest for the document under the store nickname. Each failure sets an error result
 * and returns a message response without ICA content.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URI;

public class StoreFrontIcaLaunchService extends ApiService {

    /**
     * When the string does not convert to a URI, this records the URI-null error and returns null
     * without sending a request; the request it does send carries no session id.
     */
    private SFICADocument fetchIcaDocument(String launchIcaUrl) {
        URI launchUri = UrlUtil.toUri(launchIcaUrl);
        if (launchUri == null) {
            setResult(false, ErrorType.ERROR_SF_ICA_LAUNCH_URI_NULL);
            return null;
        }
        return executeSfIcaRequest(launchUri, getRequest().getStore().getNickname(), null);
    }

    @Override
    protected ErrorType mapServiceError(ApiService.ServiceErrorType serviceErrorType) {
        // Maps the base class's validation failures to ICA-specific codes; any other kind becomes
        // the invalid-request code.
        switch (serviceErrorType) {
            case STORE_NULL:
                return ErrorType.ERROR_SF_ICA_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_SF_ICA_NO_STORE_URL;
            default:
                return ErrorType.ERROR_SF_ICA_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType responseTypeFor(boolean success) {
        return success ? ResponseType.ICA_FOUND : ResponseType.ICA_NOT_FOUND;
    }

    public MessageResponse handleIcaRequest(ResourceStoreRequest request) {
        setRequest(request);
        ErrorType error = validateRequest(request);
        if (error != null) {
            setResult(false, error);
            return buildResourceResult(request);
        }

        String launchUrl = request.getUserName();
        if (launchUrl == null) {
            setResult(false, ErrorType.ERROR_SF_ICA_RESOURCE_NULL);
            return buildResourceResult(request);
        }

        SFICADocument sfIcaDocument = fetchIcaDocument(launchUrl);
        if (sfIcaDocument == null) {
            setResult(false, error);
            return buildResourceResult(request);
        }

        MessageResponse result = buildResourceResult(request);
        // The ICA text held by the fetched document becomes the message of the returned response.
        result.setMessage(sfIcaDocument.getIca());
        setResult(true, null);
        return result;
    }
}
