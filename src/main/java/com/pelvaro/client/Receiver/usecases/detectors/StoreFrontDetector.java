/*
 * Probes the request URL for a store in up to two steps, each run as an asynchronous downloader
 * use case through executeApiRequest. The accounts document is tried first. When it is not found,
 * or its response is unexpected, and the request has no gateway, the discovery document is tried
 * next. getStoreApiRequest builds a new store object for each step into mStoreFront, which
 * executeApiRequest registers as a detection store and every final response removes again. Results
 * become STORE_FOUND with that object, NONE_FOUND, or an error response.
 */
package com.pelvaro.client.Receiver.usecases.detectors;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.DetectionParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixServer;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;
import com.pelvaro.client.Receiver.util.UrlUtil;

import java.net.URL;

public class StoreFrontDetector extends UseCase<DetectionParams.Request, DetectionParams.Response> {
    private static final String TAG = "SFDetector";
    private final UseCaseHandler mHandler = InjectionFactory.getUseCaseHandler();
    private final IStoreRepository mStoreRepo = StoreInjectionFactory.getStoreRepository();
    /**
     * Store object of the step now running; it is replaced when the second step starts, so the
     * final responses report and remove the second object.
     */
    private Store mStoreFront;

    @Override
    protected void executeUseCase() {
        checkForCitrixServer();
    }

    // Queries the accounts document of the store URL, or of the gateway's store URL when a gateway is known.
    private void checkForCitrixServer() {
        executeApiRequest(Store.StoreType.CITRIX_SERVER, StoreInjectionFactory.getAccountDocumentDownloader());
    }

    // Queries the discovery document to detect a StoreFront.
    private void checkForStoreFront() {
        executeApiRequest(Store.StoreType.CITRIX_STOREFRONT, StoreInjectionFactory.getDiscoveryDocumentDownloader());
    }

    private void handleSFResponse(StoreParams.ApiParams.Response response) {
        // A response for different user input is rejected as an illegal response.
        if (!getRequest().getUserInput().equals(response.getUserInput())) {
            checkErrorResponse(ErrorType.ERROR_SFDETECTOR_ACCDOC_ILLEGAL_RESPONSE, getRequest().getUserInput());
        }
        else {
            // Either document counts as a found store, so this branch serves both steps.
            if (response.getResult() == ResponseType.ACCOUNTS_DOCUMENT_FOUND || response.getResult() == ResponseType.DISCOVERY_DOCUMENT_FOUND) {
                sendStoreFoundResponse();
            }
            else if(response.getResult() == ResponseType.ACCOUNTS_DOCUMENT_NOT_FOUND  && getRequest().getGateway() == null) {
                // Try the store URL as a StoreFront instead.
                checkForStoreFront();
            }
            else {
                // Reached for any other result, including a missing accounts document when a
                // gateway is set; the discovery step is never tried through a gateway.
                sendNoneFoundResponse();
            }
        }
    }

    private void checkErrorResponse(ErrorType errorType, @NonNull String userInput) {
        // An unexpected accounts response is treated like a missing accounts document: without a
        // gateway the discovery step follows, with one the result is NONE_FOUND.
        if (errorType == ErrorType.ERROR_ACCOUNTS_DOCUMENT_RESPONSE_UNEXPECTED) {
            if (getRequest().getGateway() == null) {
                checkForStoreFront();
            }
            else {
                sendNoneFoundResponse();
            }
        }
        else if (errorType == ErrorType.ERROR_DISCOVERY_DOCUMENT_RESPONSE_UNEXPECTED) {
            // Nothing follows the discovery step, so this ends the probe with NONE_FOUND.
            sendNoneFoundResponse();
        }
        else {
            // Any other error is passed on and ends detection in DetectionFactory.
            sendErrorResponse(errorType, userInput);
        }
    }

    // Async call, so should be called last in a method.
    private void executeApiRequest(@NonNull Store.StoreType storeType, @NonNull UseCase useCase) {

        final StoreParams.ApiParams.Request request = getStoreApiRequest(storeType);
        final IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();

        // The object registered here is the one getStoreApiRequest just built, so that call has to
        // come first.
        storeRepository.addDetectionStore(getRequest().getUserInput(), mStoreFront);

        mHandler.execute(useCase, request,new UseCaseCallBack<StoreParams.ApiParams.Response>(new DefaultCallBack() {
            @Override
            public void handleResponse(@NonNull StoreParams.ApiParams.Response response) {
                handleSFResponse(response);
            }

            @Override
            public void reportError(@NonNull StoreParams.ApiParams.Response response) {
                checkErrorResponse(response.getError(), response.getUserInput());
            }
        }));
    }

    private StoreParams.ApiParams.Request getStoreApiRequest (@NonNull Store.StoreType storeType) {
        if (storeType == Store.StoreType.CITRIX_SERVER) {
            if (getRequest().getGateway() == null) {
                // Create new Store server object with store URl provided.
                mStoreFront = new CitrixServer(getRequest().getUserInput(), getRequest().getUrl(), getRequest().getStoreIdToUseForDetection());
            }
            else {
                // Store URL built from the gateway's discovery address without its path. Check UrlUtil.getURLWithoutPath.
                Gateway mGateway = getRequest().getGateway();
                URL u = UrlUtil.getURLWithoutPath(UrlUtil.getURI(mGateway.getDiscover()));
                // The new server's label is this URL's external form rather than the user input,
                // and it is marked as reached via the gateway.
                CitrixServer cs = new CitrixServer(u.toExternalForm(), u, getRequest().getStoreIdToUseForDetection());
                cs.setDefaultGateway(mGateway);
                cs.setViaGateway(true);
                mStoreFront = cs;
            }
        }
        else {
            // Only reached without a gateway, since both callers of checkForStoreFront check for
            // that, so the gateway set here is null.
            Gateway gateway = getRequest().getGateway();
            CitrixStoreFront sf = new CitrixStoreFront(getRequest().getUserInput(), getRequest().getUrl(), getRequest().getStoreIdToUseForDetection());
            sf.setDefaultGateway(gateway);
            mStoreFront = sf;
        }
        // Applies the request's store id to whichever object was built above.
        mStoreFront.setStoreId(getRequest().getStoreIdToUseForDetection());
        return StoreInjectionFactory.createApiParamsRequest(this, getRequest(),mStoreFront);
    }

    private void sendNoneFoundResponse() {
        DetectionParams.Response dpResponse =  new DetectionParams.Response(ResponseType.NONE_FOUND, getRequest());
        // The detection callback is called before the store object is unregistered.
        getUseCaseCallback().onSuccess(dpResponse);
        final IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();
        storeRepository.removeDetectionStore(mStoreFront);
    }

    private void sendStoreFoundResponse() {
        DetectionParams.Response dpResponse =  new DetectionParams.Response(ResponseType.STORE_FOUND, getRequest());
        dpResponse.setStore(mStoreFront);
        getUseCaseCallback().onSuccess(dpResponse);
        final IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();
        storeRepository.removeDetectionStore(mStoreFront);
    }

    private void sendErrorResponse (@NonNull ErrorType error, @NonNull String userInput){
        DetectionParams.Response response =  new DetectionParams.Response(error, userInput);
        // An error response also unregisters the current store object.
        getUseCaseCallback().onError(response);
        final IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();
        storeRepository.removeDetectionStore(mStoreFront);
    }
}
