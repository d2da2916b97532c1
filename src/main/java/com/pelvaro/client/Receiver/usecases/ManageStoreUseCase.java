/*
 * Chooses one store from those found at a detected address, records it and starts loading it. When
 * several stores were found, executeUseCase drops those already saved. It then prefers one whose
 * endpoint matches the request's label or input, otherwise asks the user or takes the only one
 * left, and can reject duplicates. The chosen store is marked primary, given the detected store's
 * gateway settings and saved session id, cached, and passed through privacy and remote settings
 * handling before loadByStoreType starts a loader for its type. Loader replies come back through
 * the callback field and are forwarded as MParamsResponse results, as are all failures.
 */
package com.pelvaro.client.Receiver.usecases;

import android.content.Context;
import android.webkit.URLUtil;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixServerStore;
import com.pelvaro.client.Receiver.repository.stores.CitrixWiStore;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.AppPreferences2;
import com.pelvaro.client.Receiver.util.FileLoggerService;
import com.pelvaro.client.Receiver.util.ReceiverUtils;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.client.Receiver.util.UrlUtil;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.client.Receiver.util.autoconfig.DiscoverySignInData;
import com.pelvaro.client.Receiver.util.autoconfig.utils.CemConfigurationService;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import event.bus.EventBus;
import event.bus.EventChannel;
import app.factory.ServiceFactory2;
import app.factory.ServiceLocator;
import flags.FeatureFlags;
import app.gdpr.GdprSettingsManager;
import app.params2.DetectStoreRequest;
import app.params2.LdParamsResponse;
import app.params2.LimitedSetParams;
import app.params2.LoadedStoreRequest;
import app.params2.MParamsResponse;
import app.params2.PromptTextResponse;
import resources.ResourceIds;

public class ManageStoreUseCase extends UseCase {
	/**
	 * Runs the loader use cases started by loadByStoreType.
	 */
	private final UseCaseHandler service = ServiceLocator.getUseCaseRunner();
	private final IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
	/**
	 * Receives the loader's reply: a STORE_LOADED response is re-sent as a success, anything else
	 * as ERROR_MSTORE_INVALID_RESPONSE_RESULT.
	 */
	private final ResponseCallback callback = new ResponseCallback() {
		@Override
		public void handleResponse(LdParamsResponse response) {
			// A reply carrying user input other than this request's is reported as
			// ERROR_MSTORE_INVALID_RESPONSE.
			if (!response.getUserInput().equals(((DetectStoreRequest) ManageStoreUseCase.this.getRequest()).getUserInput())) {
				ManageStoreUseCase.this.sendFailure(ErrorType.ERROR_MSTORE_INVALID_RESPONSE, ((DetectStoreRequest) ManageStoreUseCase.this.getRequest()).getUserInput());
			}
			if (response.getResponseType() == ResponseType.STORE_LOADED) {
				AppLogger.info("ManageStore", "AddAccount", "Store loaded successfully " + response.getStore());
				ManageStoreUseCase.this.sendResponse(response);
			} else {
				ManageStoreUseCase.this.sendFailure(ErrorType.ERROR_MSTORE_INVALID_RESPONSE_RESULT, ((DetectStoreRequest) ManageStoreUseCase.this.getRequest()).getUserInput());
			}
		}

		@Override
		public void reportError(LdParamsResponse response) {
			// Loader errors keep their own error type and user input.
			ManageStoreUseCase.this.sendFailure(response.getErrorType(), response.getUserInput());
		}
	};
	/**
	 * Copies the session id saved in preferences under the store's nickname onto the store;
	 * executeUseCase calls this before cacheStore so the cached store carries it.
	 */
	private void attachStoreConfig(Store store) {
		String storeConfig = AppPreferences2.getInstance().getSessionId(store.getNickname());
		store.setSessionId(storeConfig);
	}

