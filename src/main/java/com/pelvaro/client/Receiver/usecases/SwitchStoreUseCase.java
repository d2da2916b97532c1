/*
 * Handles a click on a store: it either returns the saved store record or runs the loader that
 * matches the store type, answering through sendStore or sendError. executeUseCase looks up a
 * saved record first. Unless the request is forced, a record that is not a roaming STOREFRONT
 * store is returned at once, while a roaming one falls through to a reload. The switch then sends
 * PNA stores to a PNA loader and WI-type stores to launchWelcome. STOREFRONT stores go either to
 * connectStoreDirectly or to checkBeacons followed by manageStore. Each nested use case runs on
 * the shared handler, and its listener reports back through the static dispatch helpers.
 */
package com.pelvaro.client.Receiver.usecases;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository.UserStoreInput;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.CitrixWiStore;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.HttpRequestBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import responsehandlers.ResponseCallback;
import responsehandlers.CallbackAdapter;
import app.auth2.HttpClientProvider;
import app.factory.ComponentFactory;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import app.gdpr.GdprSettingsManager;
import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.ClickedStoreRequest;
import app.params2.DetectStoreRequest;
import app.params2.LdParamsResponse;
import app.params2.LoadedStoreRequest;
import app.params2.MParamsResponse;
import app.params2.MessageResponse;
import app.params2.PersonNameRequest;
import app.params2.StoreResponse;
import app.params2.SwitchStoreResponse;
import flags.FeatureFlags;

public class SwitchStoreUseCase extends UseCase {
	private final static String useCaseName = "SwitchStore";
	/**
	 * The shared runner on which every nested use case in this class is executed.
	 */
	UseCaseHandler handler = ServiceLocator.getUseCaseRunner();
	/**
	 * Set from the request on every executeUseCase call; when true it skips the saved-record
	 * shortcut and sends STOREFRONT stores to launchWelcome.
	 */
	boolean forceRediscover = false;

	private void sendError(ErrorType errorType){
		// The error carries the request's user input so the receiver can tell which click it
		// belongs to.
		SwitchStoreResponse switchStoreResponse = new SwitchStoreResponse(errorType, ((ClickedStoreRequest)getRequest()).getUserInput());
		getUseCaseCallback().onError(switchStoreResponse);
	}

	private void sendStore(Store store){
		SwitchStoreResponse switchStoreResponse = new SwitchStoreResponse(ResponseType.STORE_LOADED, null, ((ClickedStoreRequest)getRequest()).getUserInput());
		switchStoreResponse.setStore(store);
		getUseCaseCallback().onSuccess(switchStoreResponse);
	}

	/**
	 * Probes only INTERNAL beacons, in list order, until one answers. If one is reachable,
	 * viaGateway is set to false; if none is and the store has applications, it is set to true;
	 * otherwise the flag is left unchanged. manageStore runs in every branch.
	 */
	private void checkBeacons(final UserStoreInput record) {
		List<Beacon> beaconList = record.getStore().getResources();

		if (beaconList != null && beaconList.size() != 0) {
			boolean atLeastOneReachable = false;
			for (Beacon b : beaconList) {
				if (b.getType() == Beacon.BeaconType.INTERNAL) {
					// A new HTTP client is built for the store's nickname on each probe.
					if (!HttpRequestBuilder.checkReachable(HttpClientProvider.INSTANCE.createHttpClient(record.getStore().getNickname()), b.getUrl())){
						AppLogger.warn(useCaseName,"Unable to reach beacon through am. Beacon: " +b.toString() );
					} else {
						// Atleast one Beacon is reachable. We want connection directly.
						atLeastOneReachable = true;
						// Stops probing after the first reachable beacon, so later beacons are
						// never contacted.
						break;
					}
				}
			}
			if (atLeastOneReachable) {
				record.getStore().setViaGateway(false);
			} else {
				if (record.getStore().getApplications() != null && record.getStore().getApplications().size() != 0 ) {
					record.getStore().setViaGateway(true);
				}
			}
			manageStore(record);

		} else {
			AppLogger.warn(useCaseName,"There are no beacons for CitrixStoreFront :"+ record.getStore ().toString ());
			List apps = record.getStore().getApplications();
			// Both branches call manageStore and differ only in whether viaGateway is set to true
			// first.
			if(apps != null && apps.size() != 0){
				record.getStore().setViaGateway(true);
				manageStore(record);
			} else {
				manageStore(record);
			}
		}
	}

