/*
 * Loads a PNA store step by step as a small state machine. Each run of executeUseCase inspects the
 * store to choose the next step: download the config, authenticate the user, download resources,
 * or finish. The chosen sub use case runs through the shared executor. A successful result re-runs
 * this loader with the same request and callback, so the loop advances until the store has config,
 * a session with a password, and a connection. Errors end the loop through the use case callback.
 * The exception is credential errors, which reset the store and start over.
 */
package com.pelvaro.client.Receiver.usecases.loaders;

import com.pelvaro.client.Receiver.config.AuthType;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLogger;

import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.AuthenticationRequest;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.CredentialResponse;
import app.params2.LdParamsResponse;
import app.params2.LoadedStoreRequest;
import app.params2.MessageResponse;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

public class PNALoader extends UseCase {

    /**
     * Steps in the order determineState checks for them; ALL_DONE means nothing is left to fetch.
     */
    private enum LoaderState {
        DOWNLOAD_CONFIG,
        AUTHENTICATE_USER,
        DOWNLOAD_PNA_RESOURCES,
        ALL_DONE
    }

    /**
     * Runner used both for the sub use cases and for re-running this loader after each step.
     */
    private final UseCaseHandler executor = ServiceLocator.getUseCaseRunner();

    /**
     * For bad, must-change or expired credentials, clears the store state and re-runs this loader
     * with the original request and callback. It returns true so the caller does not also report
     * the error. Any other error returns false.
     */
    private boolean retryOnCredentialError(ErrorType errorType) {
        if (errorType == ErrorType.ERROR_PNA_RESPONSE_BAD_CREDENTIALS
                || errorType == ErrorType.ERROR_PNA_RESPONSE_CHANGE_CREDENTIALS
                || errorType == ErrorType.ERROR_PNA_RESPONSE_EXPIRED_CREDENTIALS) {
            ((PnaStore) ((LoadedStoreRequest) getRequest()).getStore()).resetState();
            executor.execute(this, getRequest(), getUseCaseCallback());

            return true;
        }
        return false;
    }

    private AuthenticationRequest createDomainAuthUseCase () {
        AuthenticationRequest request = ServiceFactory2.createAuthRequestFromInfo(AuthType.DOMAIN, (LoadedStoreRequest) this.getRequest());
        return request;
    }

    /**
     * Builds a domain auth request that targets the authentication method at authIndex, taken from
     * the store's load state.
     */
    private AuthenticationRequest createAuthUseCase (int authIndex) {
        AuthenticationRequest request = ServiceFactory2.createAuthRequestWithIndex(AuthType.DOMAIN, (LoadedStoreRequest) this.getRequest(), authIndex);
        return request;
    }

    /**
     * Checks the store in a fixed order, so the first missing piece decides the step. For example,
     * a store with config and a session whose password is null returns AUTHENTICATE_USER even if
     * it has a connection. The request must be a LoadedStoreRequest holding a PnaStore, or the
     * casts throw.
     */
    private LoaderState determineState() {
        PnaStore store = (PnaStore) ((LoadedStoreRequest) getRequest()).getStore();

        if (!store.hasConfig()) {
            return LoaderState.DOWNLOAD_CONFIG;
        } else if (!store.hasSession() || store.getSession().getPassword() == null) {
            return LoaderState.AUTHENTICATE_USER;
        } else if (!store.hasConnection()) {
            return LoaderState.DOWNLOAD_PNA_RESOURCES;
        } else {
            return LoaderState.ALL_DONE;
        }
    }

    private BaseRequest createResourceRequest () {
        return ServiceFactory2.createStoreUseCaseFromInfo(this, (LoadedStoreRequest) this.getRequest());
    }

    private void handleAuthResult (CredentialResponse response) {
        // Saving the credential as the session before the re-run lets determineState move past
        // AUTHENTICATE_USER on the next pass.
        if (response.getResponseType() == ResponseType.CREDENTIALS_FOUND) {
            PnaStore store = (PnaStore) ((LoadedStoreRequest) getRequest()).getStore();
            store.setSession(response.getCredential());

            executor.execute(this, getRequest(), getUseCaseCallback());
        } else {
            // Cancel and timeout keep their own error types; every other non-found response maps
            // to a generic auth error.
            switch (response.getResponseType()) {
                case USER_CANCELLED:
                    notifyError(ErrorType.ERROR_CFACTORY_USER_CANCELLED, ((LoadedStoreRequest) getRequest()).getUserInput());
                    break;
                case TIMEOUT_OCCURRED:
                    notifyError(ErrorType.ERROR_CFACTORY_TIMEOUT_ERROR, ((LoadedStoreRequest) getRequest()).getUserInput());
                    break;
                default:
                    notifyError(ErrorType.ERROR_LOADER_PNA_AUTH_RESPONSE_ERROR, ((LoadedStoreRequest) getRequest()).getUserInput());
                    break;
            }
        }
    }

