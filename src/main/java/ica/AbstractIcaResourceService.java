package ica;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

/**
 * Fetches the ICA file of the resource that a request names, once the request, its store and the
 * resource have been checked; a subclass fetches for its store type (StoreFront or PNA) and records
 * its own errors.
 */
public abstract class AbstractIcaResourceService extends ApiService implements IApiService.ResourceApi {

    @Override
    public MessageResponse addResource(ResourceStoreRequest request) {
        setRequest(request);
        ErrorType requestError = validateRequest(request);
        Resource resource = request == null ? null : request.getResource();
        if (requestError != null) {
            setResult(false, requestError);
        } else if (resource == null) {
            setResult(false, getNullResourceError());
        } else if (!isSupportedResource(resource)) {
            setResult(false, getInvalidTypeError());
        } else if (fetchIcaForResource(request.getStore(), resource, request.getSessionKey()) == 0) {
            setResult(true, null);
        }
        return buildResourceResult(request);
    }

    /** Returns 0 once the resource holds its ICA file; on failure the error is already recorded. */
    public abstract int fetchIcaForResource(Store store, Resource resource, String sessionId);

    public abstract boolean isSupportedResource(Resource resource);

    public abstract ErrorType getInvalidTypeError();

    public abstract ErrorType getNullResourceError();
}