	/**
	 * Initialises feature flags for the store address and shows the GDPR message in a GDPR region
	 * before the loader starts. It then runs the store-front loader with responseListener and
	 * applies EDT settings for the nickname once the loader has been handed to the handler.
	 */
	private void connectStoreDirectly() {
		FeatureFlags.getInstance().initIfAllowed(CitrixApplication.getInstance().getContext(), ((ClickedStoreRequest)getRequest()).getStore().getAddress());
		if (AndroidUtil.isGdprRegion())
			GdprSettingsManager.Companion.showErrorMessage(CitrixApplication.getInstance().getContext());

		LoadedStoreRequest requestLoadedStore = ServiceFactory2.createStoreInfoFromEntry((ClickedStoreRequest)getRequest(),
				((ClickedStoreRequest)getRequest()).getStore());

		UseCase storeUseCase = ServiceFactory2.createStoreFrontLoader();

		handler.execute(storeUseCase, requestLoadedStore, new CallbackAdapter(responseListener));
		FeatureFlags.getInstance().applyEdtSettings(((ClickedStoreRequest)getRequest()).getStore().getNickname());

	}

	/**
	 * Accepts a loader result only if it belongs to the same user input as this request; then
	 * STORE_LOADED becomes a store and any other type becomes
	 * ERROR_MSTORE_INVALID_RESPONSE_RESULT.
	 */
	private ResponseCallback responseListener = new ResponseCallback() {

		public void handleResponse(final LdParamsResponse response) {
			// A reply for a different input, for example a store that was clicked earlier, is
			// reported as ERROR_MSTORE_INVALID_RESPONSE.
			if(!response.getUserInput().equals(((ClickedStoreRequest)getRequest()).getUserInput())) {
				dispatchError(SwitchStoreUseCase.this,
						ErrorType.ERROR_MSTORE_INVALID_RESPONSE);
			} else {
				// launch store requested
				if (response.getResponseType() == ResponseType.STORE_LOADED) {
					Store store = response.getStore();
					dispatchStore(SwitchStoreUseCase.this, store);
				} else {
					dispatchError(SwitchStoreUseCase.this, ErrorType.ERROR_MSTORE_INVALID_RESPONSE_RESULT);
				}
			}
		}

		public void reportError(final LdParamsResponse response) {
			dispatchError(SwitchStoreUseCase.this, response.getErrorType());
		}
	};

	/**
	 * These static helpers let the anonymous callbacks call back into this instance through
	 * SwitchStoreUseCase.this.
	 */
	static void dispatchError(final SwitchStoreUseCase useCase, final ErrorType errorType) {
		useCase.sendError(errorType);
	}

	static void dispatchStore(final SwitchStoreUseCase useCase, final Store store) {
		useCase.sendStore(store);
	}

	static void dispatchManageStore(final SwitchStoreUseCase useCase, final UserStoreInput record) {
		useCase.manageStore(record);
	}

