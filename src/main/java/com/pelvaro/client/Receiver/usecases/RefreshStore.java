/*
 * Refreshes a detected store's resources. It chooses a downloader use case by store type, clears
 * the store's resource list, and runs the downloader through the handler. Outcomes become
 * REFRESH_SUCCESS or REFRESH_FAILED responses with a null error type. A resource-document response
 * also starts the FTA enabler after success has been reported. Store types without a downloader
 * count as refreshed at once, and nothing is downloaded.
 */
package com.pelvaro.client.Receiver.usecases;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.FTAEnablerParams;
import com.pelvaro.client.Receiver.params.LoaderParams;
import com.pelvaro.client.Receiver.params.RefreshParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;

public class RefreshStore extends UseCase<RefreshParams.Request, RefreshParams.Response> {

    private final String TAG = "RefreshStore";
    private final UseCaseHandler mHandler = InjectionFactory.getUseCaseHandler();

    @Override
    protected void executeUseCase() {
        // The loader request is built from the input and the detected store, then wrapped into the
        // API request together with this use case.
        final LoaderParams.Request loaderParamsRequest = StoreInjectionFactory.createLoaderRequest(getRequest().getUserInput(), getRequest().getDetectedStore());
        final StoreParams.ApiParams.Request apiParamsRequest = getStoreApiRequest(loaderParamsRequest);
        Store preferredStore = getRequest().getDetectedStore();
        UseCase useCase;
        // The declared type must match the store's class. A mismatch fails the refresh before
        // anything is cleared.
        switch (preferredStore.getStoreType()) {


            case CITRIX_STOREFRONT:
                if (!(preferredStore instanceof CitrixStoreFront)) {
                    sendRefreshErrorResponse();
                    return;
                }
                useCase = StoreInjectionFactory.getSFResourceDocumentDownloader();
                break;

            case CITRIX_PNA:
                if (!(preferredStore instanceof CitrixPNAServer)) {
                    sendRefreshErrorResponse();
                    return;
                }
                useCase = StoreInjectionFactory.getPNAResourceDownloader();
                break;
            // Other store types have no downloader here and report success immediately.
            default: {
                sendRefreshSuccessResponse();
                return;
            }
        }

        // Clearing happens only after a downloader has been chosen, so the early returns leave the
        // existing list intact.
        preferredStore.clearResourceList();
        mHandler.execute(useCase, apiParamsRequest, new UseCaseCallBack<>(new DefaultCallBack(){

            // Success is sent first. The FTA enabler then runs for the same detected store, and
            // its outcome is not reported back by this use case.
            @Override
            public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                response.getResult();
                sendRefreshSuccessResponse();
                executeFTAEnabler(getRequest().getDetectedStore());

            }

            // An API-level response reports success without starting the FTA enabler.
            @Override
            public void handleResponse(@NonNull StoreParams.ApiParams.Response response) {
                response.getResult();
                sendRefreshSuccessResponse();

            }

            @Override
            public void reportError(@NonNull StoreParams.ApiParams.Response error) {
                sendRefreshErrorResponse();
            }
        }));

    }

    /**
     * Runs the FTA enabler through the same handler. The callback is a bare DefaultCallBack with
     * no overrides here.
     */
    private void executeFTAEnabler(@NonNull final Store store) {
        final UseCase useCase = StoreInjectionFactory.getFTAEnablerUseCase();
        final FTAEnablerParams.Request request = StoreInjectionFactory.createFTAEnablerRequest(store, false);

        mHandler.execute(useCase, request, new UseCaseCallBack<>(new DefaultCallBack()));
    }

    private StoreParams.ApiParams.Request getStoreApiRequest(final LoaderParams.Request request) {
        return StoreInjectionFactory.createApiParamsRequest(this, request);
    }

    /**
     * The error type is always null on success.
     */
    private void sendRefreshSuccessResponse() {
        final RefreshParams.Response response = new RefreshParams.Response(ResponseType.REFRESH_SUCCESS, null);
        getUseCaseCallback().onSuccess(response);
    }

    /**
     * The failure carries no error type; callers get only REFRESH_FAILED.
     */
    private void sendRefreshErrorResponse() {
        final RefreshParams.Response response = new RefreshParams.Response(ResponseType.REFRESH_FAILED, null);
        getUseCaseCallback().onError(response);
    }

    /**
     * Returns the fully qualified class name.
     */
    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
