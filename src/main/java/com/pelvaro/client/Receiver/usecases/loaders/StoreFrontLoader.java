/*
 * Loads a StoreFront store as a state machine. Each run inspects the store, picks the next
 * download step, and runs it through the shared executor. On a recognised success it re-runs
 * itself with the same request and callback. Setup documents come first, discovery then endpoint.
 * Next come store resources, then a CAS ticket when the storage repository says one is needed.
 * Once nothing is left, it reports the loaded store. Roaming stores with the roaming flag on skip
 * setup unless overridden, and skip the resource and CAS steps.
 */
package com.pelvaro.client.Receiver.usecases.loaders;

import resources.ResourceIds;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.autoconfig.utils.CemConfigurationService;

import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.LdParamsResponse;
import app.params2.LoadedStoreRequest;
import app.params2.MessageResponse;
import flags.FeatureFlags;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

public class StoreFrontLoader extends UseCase {

    private enum LoaderState {
        DOWNLOAD_DISCOVERY,
        DOWNLOAD_ENDPOINT,
        AUTHENTICATION,
        DOWNLOAD_STORE_RESOURCES,
        DOWNLOAD_WEB_STORE_RESOURCES,
        DOWNLOAD_CAS_TICKET,
        ALL_DONE
    }

    private final UseCaseHandler executor = ServiceLocator.getUseCaseRunner();

    /**
     * Returns the step for the first missing setup document, discovery before endpoint, or null
     * when both are present.
     */
    LoaderState nextSetupState(StoreFrontStore store) {
        if (!store.hasDiscoveryDocument())
            return LoaderState.DOWNLOAD_DISCOVERY;
        else if (!store.hasConfigDocument())
            return LoaderState.DOWNLOAD_ENDPOINT;
        return null;
    }

    LoaderState determineState () {
        StoreFrontStore store = (StoreFrontStore) ((LoadedStoreRequest) getRequest()).getStore();
        // The flag is looked up per store nickname, so roaming behaviour can differ between
        // stores.
        boolean isRoamingEnabledProd = FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.ROAMING_FEATURE, store.getNickname());
        // With roaming enabled, setup documents are only fetched for overridden stores
        if (store.isRoaming() && isRoamingEnabledProd) {
            // A roaming, flag-enabled store that is not overridden falls through here even when
            // setup documents are missing.
            if (store.isOverridden() && nextSetupState(store) != null)
                return nextSetupState(store);
        }
        else if (nextSetupState(store) != null) {
            return nextSetupState(store);
        }

        // This log also fires for a roaming store that skipped setup, so it does not by itself
        // prove both documents exist.
        AppLogger.warn("SFLoader", "We have both Endpoint and Discovery Document for SF");
        AppLogger.traceInfo2("SFLoader", "AddAccount", "We have both Endpoint and Discovery Document for SF");

