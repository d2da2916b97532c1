/*
 * Resolves the store the user clicked into a loaded store and reports it through the use case
 * callback as a success or an error. executeUseCase first asks the store repository for a cached
 * wrapper for the request's user input and clicked store. If none is cached, it branches on store
 * type: it downloads a PNA config, checks a WI store's web UI, or probes internal beacons to
 * choose direct or gateway access. Those branches end by running the launch session or manage
 * stores use case through the shared handler, and those callbacks turn the nested responses into
 * this use case's response. The request must be set before executeUseCase runs, since every path
 * reads it.
 */
package com.pelvaro.client.Receiver.usecases;

import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.PresenterFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.LaunchParams;
import com.pelvaro.client.Receiver.params.LoaderParams;
import com.pelvaro.client.Receiver.params.ManagerParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.params.SwitchStoreParams;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.CitrixWIServer;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;
import com.pelvaro.client.Receiver.util.HttpRequestBuilder;

import app.auth2.HttpClientProvider;

import java.util.List;
import java.util.Map;

/*
 * Switch Store UseCase loads the store the user clicked on.
 *
 * A cached store is returned directly; otherwise, depending on the store type:
 *      CITRIX_PNA: the PNA config is downloaded, then the store is managed
 *      CITRIX_WI_STORE: returned if the web UI is ready, else a launch session is run
 *      CITRIX_STOREFRONT: beacons/gateways are checked, then the store is managed
 */

public class SwitchStore extends UseCase<SwitchStoreParams.Request, SwitchStoreParams.Response> {

    private final String TAG = "SwitchStore";
    /**
     * Runs the nested use cases (PNA config download, manage stores, launch session); their
     * callbacks come back into this instance and call sendSuccessResponse or sendErrorResponse.
     */
    private final UseCaseHandler mHandler;

    public SwitchStore() {
        // Fetched once per instance, so every nested use case started by this SwitchStore goes
        // through the same handler.
        mHandler = InjectionFactory.getUseCaseHandler();
    }

    protected void executeUseCase() {
        final IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();
        // A non-null wrapper means the repository already holds a store for this input and clicked
        // store; its preferred store is returned with no network work.
        final IStoreRepository.UserStoreInput storedWrapper = storeRepository.getCachedStoreWrapper(getRequest().getUserInput(), getRequest().getClickedStore());
        if(storedWrapper != null ) {
            sendSuccessResponse(storedWrapper.getPreferredStore());
        } else {
            // The clicked store's type picks the loading strategy; every branch below hands off to
            // another use case, except the ready-web-UI case, which answers at once.
            switch (getRequest().getClickedStore().getStoreType()) {
                case CITRIX_SERVER:
                    // This branch only logs; it sends neither a success nor an error response.
                    Log.i(TAG, "This should not happen as there is no store available to the user of type CITRIX_SERVER in GUI :" + getRequest().getClickedStore().toString());
                    break;
                case CITRIX_STOREFRONT:
                    // The prefix test runs on the lower-cased URL string, so it ignores case;
                    // matching URLs skip the beacon and gateway checks and are loaded through the
                    // launch session instead.
                    if(getRequest().getClickedStore().getUrl().toString().toLowerCase().startsWith("https://testdrive.example")) {
                        switchStore_startWithLaunchSession(new IStoreRepository.UserStoreInput(getRequest().getUserInput(), getRequest().getClickedStore()));
                        break;
                    }
                    switchStore_forCitrixStoreFront(new IStoreRepository.UserStoreInput(getRequest().getUserInput(), getRequest().getClickedStore()));
                    break;
                case CITRIX_PNA:
                    final UseCase configLoader = StoreInjectionFactory.getPNAConfigDownloader();
                    // The API request carries the user input and clicked store; the result arrives
                    // in mPNALoaderCallback, which reads the clicked store again from
                    // getRequest().
                    final StoreParams.ApiParams.Request requestConfigPNA = StoreInjectionFactory.createApiParamRequest(configLoader, getRequest().getUserInput(), getRequest().getClickedStore());
                    mHandler.execute(configLoader, requestConfigPNA, new UseCaseCallBack<>(mPNALoaderCallback));
                    break;
                case CITRIX_WI_STORE:
                    // Check for the web UI and continue accordingly
                    final CitrixWIServer wiStore = (CitrixWIServer) getRequest().getClickedStore();
                    // A store whose web UI is already ready is returned as is; otherwise the
                    // launch session use case loads it from the user input.
                    if(wiStore.isWebUIReady()) {
                        sendSuccessResponse(wiStore);
                    } else {
                        switchStore_startWithLaunchSession(new IStoreRepository.UserStoreInput(getRequest().getUserInput(), getRequest().getClickedStore()));
                    }
                    break;
            }
        }
    }

