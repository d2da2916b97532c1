/*
 * Drives the store list screen: it switches to, detects, removes and lists stores, and reports
 * each outcome through the ResourceFilterView. Selecting a store (selectStore, then refreshStores)
 * either runs the detection use case for a discovery store, whose StoreDetectionCallback ends by
 * calling addStore, or calls addStore directly. addStore runs the SWITCH_STORE use case and, on a
 * STORE_LOADED response for the same address, hands the store to selectConnectedStore from the
 * common base class. Removal (loadStoresFrom) clears per-store data and repository entries, then
 * rebuilds the list through setAutoRefresh. The loading state is shown by toggling the view's
 * error visibility.
 */
package com.pelvaro.client.Receiver.presenters;

import android.content.Context;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ManagedConfigView;
import com.pelvaro.client.Receiver.contracts.ResourceFilterView;
import com.pelvaro.client.Receiver.contracts.StoreListContract;
import com.pelvaro.client.Receiver.contracts.StoreRepositoryView;
import com.pelvaro.client.Receiver.mdm.MDMHelper;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.repository.storage.ThirdPartyConfiguredStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.PolicyDummyStore;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.AppPreferences2;
import com.pelvaro.client.Receiver.util.StoreUtil;
import com.pelvaro.common.uihdx.util.PlatformUtils;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.common.uihdx.root_detection.RootDetector;

import app.auth2.AuthManagerWrapper;
import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;
import app.factory.ComponentFactory;
import app.factory.ServiceFactory2;
import flags.FeatureFlags;
import app.zalbelia.lease.ConnectionLeaseJobs;
import app.params2.ClickedStoreRequest;
import app.params2.PersonNameRequest;
import app.params2.StoreResponse;
import app.params2.SwitchStoreResponse;
import resources.ResourceIds;

import kotlin.Lazy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.koin.java.KoinJavaComponent;

public class StoreListPresenter extends StoreListAndWelcomePresenterCommon implements StoreRepositoryView {
    /**
     * Singleton handler passed only to selectConnectedStore in loadStore; it is separate from the
     * constructor parameter of the same name, which is stored in useCases and runs the switch and
     * detection use cases.
     */
    final UseCaseHandler defaultUseCases = UseCaseHandler.getInstance();

    private final ResourceFilterView view;
    public UseCaseHandler useCases;
    private AuthManagerWrapper appSettings;
    private IStoreRepository storeRepository;
    /**
     * Looked up by SWITCH_STORE in addStore and by DETECTION_FACTORY in launchDiscoveryStore;
     * clearStoreList cancels every non-null entry.
     */
    private final Map<StoreListContract.UseCases, UseCase> useCaseMap;
    /**
     * Resolved through Koin on the first getValue() call; the configured-store repository it
     * returns is used for listing, removal and reconciling.
     */
    private final Lazy<ThirdPartyConfiguredStoreRepository> storeRepositoryLazy =
            KoinJavaComponent.inject(ThirdPartyConfiguredStoreRepository.class);

    public StoreListPresenter(UseCaseHandler defaultUseCases,
                              final ResourceFilterView view,
                              Map<StoreListContract.UseCases, UseCase> useCaseMap) {
        this.useCases = defaultUseCases;
        this.view = view;
        this.useCaseMap = useCaseMap;
        // appSettings and storeRepository are read only by isBusy.
        this.appSettings = AuthManagerWrapper.getInstance();
        this.storeRepository = StoreRepositoryImpl.getInstance();
    }