        // A non-roaming store without resources downloads them. A non-roaming store with
        // resources, or a roaming store with the flag off, may fetch a CAS ticket. A roaming store
        // with the flag on goes straight to ALL_DONE. A roaming store never downloads resources
        // here, because the first check requires it to be non-roaming.
        if (!store.hasResourceDocument() && !store.isRoaming()) {
            return LoaderState.DOWNLOAD_STORE_RESOURCES;
        } else if(!store.isRoaming() || !isRoamingEnabledProd) {
            if (store.haveToFetchCasToken(ServiceFactory2.createStorageRepository())) {
                return LoaderState.DOWNLOAD_CAS_TICKET;
            }
        }
        return LoaderState.ALL_DONE;
    }

    BaseRequest createRequest() {
        return ServiceFactory2.createStoreUseCaseFromInfo(this, (LoadedStoreRequest) this.getRequest());
    }

    void processResponse(BaseResponse response) {
        // These six response types count as a completed step; any other type ends the load with an
        // invalid-response error.
        if (response.getResponseType() == ResponseType.DISCOVERY_DOCUMENT_FOUND || response.getResponseType() == ResponseType.ENDPOINT_DOCUMENT_FOUND || response.getResponseType() == ResponseType.RESOURCES_FOUND || response.getResponseType() == ResponseType.WEB_CACHE_FOUND || response.getResponseType() == ResponseType.SF_CAS_TICKET_FOUND || response.getResponseType() == ResponseType.WEB_AUTH_SUCCESS) {
            // Cleared before the re-run that follows, so the store records the ticket as no longer
            // needed when the next state is chosen.
            if (response.getResponseType() == ResponseType.SF_CAS_TICKET_FOUND && getRequest() != null)
                ((StoreFrontStore) ((LoadedStoreRequest) getRequest()).getStore()).setCasTokenNeeded(false);
            executor.execute(this, getRequest(), getUseCaseCallback());
            // The post-auth settings fetch starts only after the re-run has been handed to the
            // executor, and only for a resources-found response with the feature enabled.
            if(response.getResponseType() == ResponseType.RESOURCES_FOUND && FeatureFlags.getInstance().isEnabled(ResourceIds.GACS_POSTAUTH_FEATURE)) {
                AppLogger.verbose("SFLoaderGACSV2", "fetchGacsPostauthSettings called ");
                CemConfigurationService.fetchGacsPrePostauthSettings(((LoadedStoreRequest) getRequest()).getStore(), ((LoadedStoreRequest) getRequest()).getUserInput(), false, null, true);
            }
        } else {
            notifyError(ErrorType.ERROR_LOADER_STOREFRONT_INVALID_RESPONSE_TYPE, ((LoadedStoreRequest) getRequest()).getUserInput());
        }
    }

    void notifyError(ErrorType errorType, String userInput) {
        LdParamsResponse error = new LdParamsResponse(errorType, userInput);
        getUseCaseCallback().onError(error);
    }

    void notifySuccess(String userInput) {
        LdParamsResponse result = new LdParamsResponse(ResponseType.STORE_LOADED, null, userInput);
        result.setStore(((LoadedStoreRequest) getRequest()).getStore());
        getUseCaseCallback().onSuccess(result);
    }

    @Override
    protected void executeUseCase() {
        LoaderState state = determineState();

        if (state == null) {
            notifyError(ErrorType.ERROR_LOADER_STOREFRONT_CANNOT_DETERMINE_STATE, ((LoadedStoreRequest) getRequest()).getUserInput());
            return;
        }

        UseCase useCase;

        switch (state) {
            case DOWNLOAD_DISCOVERY:
                useCase = ServiceFactory2.createSessionUseCase();
                break;
            case DOWNLOAD_ENDPOINT:
                useCase = ServiceFactory2.createEndpointDownloader();
                break;
            case AUTHENTICATION:
                useCase = ServiceFactory2.createAuthenticationUseCase();
                break;
            case DOWNLOAD_STORE_RESOURCES:
                useCase = ServiceFactory2.createStoreResourcesDownloader();
                break;
            case DOWNLOAD_WEB_STORE_RESOURCES:
                useCase = ServiceFactory2.createWebStoreResourcesDownloader();
                break;
            case DOWNLOAD_CAS_TICKET:
                useCase = ServiceFactory2.createSfCasTicketDownloader();
                break;
            case ALL_DONE:
                notifySuccess(((LoadedStoreRequest) getRequest()).getUserInput());
                return;
            default:
                AppLogger.info("SFLoader", "Unknown State:" + state);
                notifyError(ErrorType.ERROR_LOADER_STOREFRONT_INVALID_STATE, ((LoadedStoreRequest) getRequest()).getUserInput());
                return;
        }

        if (useCase == null) {
            notifyError(ErrorType.ERROR_LOADER_STOREFRONT_USECASE_IS_NULL, ((LoadedStoreRequest) getRequest()).getUserInput());
            return;
        }
        // Each run passes a request built by createRequest, and every result, whether a message or
        // a base response, goes through processResponse.
        executor.execute(useCase, createRequest(), new CallbackAdapter(new ResponseCallback() {
            @Override
            public void handleResponse(final MessageResponse response) {
                processResponse(response);
            }

            @Override
            public void handleResponse(final BaseResponse response) {
                processResponse(response);
            }

            @Override
            public void reportError(final BaseResponse response) {
                // Errors are forwarded unchanged, with no retry.
                notifyError(response.getErrorType(), response.getUserInput());
            }

        }));
    }

}