    /*
     * Following method is responsible for sending a success record for switch store with the loaded store.
     */
    private void sendSuccessResponse(@NonNull final Store clickedStore) {
        // Every success reports STORE_LOADED with the original request's user input, whichever
        // nested use case produced the store, and the store is attached afterwards with
        // setLoadedStore.
        final SwitchStoreParams.Response response = new SwitchStoreParams.Response(ResponseType.STORE_LOADED, null, getRequest().getUserInput());
        response.setLoadedStore(clickedStore);
        getUseCaseCallback().onSuccess(response);
    }

    /*
     * Following method sends an error response as a result of the failure.
     */
    private void sendErrorResponse(@NonNull final ErrorType errorType) {
        // The error response carries the request's user input along with the error type.
        final SwitchStoreParams.Response response = new SwitchStoreParams.Response(errorType, getRequest().getUserInput());
        getUseCaseCallback().onError(response);
    }

    /*
     * Decides whether the StoreFront store is reached directly (an internal beacon is reachable)
     * or via a gateway, then sends it to manage store.
     * @param storeWrapper stores the source and wrapped store information.
     */
    private void switchStore_forCitrixStoreFront(@NonNull final IStoreRepository.UserStoreInput storeWrapper) {
        List<Beacon> beacons = storeWrapper.getPreferredStore().getBeacons();
        // A null or empty beacon list skips all reachability probes and leaves only the gateway
        // decision.
        if (beacons == null || beacons.size() == 0) {
            Log.i(TAG, "There are no beacons for CitrixStoreFront :" + storeWrapper.getPreferredStore().toString());
            final List<Gateway> gateways = storeWrapper.getPreferredStore().getGateways();
            // With no beacons, the store is marked to go through a gateway only if at least one
            // gateway is listed; with no gateways the flag is left as it was.
            if (gateways != null && gateways.size() != 0) {
                storeWrapper.getPreferredStore().setViaGateway(true);
            }
            switchStore_proceedWithManageStore(storeWrapper);
        } else {
            // After the loop this is true only if an internal beacon answered, because the loop
            // stops at the first reachable one and external beacons never change it.
            boolean wasReachable = false;
            // try Beacons
            for (Beacon b : beacons) {
                // Only INTERNAL beacons are probed; for example, a list of [EXTERNAL, INTERNAL]
                // makes one reachability check, against the second beacon.
                if (b.getType() != Beacon.BeaconType.INTERNAL) {
                    // Don't make a call to an external beacon
                    continue;
                }
                // Each probe creates a new HTTP client from the shared provider, using the store's
                // nickname.
                wasReachable = HttpRequestBuilder.checkReachable(HttpClientProvider.INSTANCE.createHttpClient(storeWrapper.getPreferredStore().getNickname()), b.getUrl());
                if (wasReachable) {
                    // Since this can be reached internally, we will not use gateways
                    storeWrapper.getPreferredStore().setViaGateway(false);
                    switchStore_proceedWithManageStore(storeWrapper);
                    // The break is needed: without it, a second reachable beacon would start
                    // manage stores again and could send a second response.
                    break;
                } else {
                    Log.i(TAG, "Unable to reach beacon. Beacon: " +b.toString());
                }
            }
            // Reached when no beacon was internal or none answered, so manage stores runs exactly
            // once on either path through this method.
            if(!wasReachable) {
                // No internal Beacon was reachable.
                // Try Gateways
                if(storeWrapper.getPreferredStore().getGateways() != null && storeWrapper.getPreferredStore().getGateways().size() != 0) {
                    storeWrapper.getPreferredStore().setViaGateway(true);
                }
                switchStore_proceedWithManageStore(storeWrapper);

            }
        }
    }

    /*
     * Private helper for managing stores
     * first creates a request for the manage stores use case and then executes it; the preferred store of the result is returned.
     * @param store that needs to be managed.
     */
    private void switchStore_proceedWithManageStore(@NonNull final IStoreRepository.UserStoreInput store) {
        final UseCase manageStores = InjectionFactory.getManageStores();
        final ManagerParams.Request request = PresenterFactory.createMSRequest(store.getUserInput(), store.getPreferredStore(), false);
        mHandler.execute(manageStores, request, new UseCaseCallBack<>(new DefaultCallBack() {
            @Override
            public void handleResponse(@NonNull ManagerParams.Response response) {
                // The store returned by manage stores holds a name-to-store mapping; the first
                // store marked preferred that the iteration finds is sent as the result.
                final Store responseStore = response.getLoadedStore();
                Log.i(TAG, "ManageStore Request succeeded. :" + response.toString());
                StoreInjectionFactory.getStoreRepository();
                final Map<String, Store> map = responseStore.getNameToStoreMapping();
                for (Store s : map.values()) {
                    if (s.isPreferred()) {
                        Log.i(TAG, s.toString());
                        sendSuccessResponse(s);
                        // Stopping at the first preferred store keeps this to a single success
                        // response.
                        break;
                    }
                }
            }

            @Override
            public void reportError(@NonNull ManagerParams.Response response) {
                // Each reportError overload here forwards the error only when one is set; a
                // response with a null error produces no callback.
                final ErrorType errorType = response.getError();
                if(errorType != null) {
                    sendErrorResponse(errorType);
                }
            }

            @Override
            public void reportError(@NonNull LaunchParams.Response response) {
                final ErrorType errorType = response.getError();
                if(errorType != null) {
                    sendErrorResponse(errorType);
                }
            }

            @Override
            public void reportError(@NonNull StoreParams.ResourceParams.Response response) {
                final ErrorType errorType = response.getError();
                if(errorType != null) {
                    sendErrorResponse(errorType);
                }
            }

            @Override
            public void reportError(@NonNull StoreParams.ApiParams.Response response) {
                final ErrorType errorType = response.getError();
                if(errorType != null) {
                    sendErrorResponse(errorType);
                }
            }
        }));
    }

