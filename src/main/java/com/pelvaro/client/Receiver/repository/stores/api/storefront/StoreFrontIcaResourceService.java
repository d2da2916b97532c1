/*
 * Requests a fresh ICA document for a StoreFront resource and stores it on that resource.
 * fetchIcaForResource picks the launch URI, then calls the base class's executeSfIcaRequest with
 * the store nickname and the given session id. It reports 0 for success and -1 for failure. The
 * remaining overrides supply the resource type check and the ICA-specific error codes and response
 * types.
 */
package com.pelvaro.client.Receiver.repository.stores.api.storefront;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URI;

import ica.AbstractIcaResourceService;

public class StoreFrontIcaResourceService extends AbstractIcaResourceService {
    @Override
    public int fetchIcaForResource(Store store, Resource resource, String sessionId) {
        // The cast expects an SfResource; isSupportedResource is the check for that type.
        SfResource storeFrontResource = (SfResource) resource;

        URI launchUri = null;
        // A previous ICA document that asks for a retry, in either its result type or its status
        // type, supplies the URI taken from its message. For example, a document with ResultType
        // RETRY whose message converts to a URI sends the next request there.
        if (storeFrontResource.getICADocument() != null
                && (storeFrontResource.getICADocument().getResultType() == SFICADocument.ResultType.RETRY
                || storeFrontResource.getICADocument().getStatusType() == SFICADocument.StatusType.RETRY)) {
            launchUri = UrlUtil.toUri(storeFrontResource.getICADocument().getMessage());
        }
        // Falls back to the resource's launch ICA URL when there was no retry document or its
        // message did not convert to a URI.
        if (launchUri == null && storeFrontResource.getLaunchICAUrl() != null) {
            launchUri = UrlUtil.toUri(storeFrontResource.getLaunchICAUrl().toExternalForm());
        }

        if (launchUri == null) {
            setResult(false, ErrorType.ERROR_SF_ICA_LAUNCH_URI_NULL);
            return -1;
        }

        SFICADocument response = executeSfIcaRequest(launchUri, getRequest().getStore().getNickname(), sessionId);
        // A null response means the base request failed, and -1 is returned without setting a
        // result here.
        if (response == null) {
            return -1;
        }
        // The new document replaces the old one, so a later call sees its retry state.
        storeFrontResource.setICADocument(response);
        return 0;
    }

    @Override
    public boolean isSupportedResource(Resource resource) {
        return resource instanceof SfResource;
    }

    @Override
    public ErrorType getInvalidTypeError() {
        return ErrorType.ERROR_SF_ICA_RESOURCE_INVALID_TYPE;
    }

    @Override
    public ErrorType getNullResourceError() {
        return ErrorType.ERROR_SF_ICA_RESOURCE_NULL;
    }

    @Override
    protected ErrorType mapServiceError(ApiService.ServiceErrorType serviceErrorType) {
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
}
