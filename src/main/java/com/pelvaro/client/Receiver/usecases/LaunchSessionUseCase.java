/*
 * Chains two nested use cases to open a session for a user-entered address. executeUseCase runs
 * the default use case from the service locator with the PersonNameRequest. A STORE_FOUND reply
 * leads to a DetectStoreRequest built from that request, the found store and its remember-me flag,
 * which the HTTP helper use case runs next. A STORE_LOADED reply from that second stage becomes a
 * token request passed to this use case's success callback. Both stages share one
 * LaunchSessionCallback instance, and every other reply or error is sent out as a StoreResponse
 * error through sendError.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.util.AppLogger;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import app.factory.ComponentFactory;
import app.factory.ServiceLocator;
import app.params2.DetectStoreRequest;
import app.params2.MParamsResponse;
import app.params2.PersonNameRequest;
import app.params2.StoreResponse;

/**
 * Launches a session: finds the store first, then loads it.
 */
public class LaunchSessionUseCase extends UseCase {
	private final String tag = "LaunchSession";;
	/**
	 * Runner for the nested use cases, obtained once in the constructor.
	 */
	private final UseCaseHandler sessionService;
	/**
	 * Single callback reused for both stages, each time wrapped in a new CallbackAdapter.
	 */
	private final LaunchSessionCallback callback;

	public LaunchSessionUseCase() {
		this.sessionService = ServiceLocator.getUseCaseRunner();
		this.callback = new LaunchSessionCallback();
	}

	/**
	 * Wraps the error type and user input in a StoreResponse and forwards it to this use case's
	 * error callback.
	 */
	private void sendError(ErrorType errorType, String userInput) {
		StoreResponse response = new StoreResponse(errorType, userInput);
		getUseCaseCallback().onError(response);
	}

	@Override
	protected void executeUseCase() {

		UseCase storeManager = ServiceLocator.createDefaultUseCase();
		// The request must be a PersonNameRequest; the casts here and in the callback fail for any
		// other type.
		sessionService.execute(storeManager, (PersonNameRequest) getRequest(), new CallbackAdapter(callback));
	}
	
	public String toString() {
		return this.getClass().getName();
	}

	private class LaunchSessionCallback extends ResponseCallback {
		@Override
		public void handleResponse(StoreResponse response) {
			// Any response type other than STORE_FOUND ends the launch with the invalid-result
			// error and the response's own user input.
			if (response.getResponseType() == ResponseType.STORE_FOUND) {
				UseCase httpHelper = ServiceLocator.createHttpHelper();
				// The second stage reuses the original request's data, the store from this reply
				// and the remember-me choice.
				DetectStoreRequest storeFrontRequest = ComponentFactory.createStoreRequestFromConfig((PersonNameRequest) LaunchSessionUseCase.this.getRequest(), response.getStore(), ((PersonNameRequest) LaunchSessionUseCase.this.getRequest()).isRememberMe());
				sessionService.execute(httpHelper, storeFrontRequest, new CallbackAdapter(LaunchSessionUseCase.this.callback));
			} else {
				LaunchSessionUseCase.this.sendError(ErrorType.ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT, response.getUserInput());
			}
		}

		@Override
		public void reportError(StoreResponse response) {
			ErrorType errorType = response.getErrorType();
			// Error paths take the user input from the original request, not from the failed
			// response.
			String userInput = ((PersonNameRequest) LaunchSessionUseCase.this.getRequest()).getUserInput();
			LaunchSessionUseCase.this.sendError(errorType, userInput);
		}

		@Override
		public void reportError(MParamsResponse response) {
			ErrorType errorType = response.getErrorType();
			String userInput = ((PersonNameRequest) LaunchSessionUseCase.this.getRequest()).getUserInput();
			LaunchSessionUseCase.this.sendError(errorType, userInput);
		}

		@Override
		public void handleResponse(MParamsResponse response) {
			// Only STORE_LOADED completes the launch, with the token request created from the
			// response as the success payload.
			if (response.getResponseType() == ResponseType.STORE_LOADED) {
				LaunchSessionUseCase.this.getUseCaseCallback().onSuccess(ComponentFactory.createTokenRequest(response));
			} else {
				AppLogger.traceError2(tag, "AddAccount", "ManageStore  Error callback with invalid response");
				LaunchSessionUseCase.this.sendError(ErrorType.ERROR_LAUNCH_SESSION_INVALID_RESPONSE_RESULT, response.getUserInput());
			}
		}
	}
}
