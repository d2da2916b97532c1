/*
 * Stores whether a PNA resource of a store is marked as a subscription. addResource runs the
 * inherited validation and requires a non-null resource of type PnaResource. It copies the
 * request's remembered flag onto the resource, then passes the store, the store's session id and
 * the resource id to ResourceStorageImpl through setStoreSubscription. A zero return from storage
 * counts as success, and mapServiceError and responseTypeFor turn the outcome into subscription
 * codes and response types.
 */
package pna.api;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.storage.ResourceStorageImpl;
import com.pelvaro.client.Receiver.repository.stores.PnaResource;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;

/**
 * Service to subscribe to a PNA {@link Resource} of a PNA {@link Store}
 */
public class PnaSubscriptionService extends ApiService implements IApiService.ResourceApi {

    /**
     * Sets the subscription status
     *
     * @param store       Parent store of the resource
     * @param pnaResource The {@link Resource} whose subscription is stored
     * @param isFavourite Subscription state to store for the resource
     * @return 0 if successfully set the subscription, !=0 otherwise
     */
    private int setStoreSubscription(Store store, PnaResource pnaResource, Boolean isFavourite) {
        // The storage entry is keyed by the store, its session id and this resource id.
        String resourceId = pnaResource.getId();
        String sessionId = store.getSessionId();

        if (isFavourite) {
            return ResourceStorageImpl.getInstance().removeResource(store, sessionId, resourceId);
        } else {
            return ResourceStorageImpl.getInstance().addResource(store, sessionId, resourceId);
        }
    }

    @Override
    public MessageResponse addResource(ResourceStoreRequest request) {
        // The request is recorded before validation, so each early return reports against it.
        setRequest(request);
        ErrorType oops = validateRequest(request);
        if (oops != null) {
            setResult(false, oops);
            return buildResourceResult(request);
        }

        Resource pnaResource = request.getResource();
        if (pnaResource == null) {
            setResult(false, ErrorType.ERROR_PNA_SUBSCRITPION_RESOURCE_NULL);
            return buildResourceResult(request);
        }
        // The null check comes first, so the invalid-resource code only applies to non-null
        // resources of another type.
        if (!(pnaResource instanceof PnaResource)) {
            setResult(false, ErrorType.ERROR_PNA_SUBSCRITPION_RESOURCE_INVALID);
            return buildResourceResult(request);
        }

        Store store = request.getStore();
        // The flag is set on the resource before storage is updated, so it stays set even when the
        // storage call returns nonzero.
        pnaResource.setFavourite(request.isRemembered());

        int retVal = setStoreSubscription(store, (PnaResource) pnaResource, request.isRemembered());
        if (retVal != 0) {
            return buildResourceResult(request);
        }

        setResult(true, null);
        return buildResourceResult(request);
    }

    @Override
    protected ErrorType mapServiceError(ServiceErrorType errorType) {
        // STORE_NULL and STORE_URL_NULL get their own codes, and every other validation error
        // becomes the invalid-request code.
        switch (errorType) {
            case STORE_NULL:
                return ErrorType.ERROR_PNA_SUBSCRITPION_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_PNA_SUBSCRITPION_NO_STORE_URL;
            default:
                return ErrorType.ERROR_PNA_SUBSCRITPION_INVALID_REQUEST;
        }
    }

    @Override
    protected ResponseType responseTypeFor(boolean success) {
        return success ? ResponseType.PNA_SUBSCRIPTION_SUCCESSFULL : ResponseType.PNA_SUBSCRIPTION_FAILED;
    }

}
