/*
 * Checks whether the request URL answers as a PNA server by running the PNA config downloader use
 * case. checkForPNAServer builds the server object, links it to the request's gateway if one is
 * set, registers it as a detection store and starts the download. The callback maps the
 * downloader's result to a detection response and then unregisters the store. A found config
 * yields STORE_FOUND with the server; other results and the unexpected-response error yield
 * NONE_FOUND, which DetectionFactory answers by trying its next detector.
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
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;

public class PNADetector extends UseCase<DetectionParams.Request, DetectionParams.Response>{
    private final UseCaseHandler mHandler = InjectionFactory.getUseCaseHandler();
    /**
     * Server object for this detection; it is set before the API request is created because it is
     * passed into that request.
     */
    private CitrixPNAServer mStoreFront;

    @Override
    protected void executeUseCase() {
        checkForPNAServer();
    }

    private void handlePNAResponse(StoreParams.ApiParams.Response response) {

        // A response for different user input is reported as an illegal response instead of being
        // used.
        if (!getRequest().getUserInput().equals(response.getUserInput())) {
            checkErrorResponse(ErrorType.ERROR_PNADETECTOR_CONFIG_ILLEGAL_RESPONSE, getRequest().getUserInput());

        }
        else {
            if (response.getResult() == ResponseType.PNA_CONFIG_FOUND) {
                sendStoreFoundResponse();
            } else {
                sendNoneFoundResponse();
            }
        }
    }

    private void checkErrorResponse(ErrorType errorType, @NonNull String userInput) {
        // An unexpected config response only means the URL is not a PNA server, so it becomes
        // NONE_FOUND rather than an error that would end the chain.
        if (errorType == ErrorType.ERROR_PNA_CONFIG_RESPONSE_UNEXPECTED) {
            sendNoneFoundResponse();
        }
        else {
            DetectionParams.Response response =  new DetectionParams.Response(errorType, userInput);
            getUseCaseCallback().onError(response);
        }
    }

    private void checkForPNAServer() {
        Gateway gateway = getRequest().getGateway();

        mStoreFront = new CitrixPNAServer(getRequest().getUserInput(), getRequest().getUrl(), getRequest().getStoreIdToUseForDetection());
        if(gateway != null) {
            mStoreFront.setDefaultGateway(gateway);
            mStoreFront.setViaGateway(true);
        }

        final StoreParams.ApiParams.Request request = getStoreApiRequest();
        request.setStoreIdToUseForDetection(getRequest().getStoreIdToUseForDetection());
        final IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();

        // Registered under the user input for the time of the download; both callback paths remove
        // it again.
        storeRepository.addDetectionStore(getRequest().getUserInput(), mStoreFront);
        UseCase ACDownloader = StoreInjectionFactory.getPNAConfigDownloader();

        mHandler.execute(ACDownloader, request,new UseCaseCallBack<StoreParams.ApiParams.Response>(new DefaultCallBack() {
            @Override
            public void handleResponse(@NonNull StoreParams.ApiParams.Response response) {
                handlePNAResponse(response);
                // Removal comes after handlePNAResponse, so the detection callback has already
                // been called when the store is unregistered.
                storeRepository.removeDetectionStore(mStoreFront);
            }

            @Override
            public void reportError(@NonNull StoreParams.ApiParams.Response response) {
                checkErrorResponse(response.getError(), response.getUserInput());
                storeRepository.removeDetectionStore(mStoreFront);
            }
        }));
    }

    private StoreParams.ApiParams.Request getStoreApiRequest() {
        return StoreInjectionFactory.createApiParamsRequest(this, getRequest(), mStoreFront);
    }

    private void sendNoneFoundResponse() {
        DetectionParams.Response dpResponse =  new DetectionParams.Response(ResponseType.NONE_FOUND, getRequest());
        // The request's gateway travels on with NONE_FOUND, while the found response carries the
        // server instead.
        dpResponse.setGateway(getRequest().getGateway());
        getUseCaseCallback().onSuccess(dpResponse);
    }

    private void sendStoreFoundResponse() {
        DetectionParams.Response dpResponse =  new DetectionParams.Response(ResponseType.STORE_FOUND, getRequest());
        dpResponse.setStore(mStoreFront);
        getUseCaseCallback().onSuccess(dpResponse);
    }
}