    @Override
    public void addStore(final String address, Store detectedStore, boolean hideErrors) {

        // With hideErrors set, the loading state is cleared and all filters are set to true before
        // the use case starts; both callbacks set the filters back to false.
        if (hideErrors) {
            hideLoading();
            view.setAllFilters(true);
        }

        final UseCase switchStoreUseCase = useCaseMap.get(StoreListContract.UseCases.SWITCH_STORE);
        ClickedStoreRequest storeRequest = ComponentFactory.createStoreQuery(address, detectedStore, hideErrors);
        // Both callbacks dismiss loading and reset the filters before checking for cancellation,
        // so the UI is restored even for a cancelled use case, while a cancelled result shows no
        // error and loads no store.
        useCases.execute(switchStoreUseCase, storeRequest, new CallbackAdapter(
                new ResponseCallback<SwitchStoreResponse, SwitchStoreResponse>() {

                    @Override
                    public void handleResponse(SwitchStoreResponse switchStoreResponse) {
                        dismissLoading(StoreListPresenter.this);
                        getView(StoreListPresenter.this).setAllFilters(false);
                        if (switchStoreUseCase.isCancelled()) {
                            return;
                        }
                        // A response whose user input differs from this call's address, such as an
                        // earlier request finishing late, is rejected with the different-address
                        // error.
                        if (!switchStoreResponse.getUserInput().equals(address)) {
                            getView(StoreListPresenter.this).showErrorType(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS);
                            return;
                        }

                        // Only STORE_LOADED continues to loading the store; a false result from
                        // tryLoadStore shows the cannot-load error, and any other response type
                        // shows the illegal-response error.
                        if (switchStoreResponse.getResponseType() == ResponseType.STORE_LOADED) {
                            if (!tryLoadStore(StoreListPresenter.this, switchStoreResponse.getStore(), address)) {
                                getView(StoreListPresenter.this).showErrorType(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_CANNOT_LOAD_STORE);
                            }
                        } else {
                            getView(StoreListPresenter.this).showErrorType(ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE);
                        }
                    }

                    @Override
                    public void reportError(SwitchStoreResponse switchStoreResponse) {
                        dismissLoading(StoreListPresenter.this);
                        getView(StoreListPresenter.this).setAllFilters(false);
                        if (switchStoreUseCase.isCancelled()) {
                            return;
                        }

                        // A failure that carries no error type dismisses loading silently.
                        ErrorType errorType = switchStoreResponse.getErrorType();
                        if (errorType != null) {
                            getView(StoreListPresenter.this).showErrorType(errorType);
                        }

                    }

                }));
    }

    /**
     * Appends the configured stores to the list built by setAutoRefresh, skipping them when the
     * repository returns null.
     */
    private void addConfiguredStores(List<IStoreRepository.StoreRecord> storeList) {
        if (storeRepositoryLazy.getValue().getStores() != null) {
            storeList.addAll(storeRepositoryLazy.getValue().getStores());
        }
    }

    /**
     * Handles the detection result for a discovery store; it keeps the user input and the
     * discovery store so it can delete that store on success or fall back to addStore with it on
     * failure.
     */
    private class StoreDetectionCallback extends ResponseCallback<StoreResponse, StoreResponse> {
        private String address;
        private Store store;

        private StoreDetectionCallback(String address, Store store) {
            this.address = address;
            this.store = store;
        }

        /**
         * A missing response type is treated as ERROR, which then takes the not-found branch of
         * handleResponse.
         */
        private ResponseType getResponseType(StoreResponse response) {
            if (response.getResponseType() == null) {
                return ResponseType.ERROR;
            }
            return response.getResponseType();
        }

        /**
         * Builds a failure response carrying the remembered address and routes it through
         * reportError, so each detection failure ends in addStore with the original discovery
         * store.
         */
        private void reportDetectionError(ResponseType responseType,
                                          ErrorType errorType) {
            StoreResponse result = new StoreResponse(responseType, errorType, address);
            reportError(result);
        }

        @Override
        public void handleResponse(StoreResponse response) {
            dismissLoading(StoreListPresenter.this);
            ResponseType responseType = getResponseType(response);
            if (responseType == ResponseType.STORE_FOUND
                    && response.getStore() != null) {
                AppLogger.warn("StoreDetectionCallback", "handleResponse: Store successfully detected. ");

                // The detected store's map must hold exactly one entry: an empty map reports the
                // NONE error and two or more entries report the MANY error, so only a single
                // mapped store proceeds.
                Map<String, Store> protocolMapping = response.getStore().getStoreMap();
                if (protocolMapping.isEmpty()) {
                    AppLogger.error("StoreDetectionCallback", "handleResponse: ", new IllegalStateException("No mapping from Discovery store: " + response.getStore()));
                    reportDetectionError(responseType, ErrorType.ERROR_STORE_DETECTION_FAILED_WITH_NONE);
                    return;
                }

                if (protocolMapping.size() > 1) {
                    AppLogger.info("StoreDetectionCallback", "handleResponse: No mapping from Discovery store: " + response.getStore());
                    reportDetectionError(responseType, ErrorType.ERROR_STORE_DETECTION_FAILED_WITH_MANY);
                    return;
                }

                AppLogger.warn("StoreDetectionCallback", "handleResponse: Removing discovery store...");
                // The discovery record is deleted before the mapped store is added; a result above
                // zero only adds a log line, and the add proceeds either way.
                int result = ServiceFactory2.createStoreRepository().deleteStore(address, store);

                if (result > 0) {
                    AppLogger.warn("StoreDetectionCallback", "handleResponse: Done.");
                }

                // With exactly one entry, the stream's first value is the mapped store; it is
                // switched to with errors shown.
                addStore(address, protocolMapping.entrySet().stream().findFirst().get().getValue(), false);

            } else {
                AppLogger.info("StoreDetectionCallback", "handleResponse: The discovery store wasn't found: " + responseType);
                reportDetectionError(responseType, ErrorType.ERROR_STORE_DETECTION_FAILED);
            }
        }