    /*
     * Runs the launch session use case for the user input and returns the loaded store,
     * failing which an error is sent.
     */
    private void switchStore_startWithLaunchSession(@NonNull final IStoreRepository.UserStoreInput storeWrapper) {
        // Captured so that the launch session's reply can be compared against the address that was
        // asked for.
        final String userInput = storeWrapper.getUserInput();
        final UseCase useCase = PresenterFactory.getLaunchSessionUsecase();
        // Only the user input goes into the launch request, so the loaded store has to come back
        // from the launch response.
        final UseCase.Request request = PresenterFactory.createRequest(userInput, false);
        mHandler.execute(useCase, request, new UseCaseCallBack<>(new DefaultCallBack() {
            @Override
            public void handleResponse(@NonNull LaunchParams.Response response) {
                final String returnedAddress = response.getUserInput();
                // A reply for a different address is an error rather than a loaded store; for
                // example, asking for one input and getting another back sends
                // ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS.
                if (!returnedAddress.equals(userInput)) {
                    sendErrorResponse(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS);
                } else if (response.getResult() == ResponseType.STORE_LOADED) {
                    // return the store from launch session use case
                    sendSuccessResponse(response.getStore());
                } else {
                    // The address matches, but the result is something other than STORE_LOADED.
                    sendErrorResponse(ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE);
                }

            }

            @Override
            public void reportError(@NonNull LaunchParams.Response response) {
                final ErrorType errorType = response.getError();
                // Unlike the manage-store callbacks, a missing error here still produces a
                // response, reported as ERROR_UNKNOWN.
                if(errorType == null) {
                    sendErrorResponse(ErrorType.ERROR_UNKNOWN);
                } else {
                    sendErrorResponse(response.getError());
                }
                return;
            }
        }));
    }

    /*
     * Callback for the PNA config download.
     * Returns the cached store if it has credentials, otherwise continues with manage store.
     */
    private final DefaultCallBack mPNALoaderCallback = new DefaultCallBack() {
        @Override
        public void handleResponse(@NonNull StoreParams.ApiParams.Response response) {
            // Any result other than PNA_CONFIG_FOUND is reported as
            // ERROR_MSTORE_INVALID_RESPONSE_RESULT.
            if(response.getResult() == ResponseType.PNA_CONFIG_FOUND) {
                final IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();
                // The repository is checked again after the download, using the user input echoed
                // by the downloader but the clicked store from the original request.
                final IStoreRepository.UserStoreInput storedWrapper = storeRepository.getCachedStoreWrapper(response.getUserInput(), getRequest().getClickedStore());
                if(storedWrapper != null ) {
                    // The cast expects the cached preferred store for this branch to be the PNA
                    // server class.
                    final CitrixPNAServer pnaServer = (CitrixPNAServer) storedWrapper.getPreferredStore();
                    // A cached store is returned only when it already has credentials; otherwise
                    // this falls through to manage stores, the same as when nothing is cached.
                    if(pnaServer.haveCredentials()) {
                        sendSuccessResponse(storedWrapper.getPreferredStore());
                        return;
                    }
                }
                switchStore_proceedWithManageStore(new IStoreRepository.UserStoreInput(response.getUserInput(), getRequest().getClickedStore()));
            } else {
                sendErrorResponse(ErrorType.ERROR_MSTORE_INVALID_RESPONSE_RESULT);
            }
        }

        @Override
        public void reportError(@NonNull LoaderParams.Response response) {
            // Loader errors are passed on directly, without the null check the other overloads
            // use.
            sendErrorResponse(response.getError());
        }

        @Override
        public void reportError(@NonNull StoreParams.ResourceParams.Response response) {
            final ErrorType errorType = response.getError();
            if(errorType != null) {
                sendErrorResponse(errorType);
            }
        }

        @Override
        public void reportError(@NonNull StoreParams.ApiParams.Response response) {
            final ErrorType errorType = response.getError();
            if(errorType != null) {
                sendErrorResponse(errorType);
            }
        }
    };

    public String toString() {
        // Returns the fully qualified class name rather than any request state.
        return this.getClass().getName();
    }

}