	// Returns the label of the StoreFront store whose endpoint matches the label or user input, if any.
	private String findMandatedStoreUrl(Map<String, Store> storeMap) {

		// A non-empty label wins over the user input; a value that URLUtil does not accept as a
		// URL means no store is mandated.
		String userInput = ((DetectStoreRequest) getRequest()).getLabel() != null && !((DetectStoreRequest) getRequest()).getLabel().isEmpty() ? ((DetectStoreRequest) getRequest()).getLabel() : ((DetectStoreRequest) getRequest()).getUserInput();
		if (!URLUtil.isValidUrl(userInput)) {
			return null;
		}

		try {
			for (Store store : storeMap.values()) {
				if (store instanceof StoreFrontStore) {
					StoreFrontStore sfStore = (StoreFrontStore) store;
					URI discoveryUri = sfStore.getStoreEndpoint();
					URI userInputUri = UrlUtil.toUri(userInput);
					// Hosts are compared ignoring case and paths with every "/discovery" removed,
					// so an endpoint path /stores/a/discovery matches an input path /stores/a on
					// the same host in any letter case; the first match in the map's iteration
					// order wins.
					if (discoveryUri.getHost().equalsIgnoreCase(userInputUri.getHost()) &&
							(discoveryUri.getPath().replace("/discovery", "")).equalsIgnoreCase(userInputUri.getPath().replace("/discovery", ""))) {
						return sfStore.getLabel();
					}
				}
			}
		} catch (Exception e) {
			// Any exception while comparing, such as from a URI without a host, is logged and the
			// method falls through to return null.
			AppLogger.error("ManageStore", "Error while checking disocvery & mandated store Urls are ", e);
		}

		return null;
	}

