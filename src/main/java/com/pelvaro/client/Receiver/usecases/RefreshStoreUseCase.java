/*
 * Reloads a known store with the loader for its type and reports REFRESH_SUCCESS or
 * REFRESH_FAILED. executeUseCase builds the load request from the DetectedStoreRequest's user
 * input and store, then picks the StoreFront or PNA loader. A store whose class does not match its
 * type fails, and any other type succeeds without loading. The store is reset before the loader
 * runs. A MessageResponse reply reports success and then starts the file type association use case
 * for the store; other replies report success, and errors report failure.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.Store;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.DetectedStoreRequest;
import app.params2.LoadedStoreRequest;
import app.params2.MessageResponse;
import app.params2.StoreFlagRequest;
import app.params2.TypedErrorResponse;

/**
 * Refreshes a StoreFront or PNA store.
 */
public class RefreshStoreUseCase extends UseCase {
	private final String tag = "RefreshStore";
	private final UseCaseHandler service;

	public RefreshStoreUseCase() {
		this.service = ServiceLocator.getUseCaseRunner();
	}

	private void fetchStore(Store store) {
		// Runs the file type association use case with a StoreFlagRequest built with a false flag;
		// its reply goes to a plain ResponseCallback and is not examined.
		UseCase rssSettings = ServiceFactory2.createFtaEnabler();
		StoreFlagRequest params = ServiceFactory2.createStoreSettings(store, false);
		this.service.execute(rssSettings, params, new CallbackAdapter(new ResponseCallback()));
	}

	/**
	 * The factory receives this use case together with the loaded store data.
	 */
	private BaseRequest createRequestChain(LoadedStoreRequest result) {
		return ServiceFactory2.createStoreUseCaseFromInfo(this, result);
	}

	private void failRefresh() {
		TypedErrorResponse response = new TypedErrorResponse(ResponseType.REFRESH_FAILED, null);
		this.getUseCaseCallback().onError(response);
	}

	private void completeRefresh() {

		TypedErrorResponse response = new TypedErrorResponse(ResponseType.REFRESH_SUCCESS, null);
		this.getUseCaseCallback().onSuccess(response);
	}

	@Override
	protected void executeUseCase() {
		// The request is built before the type is checked, so it is created even on the paths that
		// return early.
		BaseRequest storeFrontRequest = this.createRequestChain(ServiceFactory2.createStoreInfo(((DetectedStoreRequest) getRequest()).getUserInput(), ((DetectedStoreRequest) getRequest()).getStore()));
		Store store = ((DetectedStoreRequest) getRequest()).getStore();
		UseCase refresher;
		switch (store.getStoreType()) {
			case CITRIX_STOREFRONT: {
				if (store instanceof StoreFrontStore) {
					refresher = ServiceFactory2.createStoreFrontLoader();
				} else {
					failRefresh();
					return;
				}
			}
				break;
			case CITRIX_PNA:
				if (store instanceof PnaStore) {
					refresher = ServiceFactory2.createPnaLoader();
				} else {
					failRefresh();
					return;
				}
				break;
			default:
				// Stores of other types need no reload and succeed at once.
				completeRefresh();
				return;

		}
		// The store is cleared only once a loader was chosen, just before that loader runs.
		store.reset();
		this.service.execute(refresher, storeFrontRequest, new CallbackAdapter(new ResponseCallback() {
			@Override
			public void handleResponse(MessageResponse response) {
				response.getResponseType();
				// Success goes out before the association update starts, so the caller does not
				// wait for it.
				RefreshStoreUseCase.this.completeRefresh();
				RefreshStoreUseCase.this.fetchStore(((DetectedStoreRequest) RefreshStoreUseCase.this.getRequest()).getStore());
			}

			@Override
			public void handleResponse(BaseResponse response) {
				response.getResponseType();
				RefreshStoreUseCase.this.completeRefresh();
			}

			@Override
			public void reportError(BaseResponse response) {
				// Any loader error reports REFRESH_FAILED with no details.
				RefreshStoreUseCase.this.failRefresh();
			}
		}));
	}

	public String toString() {
		return this.getClass().getName();
	}
}