        @Override
        public void reportError(StoreResponse response) {
            dismissLoading(StoreListPresenter.this);
            AppLogger.info("StoreDetectionCallback", "reportError: " + response);

            // Every failure, including those built by reportDetectionError, falls back to
            // switching to the original discovery store under the user input.
            addStore(address, store, false);
        }

    }

    /**
     * Loading is expressed through setErrorVisible: true while a use case runs, false once a
     * callback dismisses it.
     */
    private void showLoading() {
        view.setErrorVisible(true);
    }

    private void hideLoading() {
        view.setErrorVisible(false);
    }

    /**
     * Static helpers take the presenter explicitly and are called from the anonymous and inner
     * callbacks.
     */
    static ResourceFilterView getView(
            final StoreListPresenter presenter) {
        return presenter.view;
    }

    static void dismissLoading(
            final StoreListPresenter presenter) {
        presenter.hideLoading();
    }

    static boolean tryLoadStore(
            final StoreListPresenter presenter,
            final Store store,
            final String address) {
        return presenter.loadStore(store, address);
    }

    private boolean loadStore(
            Store store,
            String address) {
        // The callback ignores onStoreSelected, supplies this presenter's view for login, and
        // returns null for the account view.
        return selectConnectedStore(store, defaultUseCases, address, false, new PresenterCallback() {

            @Override
            public void onStoreSelected(
                    Store store) { }

            @Override
            public ResourceFilterView getLoginCallback() {
                return getView(StoreListPresenter.this);
            }

            @Override
            public ManagedConfigView getAccountCallback() {
                return null;
            }

        });
    }

    @Override
    public void loadStoresFrom(final IStoreRepository.StoreRecord storeItem, boolean hideErrors) {

        // Lease data is reset by nickname only for StoreFront stores; feature flags are cleared
        // for every removed store.
        if (storeItem.getStore() instanceof StoreFrontStore) {
            AppLogger.verbose("StoreListPresenter", "Delete lease files and keys files when removing store");
            ConnectionLeaseJobs.ConnectionLeaseJobsFactory.resetStoreLeases(storeItem.getStore().getNickname());
        }

        FeatureFlags.getInstance().clearStoreFlags(storeItem.getStore().getNickname());

        // The root-detection policy for the store is deleted only while that feature flag is
        // enabled.
        if (FeatureFlags.getInstance().isEnabled(ResourceIds.ROOT_DETECTION_POLICY)) {
            RootDetector.Companion.getInstance(CitrixApplication.getAppContext()).deletePolicy(storeItem.getStore().getNickname());
        }

        IStoreRepository shared = ServiceFactory2.createStoreRepository();

        // The record is removed from the shared repository by user input and store, and then from
        // the configured-store repository.
        shared.deleteStore(storeItem.getUserInput(), storeItem.getStore());

        ThirdPartyConfiguredStoreRepository configuredStores = storeRepositoryLazy.getValue();
        configuredStores.removeStore(storeItem);

        /*  if it is roaming store, clear the cached hub & wsuiBranchName on Roaming Store Removal */
        if (storeItem.getStore().isRoaming()) {
            XMAdapter.getInstance().resetHub();
            MDMHelper.clearCache();
            CitrixApplication.getInstance().getAppPrefs().edit().remove("wsuiBranchName").apply();
        }

        AppLogger.warn("StoreListPresenter", "updateStoreList called from removeStore");
        // The list is rebuilt only when errors are not hidden; the token persistence preference is
        // removed in both cases.
        if (!hideErrors) {
            setAutoRefresh(false);
        }

        AppPreferences2.getInstance().removePreference("tokenPersistenceStatus");
    }

    @Override
    public void refreshStores(final IStoreRepository.UserStoreInput store) {
        // Loading stays visible until a callback of the detection or switch use case dismisses it.
        showLoading();

        Store storeItem = store.getStore();
        if (storeItem.getStoreType() == Store.StoreType.DISCOVERY_STORE) {
            AppLogger.warn("StoreListPresenter", "launchManagedStore: Found a discovery store: " + storeItem.getName());
            launchDiscoveryStore(store);
        } else {
            // A non-discovery store is marked as selected by its id before the switch starts.
            ServiceFactory2.createStoreRepository().setSelectedStoreId(storeItem.getStoreId());
            addStore(store.getUserInput(), storeItem, false);
        }
    }