	/**
	 * For MessageResponse and BaseResponse errors, a null error type is ignored; the
	 * LdParamsResponse overload forwards whatever type it gets.
	 */
	private ResponseCallback pnaListener = new ResponseCallback() {

		public void reportError(final LdParamsResponse response) {
			dispatchError(SwitchStoreUseCase.this, response.getErrorType());
		}

		@Override
		public void reportError(final MessageResponse response) {
			final ErrorType errorType = response.getErrorType();
			if (errorType != null) {
				dispatchError(SwitchStoreUseCase.this, errorType);
			}
		}

		@Override
		public void reportError(final BaseResponse response) {
			final ErrorType errorType = response.getErrorType();
			if (errorType != null) {
				dispatchError(SwitchStoreUseCase.this, errorType);
			}
		}

		// On PNA_CONFIG_FOUND, a saved record with a session is sent as it is; a missing or
		// session-less record goes to manageStore with a new record built from the request's
		// store. The cast assumes that the saved store is a PnaStore.
		public void handleResponse(final BaseResponse response) {
			if (response.getResponseType() == ResponseType.PNA_CONFIG_FOUND) {
				final IStoreRepository repos = ServiceFactory2.createStoreRepository();
				final UserStoreInput userStoreInput = repos.findStoreRecordFor(response.getUserInput(),
						((ClickedStoreRequest)getRequest()).getStore());
				if (userStoreInput != null && ((PnaStore)userStoreInput.getStore()).hasSession()) {
					dispatchStore(SwitchStoreUseCase.this, userStoreInput.getStore());
				} else {
					dispatchManageStore(SwitchStoreUseCase.this,
							new UserStoreInput(response.getUserInput(), ((ClickedStoreRequest)getRequest()).getStore()));
				}
			} else {
				dispatchError(SwitchStoreUseCase.this, ErrorType.ERROR_MSTORE_INVALID_RESPONSE_RESULT);
			}
		}
	};

	/**
	 * Runs the HTTP helper with a DetectStoreRequest (flag false). Errors with a non-null type are
	 * forwarded, and success sends the first primary store found in the response's store map.
	 */
	private void manageStore(final UserStoreInput record) {
		UseCase requestUseCase = ServiceLocator.createHttpHelper();

		DetectStoreRequest requestRequest = ComponentFactory.createStoreRequest(record.getUserInput(), record.getStore(),
				false);

		handler.execute(requestUseCase, requestRequest, new CallbackAdapter(new ResponseCallback() {

			public void reportError(final MParamsResponse response) {
				final ErrorType errorType = response.getErrorType();
				if (errorType != null) {
					dispatchError(SwitchStoreUseCase.this, errorType);
				}
			}

			@Override
			public void reportError(StoreResponse response) {
				final ErrorType errorType = response.getErrorType();
				if (errorType != null) {
					dispatchError(SwitchStoreUseCase.this, errorType);
				}
			}

			@Override
			public void reportError(MessageResponse response) {
				final ErrorType errorType = response.getErrorType();
				if (errorType != null) {
					dispatchError(SwitchStoreUseCase.this, errorType);
				}
			}

			@Override
			public void reportError(BaseResponse response) {
				final ErrorType errorType = response.getErrorType();
				if (errorType != null) {
					dispatchError(SwitchStoreUseCase.this, errorType);
				}
			}

			public void handleResponse(final MParamsResponse response) {
				Store store = response.getStore();
				AppLogger.warn(useCaseName,"ManageStore Request succeeded. :"+response.toString());
				IStoreRepository repos = ServiceFactory2.createStoreRepository();
				Map storeMap = store.getStoreMap();
				// If several stores are primary, the map's iteration order decides which one is
				// sent; if none is primary, no response is dispatched.
				for(Store item: (Collection<Store>) storeMap.values()){
					if(item.isPrimary()){
						AppLogger.warn(useCaseName,item.toString());
						dispatchStore(SwitchStoreUseCase.this, item);
						break;
					}
				}

			}
		}));
	}

