/*
 * Marks a PNA resource as a favourite or removes that mark, and persists the change per store and
 * user in the shared PNAFavoritesRepository. addResource validates the request and the resource,
 * sets the resource's in-memory favourite flag, then calls updatePNAResourceSubscription, whose
 * return code picks a failed or a successful response.
 */
package com.pelvaro.client.Receiver.repository.stores.api.pna;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.storage.PNAFavoritesRepository;
import com.pelvaro.client.Receiver.repository.stores.PNAResource;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;

public class PNASubscriptionService extends  ApiService implements IApiService.ResourceApi {

    /**
     * Checks run in order: the base request check, then a null resource, then a resource that is
     * not a PNAResource. Each failure records its own error and builds the response without
     * touching the repository.
     */
    @Override
    @NonNull
    public StoreParams.ResourceParams.Response addResource(@NonNull StoreParams.ResourceParams.Request request) {

        setRequest(request);

        StoreParams.ResourceParams.Response subResponse;

        ErrorType errorType = checkRequest(request);

        if (null != errorType) {
            setResponseAndError(false, errorType);
            subResponse = getResponse(request);
        } else {
            Resource resource = request.getResource();
            if(resource == null){
                setResponseAndError(false, ErrorType.ERROR_PNA_SUBSCRITPION_RESOURCE_NULL);
                subResponse = getResponse(request);
            }
            else if(!(resource instanceof PNAResource)){
                setResponseAndError(false, ErrorType.ERROR_PNA_SUBSCRITPION_RESOURCE_INVALID);
                subResponse = getResponse(request);
            }
            else{
                Store store = request.getStore();
                // The resource's own favourite flag is set from the request before the repository
                // is updated, so the in-memory object matches the new state.
                resource.setFavourite(request.getSubscribe());
                int ret = updatePNAResourceSubscription(store, (PNAResource) resource, request.getSubscribe());

                // A zero return from the update counts as success.
                if(ret != 0){
                    subResponse = getResponse(request);
                }
                else {
                    setResponseAndError(true, null);
                    subResponse = getResponse(request);
                }
            }
        }

        return subResponse;
}

    /**
     * Adds or removes the favourite entry keyed by store, the store's user name and the resource
     * id, depending on the subscribe flag, and returns 0.
     */
    private int updatePNAResourceSubscription(@NonNull Store store, @NonNull PNAResource res, Boolean subscribe){
        int  ret = 0;
        String resId = res.getId();
        String userName = store.getUserName();
        if(subscribe)
            PNAFavoritesRepository.getInstance().addPNAFavorite(store, userName, resId);
        else
            PNAFavoritesRepository.getInstance().removePNAFavorite(store, userName, resId);
        return ret;
    }

    /**
     * Maps the base class's generic request-check failures to the subscription error codes;
     * anything but a null store or a missing store URL becomes an invalid request.
     */
    @Override
    protected ErrorType getErrorType(ServiceErrorType serviceErrorType) {
        switch (serviceErrorType) {
            case STORE_NULL:
                return ErrorType.ERROR_PNA_SUBSCRITPION_STORE_NULL;
            case STORE_URL_NULL:
                return ErrorType.ERROR_PNA_SUBSCRITPION_NO_STORE_URL;
            default:
                return ErrorType.ERROR_PNA_SUBSCRITPION_INVALID_REQUEST;
        }
    }

    /**
     * Maps the outcome flag to subscription success or failure.
     */
    @Override
    protected ResponseType getResponseType(boolean subscriptionStatus) {
        return subscriptionStatus ? ResponseType.PNA_SUBSCRIPTION_SUCCESSFULL : ResponseType.PNA_SUBSCRIPTION_FAILED;
    }
}