	private boolean isStoreInUse(String storeUrl) {
		// Compares the URL text case-insensitively with the store of every saved user store input
		// and returns true on the first match.
		List<IStoreRepository.UserStoreInput> currentStores = storeRepository.getUserStoreInputs();
		for (IStoreRepository.UserStoreInput currentStore : currentStores) {
			if (currentStore.getStore().getUrl().toString().equalsIgnoreCase(storeUrl)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for a roaming StoreFront-type store when getRoamingStoreInputs(true) already
	 * returns a roaming store.
	 */
	private boolean isSecondFdXmStore(Store store) {
		if (store.getStoreType() != Store.StoreType.CITRIX_STOREFRONT) return false;
		if (!store.isRoaming()) return false;
		List<IStoreRepository.UserStoreInput> currentRoamingStores = storeRepository.getRoamingStoreInputs(true);
		for (IStoreRepository.UserStoreInput usi : currentRoamingStores) {
			if (usi.getStore().isRoaming()) {
				return true;
			}
		}
		return false;
	}

	private void handleDiscoveryData(Store mandetedStore, DiscoverySignInData discoverySignInData){
		// Settings for the chosen store are fetched whatever the discovery type; the type only
		// selects the log message.
		CemConfigurationService.fetchGacsPrePostauthSettings(mandetedStore,((DetectStoreRequest) getRequest()).getUserInput(),false, null,false);
		String discoveryType = discoverySignInData.getDiscoveryType();
		if ("auto_configuration_store_found".equals(discoveryType)) {
			AppLogger.warn("ManageStoreGACSV2","configurationSuccess: One configuration. Ready.");
		} else if("auto_configuration_store_found_multiple".equals(discoveryType)) {
			AppLogger.warn("ManageStoreGACSV2","configurationSuccess: Multiple configurations, using default.");
		} else {
			AppLogger.warn("ManageStoreGACSV2","launchAutoDetection: Unknown configuration type:" + discoverySignInData.getDiscoveryType());
		}
	}

	private void loadByStoreType(Store store) {
		// The store's type and class must agree; a mismatch fails with the class-type-incorrect
		// error, and any other type fails as unknown.
		switch (store.getStoreType()) {
			case CITRIX_STOREFRONT: {
				if (store instanceof StoreFrontStore) {
					LoadedStoreRequest loadStoreRequest = ServiceFactory2.createStoreInfoFromData((DetectStoreRequest) getRequest(), store);
					UseCase storeFrontLoader = ServiceFactory2.createStoreFrontLoader();
					// The loader's result arrives through the callback field, not here.
					service.execute(storeFrontLoader, loadStoreRequest, new CallbackAdapter(callback));
				} else {
					sendFailure(ErrorType.ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT, ((DetectStoreRequest) getRequest()).getUserInput());
				}
			}
			break;
			case CITRIX_PNA: {
				if (store instanceof PnaStore) {
					LoadedStoreRequest loadStoreRequest = ServiceFactory2.createStoreInfoFromData((DetectStoreRequest) getRequest(), store);
					UseCase pnaLoader = ServiceFactory2.createPnaLoader();
					service.execute(pnaLoader, loadStoreRequest, new CallbackAdapter(callback));
				} else {
					sendFailure(ErrorType.ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT, ((DetectStoreRequest) getRequest()).getUserInput());
				}
			}
			break;
			case CITRIX_WI_STORE: {
				if (store instanceof CitrixWiStore) {
					// This type needs no loader and is reported as STORE_LOADED at once.
					sendLoadedStore(store);
				} else {
					sendFailure(ErrorType.ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT, ((DetectStoreRequest) getRequest()).getUserInput());
				}
			}
			break;
			default:
				this.sendFailure(ErrorType.ERROR_MSTORE_PREFERRED_STORE_TYPE_UNKNOWN, ((DetectStoreRequest) getRequest()).getUserInput());
		}
	}

	private void trackStoreId(String userInput) {
		Context appContext = CitrixApplication.getInstance();
		// The cached event is published only on tablets.
		if (PlatformUtils.isTablet(appContext)) {
			EventBus.getInstance().publish(EventChannel.STORE_CACHED, userInput);
		}
	}

	private void cacheStore(Store store) {
		// When the chosen store differs from the detected one, the detected store is written first
		// and the chosen store second, both under the user input.
		if (!((DetectStoreRequest) getRequest()).getDetectedStore().equals(store)) {
			storeRepository.putStore(((DetectStoreRequest) getRequest()).getUserInput(), ((DetectStoreRequest) getRequest()).getDetectedStore());
		}
		storeRepository.putStore(((DetectStoreRequest) getRequest()).getUserInput(), store);
		trackStoreId(((DetectStoreRequest) getRequest()).getUserInput());
		ReceiverUtils.scheduleConfigSettings();
		FileLoggerService.Companion.logEvent(CitrixApplication.getInstance(), "Store_Cached");
	}


	/**
	 * Every failure is logged and sent to the error callback as an MParamsResponse.
	 */
	private void sendFailure(ErrorType errorType, String userInput) {
		AppLogger.traceError2("ManageStore", "AddAccount", "Store loading error " + errorType);
		MParamsResponse response = new MParamsResponse(errorType, userInput);
		this.getUseCaseCallback().onError(response);
	}

	private void sendSuccess(ResponseType responseType, ErrorType errorType, String userInput, Store store) {
		MParamsResponse response = new MParamsResponse(responseType, errorType, userInput);
		response.setStore(store);
		this.getUseCaseCallback().onSuccess(response);
	}

	private void sendLoadedStore(Store store) {
		sendSuccess(ResponseType.STORE_LOADED, null, ((DetectStoreRequest) getRequest()).getUserInput(), store);
	}

	/**
	 * Converts a loader reply into this use case's MParamsResponse, keeping its type, user input
	 * and store, with no error.
	 */
	private void sendResponse(LdParamsResponse response) {
		sendSuccess(response.getResponseType(), null, response.getUserInput(), response.getStore());
	}

	@Override
	protected void executeUseCase() {
		// A mismatch between the input and the detected address is only logged; processing
		// continues.
		if (!((DetectStoreRequest) getRequest()).getUserInput().equals(((DetectStoreRequest) getRequest()).getDetectedStore().getAddress())) {
			AppLogger.severe("ManageStore", "User Input not same as store address" + ((DetectStoreRequest) getRequest()).toString());
		}
		Map<String, Store> storeMap = ((DetectStoreRequest) getRequest()).getDetectedStore().getStoreMap();
		if (storeMap.size() == 0) {
			AppLogger.traceError2("ManageStore", "AddAccount", "Store front detected with no stores!" + ((DetectStoreRequest) getRequest()).toString());
			// A detected address with no stores at all is reported as an empty selection.
			this.sendFailure(ErrorType.ERROR_MSTORE_PREFEERED_STORE_DIALOG_RESPONE_EMPTY, ((DetectStoreRequest) getRequest()).getUserInput());
			return;
		} else if (storeMap.size() > 1) {
			// Pruning runs only when several stores were found, and removes through the iterator
			// so the map can change during the loop. For example, of stores A and B with A's URL
			// already saved, only B remains. A single store is kept here and checked later only if
			// the request fails on duplicates.
			for (Iterator<String> i = storeMap.keySet().iterator(); i.hasNext(); ) {
				Store currentStore = storeMap.get(i.next());
				if (isStoreInUse(currentStore.getUrl().toString())) {
					i.remove();
				}
			}
		}
		if (storeMap.size() == 0) {
			// Reached when every found store was already saved.
			sendFailure(ErrorType.ERROR_MSTORE_STORE_ALREADY_IN_USE, ((DetectStoreRequest) getRequest()).getUserInput());
			return;
		}
		String preferredStore = findMandatedStoreUrl(storeMap);
		if (preferredStore == null) {
			// Query which store needs to be added.
			if (storeMap.size() > 1) {
				AppLogger.info("ManageStore", "AddAccount", "More than one store detected ");
				// The remaining map keys are offered as choices; the user's answer is the return
				// value of showDialog.
				LimitedSetParams storeChooserRequest = new LimitedSetParams(storeMap.keySet(), ResourceIds.storeSelectionPrompt);
				PromptTextResponse storeChooserResponse = (PromptTextResponse) DialogActivity.showDialog(PromptContract.RequestType.USER_SELECTOR, storeChooserRequest);
				switch (storeChooserResponse.getPromptResponseType()) {
					case USER_OK:
						AppLogger.info("ManageStore", "AddAccount", "User selected store " + storeChooserResponse.getText());
						preferredStore = storeChooserResponse.getText();
						break;
					case USER_CANCEL:
						AppLogger.info("ManageStore", "AddAccount", "User cancelled ");
						sendFailure(ErrorType.ERROR_MSTORE_STORE_SELECTION_USER_CANCELLED, ((DetectStoreRequest) getRequest()).getUserInput());
						return;
					case TIMEOUT_OCCURRED:
						sendFailure(ErrorType.ERROR_CFACTORY_TIMEOUT_ERROR, ((DetectStoreRequest) getRequest()).getUserInput());
						return;
					default:
						sendFailure(ErrorType.ERROR_MSTORE_STORE_SELECTION_INCORRECT_RESPONSE, ((DetectStoreRequest) getRequest()).getUserInput());
						return;
				}
			} else {
				// With one store left, the loop ends on its only key.
				for (Iterator<String> i = storeMap.keySet().iterator(); i.hasNext(); ) {
					preferredStore = i.next();
				}
			}

		}
		// Also catches a user confirming an empty selection.
		if (preferredStore == null || preferredStore.isEmpty()) {
			this.sendFailure(ErrorType.ERROR_MSTORE_PREFEERED_STORE_DIALOG_RESPONE_EMPTY, ((DetectStoreRequest) getRequest()).getUserInput());
			return;
		}
		Store mandetedStore = storeMap.get(preferredStore);
		// A key that names no store, such as text not taken from the offered choices, fails as an
		// unknown store type.
		if (mandetedStore == null) {
			sendFailure(ErrorType.ERROR_MSTORE_PREFERRED_STORE_TYPE_UNKNOWN, ((DetectStoreRequest) getRequest()).getUserInput());
			return;
		}
		AppLogger.warn("ManageStore", "Got Preferred Store:" + mandetedStore.toString());

		// Both duplicate checks apply only when the request asks to fail on a duplicated URL.
		if (((DetectStoreRequest) getRequest()).isFailOnDuplicatedUrl() && isStoreInUse(mandetedStore.getUrl().toString())) {
			sendFailure(ErrorType.ERROR_MSTORE_STORE_ALREADY_IN_USE, ((DetectStoreRequest) getRequest()).getUserInput());
			return;
		}
		if (((DetectStoreRequest) getRequest()).isFailOnDuplicatedUrl() && isSecondFdXmStore(mandetedStore)) {
			sendFailure(ErrorType.ERROR_MSTORE_STORE_IS_SECOND_FD_XM_STORE, ((DetectStoreRequest) getRequest()).getUserInput());
			return;
		}

		// All these changes are made before cacheStore so the cached copy includes them.
		mandetedStore.setPrimary(true);
		mandetedStore.setGateway(((DetectStoreRequest) getRequest()).getDetectedStore().getGateway());
		mandetedStore.setViaGateway(((DetectStoreRequest) getRequest()).getDetectedStore().isViaGateway());
		attachStoreConfig(mandetedStore);
		cacheStore(mandetedStore);

        // Privacy handling depends on the detected store's class: server stores get server
        // handling, otherwise a non-roaming chosen StoreFrontStore gets its own.
        if(((DetectStoreRequest) getRequest()).getDetectedStore() instanceof CitrixServerStore){
            GdprSettingsManager.Companion.handleServerStore((CitrixServerStore)((DetectStoreRequest) getRequest()).getDetectedStore(),mandetedStore);

            // Fetch the GACS pre/post-auth settings for the detected store when the feature flag is enabled
            if(FeatureFlags.getInstance().isEnabled(ResourceIds.gacsSettingsFlag)
                    && !((DetectStoreRequest) getRequest()).getDetectedStore().isRoaming()){

                // Fetches settings for the detected store, not the chosen one.
                CemConfigurationService.fetchGacsPrePostauthSettings(
                        ((DetectStoreRequest) getRequest()).getDetectedStore(),
                        ((DetectStoreRequest) getRequest()).getUserInput(),
                        false, null,
                        false);
            }
        } else if(mandetedStore instanceof StoreFrontStore && !mandetedStore.isRoaming()) {
            GdprSettingsManager.Companion.handleStoreFrontStore((StoreFrontStore)mandetedStore);
        }

		// Feature flags are initialised for the chosen store's address before the flag checks that
		// follow.
		FeatureFlags.getInstance().initIfAllowed(CitrixApplication.getInstance().getContext(), mandetedStore.getAddress());
		if (AndroidUtil.isGdprRegion()) {
			GdprSettingsManager.Companion.showErrorMessage(CitrixApplication.getInstance().getContext());
		}

		// Gateway stores check the flag globally and fetch settings only once the discovery
		// endpoint answers, through handleDiscoveryData; other stores check the flag for the
		// store's nickname and fetch right away. The lambda captures mandetedStore, so it must
		// stay effectively final.
		if (mandetedStore.isViaGateway()){
			if(FeatureFlags.getInstance().isEnabled(ResourceIds.gacsSettingsFlag)) {
				AppLogger.verbose("ManageStoreGACSV2", "GACS V2 Discovery API called");
				CemConfigurationService configService = (CemConfigurationService) CemUtils.newConfigurationService(CitrixApplication.getInstance().getContext(), ServiceLocator.getUseCaseRunner());
				configService.getGacsDiscoveryEndpoint(CitrixApplication.getAppContext(), mandetedStore.getUrl().toString(), data->ManageStoreUseCase.this.handleDiscoveryData(mandetedStore, data), null);
			}
		}else {
			if(FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.gacsSettingsFlag, mandetedStore.getNickname())) {
				CemConfigurationService.fetchGacsPrePostauthSettings(mandetedStore, ((DetectStoreRequest) getRequest()).getUserInput(), false, null, false);
			}
		}

		// Failures reported inside loadByStoreType do not end this method.
		loadByStoreType(mandetedStore);

		// Runs once loadByStoreType returns, whether loading was started or a failure was
		// reported.
		FeatureFlags.getInstance().applyEdtSettings(mandetedStore.getNickname());
	}
}