    private void handleStoreResult (BaseResponse response) {
        // Only config-found and resources-found advance the loop; any other response type is
        // reported as a download error.
        if (response.getResponseType() == ResponseType.PNA_CONFIG_FOUND || response.getResponseType() == ResponseType.RESOURCES_FOUND) {
            executor.execute(this, getRequest(), getUseCaseCallback());
        } else {
            notifyError(ErrorType.ERROR_LOADER_PNA_STORE_DOWNLOAD_RESPONSE_ERROR, ((LoadedStoreRequest) getRequest()).getUserInput());
        }
    }

    private void notifyError(final ErrorType errorType, String userInput) {
        LdParamsResponse error = new LdParamsResponse(errorType, userInput);
        getUseCaseCallback().onError(error);
    }

    private void notifySuccess(String userInput) {
        LdParamsResponse result = new LdParamsResponse(ResponseType.STORE_LOADED, null, userInput);
        result.setStore(((LoadedStoreRequest) getRequest()).getStore());
        getUseCaseCallback().onSuccess(result);
    }

    @Override
    protected void executeUseCase() {
        LoaderState state = determineState();

        if (state == null) {
            notifyError(ErrorType.ERROR_LOADER_PNA_CANNOT_DETERMINE_STATE, ((LoadedStoreRequest) getRequest()).getUserInput());
            return;
        }

        UseCase useCase;
        UseCaseRequest request;

        switch (state) {
            case DOWNLOAD_CONFIG:
                useCase = ServiceFactory2.createPnaConfigDownloader();
                request = createResourceRequest();
                break;
            case AUTHENTICATE_USER:
                // -1 means no specific authentication method was selected
                int authIndex = ((PnaStore) ((LoadedStoreRequest) getRequest()).getStore()).getLoadState();
                // Any value other than -1, such as 0, selects the authentication method at that
                // index.
                request = authIndex == -1 ? createDomainAuthUseCase() : createAuthUseCase(authIndex);
                useCase = ServiceFactory2.createAuthenticationUseCase();
                break;
            case DOWNLOAD_PNA_RESOURCES:
                useCase = ServiceFactory2.createPnaResourcesDownloader();
                request = createResourceRequest();
                break;
            case ALL_DONE:
                notifySuccess(((LoadedStoreRequest) getRequest()).getUserInput());
                return;
            default:
                AppLogger.info("PNALoader", "Unknown State:" + state);
                notifyError(ErrorType.ERROR_LOADER_PNA_INVALID_STATE, ((LoadedStoreRequest) getRequest()).getUserInput());
                return;
        }

        if (useCase == null) {
            notifyError(ErrorType.ERROR_LOADER_PNA_USECASE_IS_NULL, ((LoadedStoreRequest) getRequest()).getUserInput());
            return;
        }
        // The callback routes results by type. MessageResponse and BaseResponse results go to
        // handleStoreResult, and CredentialResponse results go to handleAuthResult. BaseResponse
        // errors are first checked for a credential retry.
        executor.execute(useCase, request, new CallbackAdapter(new ResponseCallback() {
            @Override
            public void handleResponse(final MessageResponse response) {
                handleStoreResult(response);
            }

            @Override
            public void reportError(final CredentialResponse response) {
                // Credential errors are reported with the response's address in place of the user
                // input.
                notifyError(response.getErrorType(), response.getAddress());
            }

            @Override
            public void handleResponse(final BaseResponse response) {
                handleStoreResult (response);
            }

            @Override
            public void reportError(final BaseResponse response) {
                if (!retryOnCredentialError(response.getErrorType())) {
                    notifyError(response.getErrorType(), response.getUserInput());
                }
            }

            @Override
            public void handleResponse(final CredentialResponse response) {
                handleAuthResult(response);
            }
        }));
    }

}