	/**
	 * Runs the launch-session use case with a PersonNameRequest built from the user input and the
	 * store's isAllowed flag, and accepts only a reply for the same input.
	 */
	private void launchWelcome(UserStoreInput store) {
		final String userInput = store.getUserInput();

		final LaunchSessionUseCase requestUseCase = ComponentFactory.createLaunchHandler();

		final PersonNameRequest requestRequest = ComponentFactory.createRequest(
				userInput,
				null,
				null,
				false,
				store.getStore().isAllowed());

		handler.execute(requestUseCase, requestRequest, new CallbackAdapter(new ResponseCallback() {

			public void handleResponse(final StoreResponse response) {
				if(!response.getUserInput().equals(userInput)) {
					dispatchError(SwitchStoreUseCase.this, ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS);
				} else {
					if (response.getResponseType() == ResponseType.STORE_LOADED) {
						Store store = response.getStore();

						dispatchStore(SwitchStoreUseCase.this, store);

					} else {
						dispatchError(SwitchStoreUseCase.this, ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE);
					}
				}
			}

			public void reportError(StoreResponse response) {
				// A missing error type is reported as ERROR_UNKNOWN, so the caller always receives
				// some error type.
				if(response.getErrorType() == null) {
					dispatchError(SwitchStoreUseCase.this, ErrorType.ERROR_UNKNOWN);
				} else {
					dispatchError(SwitchStoreUseCase.this, response.getErrorType());
				}
			}
		}));
	}

	protected void executeUseCase() {
		IStoreRepository repository = ServiceFactory2.createStoreRepository();
		forceRediscover =((ClickedStoreRequest)getRequest()).isForced();
		UserStoreInput record = repository.findStoreRecordFor(((ClickedStoreRequest)getRequest()).getUserInput(),
				((ClickedStoreRequest)getRequest()).getStore());
		// For example, a saved record that is not roaming and not forced is sent at once. A
		// roaming STOREFRONT record only logs when it is overridden, and in both cases it
		// continues to the switch.
		if(record != null && !forceRediscover){
			if(record.getStore().getStoreType().equals(Store.StoreType.CITRIX_STOREFRONT) && record.getStore().isRoaming()){
				StoreFrontStore sf = (StoreFrontStore)record.getStore();
				if(sf.isOverridden()){
					AppLogger.warn(useCaseName,"Rediscover required");
				}
			}
			else {
				sendStore(record.getStore());
				return;
			}
		}
		// The switch uses the store carried in the request, not the saved record's store.
		switch (((ClickedStoreRequest) getRequest()).getStore().getStoreType()) {
			case CITRIX_SERVER:
				// This type only logs, and no callback is sent.
				AppLogger.warn(useCaseName,"This should not happen as there is no store available to the User of type CITRIX_SERVER in GUI :"+ ((ClickedStoreRequest)getRequest()).getStore().toString());
				break;
			case CITRIX_PNA: {
				UseCase pnaUseCase = ServiceFactory2.createPnaLoader();
			final BaseRequest pnaRequest = ServiceFactory2.createStoreUseCase(pnaUseCase, ((ClickedStoreRequest)getRequest()).getUserInput(),
						((ClickedStoreRequest)getRequest()).getStore());
				handler.execute(pnaUseCase, pnaRequest, new CallbackAdapter(pnaListener));
			}
				break;
			case CITRIX_WI_STORE:
				CitrixWiStore ws = (CitrixWiStore) ((ClickedStoreRequest)getRequest()).getStore();
				// A WI-type store that is already fetching is returned as it is instead of
				// launching a new welcome request.
				if (ws.isFetching())
					sendStore(ws);
				else
					launchWelcome(new UserStoreInput(((ClickedStoreRequest)getRequest()).getUserInput(), ((ClickedStoreRequest)getRequest()).getStore()));
				break;
			case CITRIX_STOREFRONT:
				if(forceRediscover){
					launchWelcome(new UserStoreInput(((ClickedStoreRequest)getRequest()).getUserInput(), ((ClickedStoreRequest)getRequest()).getStore()));
					return;
				}
				if (((ClickedStoreRequest)getRequest()).getStore().isRoaming()) {
					connectStoreDirectly();
				} else {
					checkBeacons(new UserStoreInput(((ClickedStoreRequest)getRequest()).getUserInput(),
							((ClickedStoreRequest)getRequest()).getStore()));
				}

				break;
		}
	}

	/**
	 * Returns the class name, not useCaseName.
	 */
	public String toString() {
		return this.getClass().getName();
	}
}