    private void launchDiscoveryStore(IStoreRepository.StoreRecord store) {
        AppLogger.warn("StoreListPresenter", "launchManagedStore: Selected a discovery store.");
        Store storeItem = store.getStore();

        final String userInput = store.getUserInput();

        // Detection is queried with the store URL's external form as the address, while the
        // callback keeps the record's user input.
        String address = storeItem.getUrl().toExternalForm();
        boolean isAllowed = storeItem.isAllowed();
        PersonNameRequest query = new PersonNameRequest(address, userInput, null, true, isAllowed);

        UseCase detection = useCaseMap.get(StoreListContract.UseCases.DETECTION_FACTORY);
        useCases.execute(detection, query, new CallbackAdapter(new StoreDetectionCallback(userInput, storeItem)));
    }

    @Override
    public void fetchStoreList(Context applicationContext, final IStoreRepository.UserStoreInput defaultStore, Consumer<IStoreRepository.StoreRecord> onRestoreToDefaults) {
        // The error view is turned on here; finishRestore only logs and passes defaultStore to the
        // consumer once the preferences service calls back.
        view.setErrorVisible(true);

        AppLogger.warn("StoreListPresenter", "restoreToDefaults()");

        CemUtils.newPreferencesService().restoreToDefaults(applicationContext, defaultStore, useCases, () -> finishRestore(onRestoreToDefaults, defaultStore));
    }

    @Override
    public boolean isBusy() {
        // The presenter reports busy while any store is logged on.
        return StoreUtil.isAnyStoreLoggedOn(storeRepository, appSettings);
    }

    @Override
    public void clearStoreList() {
        // Cancelling makes isCancelled true for any callback still pending, so their results are
        // ignored.
        for (UseCase usecase : useCaseMap.values()) {
            if (usecase != null) {
                usecase.cancelExecution();
            }
        }
    }

    @Override
    public void setAutoRefresh(boolean addKioskStore) {

        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();

        // The repository list is requested with the true argument; a null result returns without
        // updating the view.
        List<IStoreRepository.StoreRecord> records = storeRepository.getStoreRecords(true);

        if (records == null) {
            AppLogger.warn("StoreListPresenter", "Stores = null");
            return;
        }

        // The copy lets configured stores be appended without changing the records list passed to
        // reconcileStores.
        List<IStoreRepository.StoreRecord> storeList = new ArrayList<>();
        storeList.addAll(records);

        HashMap<String, IStoreRepository.StoreRecord> mappings = new HashMap<>();

        // Builds an address-to-record map of the configured stores, setting the provider of each
        // PolicyDummyStore to MDM first; for duplicate addresses the later record replaces the
        // earlier one.
        List<IStoreRepository.StoreRecord> stores = storeRepositoryLazy.getValue().getStores();
        for (IStoreRepository.StoreRecord item : stores) {
            if (item.getStore() instanceof PolicyDummyStore) {
                ((PolicyDummyStore) item.getStore()).setProvider(PolicyDummyStore.StoreProvider.MDM);
            }
            mappings.put(item.getStore().getAddress(), item);
        }

        storeRepositoryLazy.getValue().reconcileStores(mappings, records);

        AppLogger.warn("StoreListPresenter", "Stores = " + records.size());

        // Configured stores are appended on tablets, or whenever the configured list is non-empty
        // after reconciling.
        if (PlatformUtils.isTablet(CitrixApplication.getInstance()) || !storeRepositoryLazy.getValue().getStores().isEmpty()) {
            addConfiguredStores(storeList);
        }

        AppLogger.warn("StoreListPresenter", "updateStoreList called from loadStoreList");
        view.showFilters(storeList);
    }

    private static void finishRestore(
            Consumer<IStoreRepository.StoreRecord> onRestoreToDefaults,
            final IStoreRepository.StoreRecord defaultStore) {
        AppLogger.warn("StoreListPresenter", "restoreToDefaults: Done.");
        onRestoreToDefaults.accept(defaultStore);
    }

    @Override
    public void selectStore(String address) {
        IStoreRepository storeRepository = ServiceFactory2.createStoreRepository();
        // The record is looked up by address and refreshed, which starts detection or a store
        // switch.
        IStoreRepository.UserStoreInput record = storeRepository.getStoreRecord(address);
        refreshStores(record);
    }

}
