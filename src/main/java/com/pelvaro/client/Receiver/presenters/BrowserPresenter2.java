/*
 * Drives the resource browser screen for one store, identified by storeId, by turning view events
 * into use case executions and pushing the results back to the view. Each entry point first
 * resolves the store's UserStoreInput from the repository and returns early when it is absent,
 * usually after reporting ERROR_SBROWSER_CURRENT_STORE_IS_NULL. Most work runs through
 * UseCaseHandler.execute with a use case chosen by store kind, and a callback that updates the
 * view when the call succeeds or fails. The imagesLoading flag is shared between the image
 * download, refreshList and hideProgress so that a second image download is not started while one
 * is running.
 */
package com.pelvaro.client.Receiver.presenters;

import app.analytics.AnalyticsTracker;

import app.factory.ComponentFactory;
import app.factory.ServiceFactory2;

import app.params2.BaseRequest;
import app.params2.BaseResponse;
import app.params2.DetectedStoreRequest;
import app.params2.EmptyRequest;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;
import app.params2.ResponseWithError;
import app.params2.TypedErrorResponse;

import app.payload.CasEventHandler;
import app.payload.ICADownloadInfo;
import app.payload.IcaDownloadMessages;

import resources.ResourceIds;

import android.content.Context;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.ResourceListView;
import com.pelvaro.client.Receiver.contracts.ResourceListView2;
import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.mdm.MDMHelper;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.ResourceStorage;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.SFGetActiveSessionsService;
import com.pelvaro.client.Receiver.calraNia.CalraNiaHelper;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLogger;
import com.pelvaro.client.Receiver.util.DeviceInfo;
import com.pelvaro.client.Receiver.util.TestEnvironment;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationService;
import com.pelvaro.client.module.vd.euem.EuemUtils;

import flags.FeatureFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

/**
 * Implements the browser callbacks from ResourceListView2, and Observer so that a resource which
 * changes can be marked as a favourite through update.
 */
public class BrowserPresenter2 implements ResourceListView2, Observer {
    /**
     * Raw map keyed by StoreBrowserContract.UseCases values, so every lookup is cast to UseCase; a
     * key with no entry yields null.
     */
    private final Map useCases;
    private final UseCaseHandler executor;
    private final IStoreRepository storeRepository;
    private final ResourceListView view;
    private final String storeId;
    private final ConfigurationService configurationService;
    /**
     * Set to true just before an image download starts in setFilterType, and set back to false
     * when it ends, when refreshList cancels it or when hideProgress cancels all use cases;
     * areImagesLoaded reads it.
     */
    private boolean imagesLoading = false;

    /**
     * The repository is taken from ServiceFactory2 rather than passed in, so every method reads
     * store state through that shared factory result.
     */
    public BrowserPresenter2(UseCaseHandler executor, ResourceListView view, Map<StoreBrowserContract.UseCases, UseCase> useCases, String storeId, ConfigurationService configurationService) {
        this.executor = executor;
        this.view = view;
        this.useCases = useCases;
        this.storeRepository = ServiceFactory2.createStoreRepository();
        this.storeId = storeId;
        this.configurationService = configurationService;
    }

    /**
     * Used by updateResource as the first step, before the favourite request is sent.
     */
    private void resetView() {
        this.view.showNoResources();
    }

    private void stopLoading() {
        this.view.hideEmptyView();
    }

    /**
     * The loading state is shown through the view's error-visibility flag; hideLoading passes
     * false to the same call.
     */
    private void showLoading() {
        this.view.setErrorVisible(true);
    }

    private void hideLoading() {
        this.view.setErrorVisible(false);
    }

    /**
     * Chooses by the store type enum rather than instanceof; only CITRIX_STOREFRONT stores have an
     * active-session list, and null tells clearFilter there is nothing to do.
     */
    private UseCase getActiveSessionUseCase(Store currentStore) {
        if (currentStore.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            return (UseCase) this.useCases.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_ACTIVE_SESSION_LIST);
        }
        return null;
    }

    /**
     * Shared by every request builder here, so each use case gets the user input and store in one
     * form.
     */
    private BaseRequest buildRequest(UseCase useCase, String currentUserInput, Store currentStore) {
        return ServiceFactory2.createStoreUseCase(useCase, currentUserInput, currentStore);
    }

    /**
     * Returns null for a store that is neither StoreFront nor PNA, and launchIcaResource stops in
     * that case.
     */
    private UseCase getIcaDownloadUseCase(Store currentStore) {
        if (currentStore instanceof StoreFrontStore) {
            return (UseCase) this.useCases.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_ICA);
        }
        if (currentStore instanceof PnaStore) {
            return (UseCase) this.useCases.get(StoreBrowserContract.UseCases.PNA_DOWNLOAD_ICA);
        }
        return null;
    }

    private UseCase getImageDownloadUseCase(Store currentStore) {
        if (currentStore instanceof StoreFrontStore) {
            return (UseCase) this.useCases.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_IMAGE);
        }
        if (currentStore instanceof PnaStore) {
            return (UseCase) this.useCases.get(StoreBrowserContract.UseCases.PNA_DOWNLOAD_IMAGE);
        }
        return null;
    }

    /**
     * Wraps the base request so that per-resource use cases (ICA, SaaS URL, favourite) also carry
     * the resource itself.
     */
    private ResourceStoreRequest buildResourceRequest(UseCase useCase, String currentUserInput, Store currentStore, Resource resource) {
        ResourceStoreRequest request = ServiceFactory2.createResourceRequest(buildRequest(useCase, currentUserInput, currentStore));
        request.setResource(resource);
        return request;
    }

    private UseCase getSaasAppUrlUseCase(Store currentStore) {
        if (currentStore instanceof StoreFrontStore) {
            return (UseCase) this.useCases.get(StoreBrowserContract.UseCases.SF_GET_SAAS_APP_URL);
        }
        return null;
    }

    private UseCase getFavouriteUseCase(Store currentStore) {
        if (currentStore instanceof StoreFrontStore) {
            return (UseCase) this.useCases.get(StoreBrowserContract.UseCases.SF_UPDATE_SUBSCRIPTION);
        }
        if (currentStore instanceof PnaStore) {
            return (UseCase) this.useCases.get(StoreBrowserContract.UseCases.PNA_UPDATE_SUBSCRIPTION);
        }
        return null;
    }

    /**
     * Returns true for a null or empty list, so no download is triggered; otherwise true if a
     * download is already running or every resource has an image. Example: three resources, one
     * with a null image and imagesLoading false, give false, so setFilterType starts the image use
     * case.
     */
    private boolean areImagesLoaded(List<Resource> resources) {
        if (resources != null && !resources.isEmpty()) {
            // Under Espresso the images are treated as loaded, so tests never start the image
            // download.
            if (TestEnvironment.isEspressoAvailable())
                return true;

            boolean imgAvailable = true;
            for (Resource resource : resources) {
                if (resource.getImage() == null)
                    imgAvailable = false;
            }
            AppLogger.warn("BrowserPresenter", "images loading or loaded:" + (this.imagesLoading || imgAvailable) + " : " + this.imagesLoading + ":" + imgAvailable);
            return this.imagesLoading || imgAvailable;
        }
        return true;
    }

    /**
     * Guards the cast in getStorefrontStoreData inside the showFilterDialog chain.
     */
    private static boolean isStorefrontStore(Store store) {
        return (store instanceof StoreFrontStore);
    }

    private static SfResource getStorefrontStoreData(Store store) {
        return ((StoreFrontStore) store).getAutoLaunchResource();
    }

    /**
     * Launches the resource first, then saves its auto-start setting.
     */
    private void launchStorefrontResource(SfResource resource) {
        selectResource(resource);
        resource.saveAutoStartSetting();
    }

    /**
     * Starts the ICA file download for an application or desktop; the view is told through
     * onResourceDownloaded and hides the loading state in both callbacks.
     */
    private void launchIcaResource(Resource resource) {
        EuemUtils.INSTANCE.clearPreviousmetricSetLaunchTypeMetric(EuemUtils.LaunchType.Native_Application);
        EuemUtils.INSTANCE.setRLCTMetric(String.valueOf(System.currentTimeMillis()));
        /**
         * To correlate the start and end receipts
         */
        String transactionId = DeviceInfo.generateTransactionId();
        AppLogger.verbose("BrowserPresenter",
                "Generate transactionId for launch ICA resource: "+transactionId);
        showLoading();
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput == null) {
            this.view.showErrorType(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        Store currentStore = userStoreInput.getStore();
        String currentUserInput = userStoreInput.getUserInput();
        // Taken before the request is sent and handed to onResourceDownloaded, so the view can
        // measure how long the download took.
        long startTime = new Date().getTime();
        UseCase useCase = getIcaDownloadUseCase(currentStore);
        if (useCase == null) {
            AppLogger.verbose("BrowserPresenter", "ICA Download Usecase is null");
            return;
        }
        ResourceStoreRequest request = buildResourceRequest(useCase, currentUserInput, currentStore, resource);
        // The request's domain field carries the transaction id for this launch.
        request.setDomain(transactionId);
        // Called before every execute in this class; cancelExecution is called in refreshList and
        // hideProgress.
        useCase.clearCancel();

        // ICA download events are only logged for StoreFront stores with the feature enabled
        final boolean logEvents = FeatureFlags.getInstance().isFeatureEnabled(ResourceIds.resIdLg6, storeId) && currentStore instanceof StoreFrontStore;
        if (logEvents) {
            ICADownloadInfo downloadRequestInfo = new ICADownloadInfo(transactionId, IcaDownloadMessages.Companion.getStartMessage(), resource.getTitle(), "start");
            CasEventHandler.logIcaDownload(storeId, downloadRequestInfo);
        }

        this.executor.execute(useCase, request, new CallbackAdapter(new ResponseCallback<MessageResponse, BaseResponse>() {

            @Override
            public void handleResponse(MessageResponse response) {
                AppLogger.warn("BrowserPresenter", "ICA is downloaded:" + resource.toString());
                EuemUtils.INSTANCE.setIFDTMetric(String.valueOf(System.currentTimeMillis()));
                AppLogger.traceInfo2("BrowserPresenter",
                        "ResourceLaunch",
                        "ICA file download successful");
                if (logEvents) {
                    ICADownloadInfo downloadSuccessInfo = new ICADownloadInfo(transactionId, IcaDownloadMessages.Companion.getSuccessMessage(), resource.getTitle(), "end");
                    CasEventHandler.logIcaDownload(storeId, downloadSuccessInfo);
                }

                // Runs after the download succeeds, with the resource's access link, before the
                // view is notified.
                AndroidUtil.applyJailbreakFromIcaFile(storeId, resource.getAccessLink());
                Resource.ResourceType resourceType = Resource.ResourceType.APPLICATION;
                // Only APPLICATION and DESKTOP resources reach onResourceDownloaded; any other
                // type just clears the loading state.
                if (resource.isOfType(resourceType)) {
                    BrowserPresenter2.this.view.onResourceDownloaded(resource, resourceType, startTime);
                } else if (resource.isOfType(Resource.ResourceType.DESKTOP)) {
                    BrowserPresenter2.this.view.onResourceDownloaded(resource, Resource.ResourceType.DESKTOP, startTime);
                }
                BrowserPresenter2.this.hideLoading();
            }

            @Override
            public void reportError(BaseResponse response) {
                AppLogger.traceFatal2("BrowserPresenter",
                        "ResourceLaunch",
                        "ICA file download failed with error: " + response.getErrorType());

                ErrorType errorResponse = response.getErrorType();
                // A response with no error type is reported as
                // ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR, so later getErrorCode calls have
                // a value.
                if (errorResponse == null) {
                    AppLogger.info("BrowserPresenter", "ErrorType is null, fallback to unknown error");
                    errorResponse = ErrorType.ERROR_SF_ICA_SERVICE_ICA_RETURN_WITHOUT_ERROR;
                }

                // With event logging on, the user sees the transaction id and numeric error code;
                // otherwise the view maps the ErrorType itself.
                if (logEvents) {
                    ICADownloadInfo downloadErrorInfo = new ICADownloadInfo(transactionId, IcaDownloadMessages.Companion.getErrorMessage(errorResponse.getErrorCode()), resource.getTitle(), "error");
                    CasEventHandler.logIcaDownload(storeId, downloadErrorInfo);

                    // we have error code for ICA, so let's show ICA error instead.
                    BrowserPresenter2.this.view.showErrorCode(transactionId, errorResponse.getErrorCode());
                } else {
                    BrowserPresenter2.this.view.showErrorType(errorResponse);
                }
                BrowserPresenter2.this.hideLoading();
            }
        }));
    }

    /**
     * Requests a one-time URL for a SaaS or web resource; only StoreFront stores have this use
     * case, so other stores return without a callback.
     */
    private void launchSaasApp(Resource resource) {
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput == null) {
            this.view.showErrorType(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        Store currentStore = userStoreInput.getStore();
        String currentUserInput = userStoreInput.getUserInput();
        UseCase useCase = getSaasAppUrlUseCase(currentStore);
        if (useCase == null)
            return;

        ResourceStoreRequest request = buildResourceRequest(useCase, currentUserInput, currentStore, resource);
        useCase.clearCancel();
        this.executor.execute(useCase, request, new CallbackAdapter(new ResponseCallback<MessageResponse, BaseResponse>() {

            @Override
            public void handleResponse(MessageResponse response) {
                AppLogger.warn("BrowserPresenter", "Saas App Url is:" + response.getMessage());
                // The URL from the message response is passed straight to the view.
                BrowserPresenter2.this.view.showMessage(response.getMessage());
            }

            @Override
            public void reportError(BaseResponse response) {
                // Clears any shown message with null before the error is reported.
                BrowserPresenter2.this.view.showMessage(null);
                BrowserPresenter2.this.view.showErrorType(response.getErrorType());
            }
        }));
    }

    /**
     * Returns null only when the store input is missing, after the error is shown; an empty store
     * gives an empty list. PNA favourites come from local ResourceStorage by session id, and every
     * other case goes to the repository's filtered query.
     */
    private List<Resource> filterResources(boolean useStore, IResourceFilter.FilterType filterBy, String filterString) {
        ResourceStorage resourceStorage = ServiceFactory2.createStorageProvider();
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput == null) {
            this.view.showErrorType(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return null;
        }
        Store currentStore = userStoreInput.getStore();
        // The view is told the store label and filter type before the list is computed.
        this.view.applyFilter(currentStore.getLabel(), filterBy);
        List<Resource> results = null;

        List<Resource> resources = this.storeRepository.getResources(currentStore);
        if (resources == null || resources.isEmpty()) {
            results = new ArrayList<>();
        } else if ((currentStore instanceof PnaStore) && (filterBy == IResourceFilter.FilterType.FAVORITE)) {
            results = resourceStorage.getResources(currentStore, currentStore.getSessionId());
        } else {
            results = this.storeRepository.getFilteredResources(currentStore, filterString, filterBy);
        }
        return results;

    }

    /**
     * Marks the store as reached via a gateway when it has at least one application. Example: 3
     * applications give setViaGateway(true), 0 give false, and a null list leaves the flag
     * unchanged; the list is then refreshed.
     */
    @Override
    public void showResourceList() {
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput != null && userStoreInput.getStore().getApplications() != null) {
            int appCount = userStoreInput.getStore().getApplications().size();
            userStoreInput.getStore().setViaGateway(appCount > 0);
        }
        refreshList();
    }

    /**
     * Logs off all sessions: the logoff broadcast state is set before the LOGOFF_ALL use case runs
     * and is cleared in both callbacks.
     */
    @Override
    public void setContext(Context context) {
        IStoreRepository repository = ServiceFactory2.createStoreRepository();
        showLoading();
        // Cancels every running use case before the logoff request is sent.
        hideProgress();
        repository.setLogoutState(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
        UseCase useCase = (UseCase) this.useCases.get(StoreBrowserContract.UseCases.LOGOFF_ALL);
        EmptyRequest request = ServiceFactory2.createEmptyModel();
        useCase.clearCancel();
        this.executor.execute(useCase, request, new CallbackAdapter(new ResponseCallback<ResponseWithError, ResponseWithError>() {

            @Override
            public void handleResponse(ResponseWithError response) {
                // The MDM cache is cleared only after a logoff that succeeded.
                MDMHelper.clearCache();
                AppLogger.warn("BrowserPresenter", "LogOff All Successful");
                BrowserPresenter2.this.hideLoading();
                BrowserPresenter2.this.view.showProgress();
                repository.clearLogoutState(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
            }

            @Override
            public void reportError(ResponseWithError response) {
                AppLogger.info("BrowserPresenter", "LogOff All UnSuccessful :" + response.toString());
                BrowserPresenter2.this.hideLoading();
                repository.clearLogoutState(IStoreRepository.LogoutState.sendLogoffBroadcastToOtherListeners);
            }
        }));
    }

    /**
     * Adds the resource to favourites or removes it, by isAdd, using the StoreFront or PNA
     * subscription use case.
     */
    @Override
    public void updateResource(final Resource resource, final boolean isAdd, final boolean notifyUser) {
        resetView();
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput == null) {
            this.view.showErrorType(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            stopLoading();
            return;
        }
        Store currentStore = userStoreInput.getStore();
        String currentUserInput = userStoreInput.getUserInput();
        UseCase useCase = getFavouriteUseCase(currentStore);
        if (useCase == null) {
            return;
        }
        ResourceStoreRequest request = buildResourceRequest(useCase, currentUserInput, currentStore, resource);
        // isAdd true asks the store to remember the resource as a favourite and false to forget
        // it.
        request.setRemembered(isAdd);
        useCase.clearCancel();
        this.executor.execute(useCase, request, new CallbackAdapter(new ResponseCallback<MessageResponse, BaseResponse>() {

            @Override
            public void handleResponse(MessageResponse response) {
                AppLogger.warn("BrowserPresenter", "Resource is added/removed as favourite:" + resource.toString());
                // The list is refreshed before the resource state changes, and notifyUser is
                // passed on to the view.
                BrowserPresenter2.this.view.refreshList();
                BrowserPresenter2.this.view.updateResourceState(resource, isAdd, notifyUser);
                BrowserPresenter2.this.stopLoading();
            }

            @Override
            public void reportError(BaseResponse response) {
                ErrorType errorResponse = response.getErrorType();
                // A failure without an error type shows nothing but still ends the loading state.
                if (errorResponse != null) {
                    BrowserPresenter2.this.view.showErrorType(errorResponse);
                }
                BrowserPresenter2.this.stopLoading();
            }
        }));
    }

    /**
     * True only when the store has a non-null, non-empty session id.
     */
    @Override
    public boolean isFilterActive() {
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput == null) {
            return false;
        }
        Store currentStore = userStoreInput.getStore();
        return (currentStore != null && currentStore.getSessionId() != null && !currentStore.getSessionId().isEmpty());
    }

    @Override
    public void attachContext(Context context) {
        AppLogger.warn("BrowserPresenter", "schedulePeriodicConfiguration: Started.");
        // Hands the context to the configuration service, which schedules periodic configuration.
        configurationService.schedulePeriodicConfig(context);
    }

    /**
     * Cancels any image download and resets imagesLoading, so the next setFilterType can start a
     * fresh one for the refreshed resources.
     */
    @Override
    public void refreshList() {
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput == null) {
            this.view.showErrorType(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        Store currentStore = userStoreInput.getStore();
        showLoading();
        UseCase imageUseCase = getImageDownloadUseCase(currentStore);
        if (imageUseCase != null)
            imageUseCase.cancelExecution();
        this.imagesLoading = false;
        // The refresh request is built from the store's address and the store.
        DetectedStoreRequest request = ServiceFactory2.createStoreModel(currentStore.getAddress(), currentStore);
        UseCase useCase = (UseCase) this.useCases.get(StoreBrowserContract.UseCases.REFRESH);
        this.executor.execute(useCase, request, new CallbackAdapter(new ResponseCallback<TypedErrorResponse, TypedErrorResponse>() {

            @Override
            public void handleResponse(TypedErrorResponse response) {
                AppLogger.warn("BrowserPresenter", "RefreshStore Successful");
                BrowserPresenter2.this.hideLoading();
                BrowserPresenter2.this.view.refreshList();
                // The active-session list is fetched only when the WorkspaceHubSetting value is 0.
                if (ComponentFactory.createPreferencesStore().getSetting(PreferencesContract.SettingType.WorkspaceHubSetting) == 0) {
                    BrowserPresenter2.this.clearFilter();
                }
            }

            @Override
            public void reportError(TypedErrorResponse response) {
                AppLogger.info("BrowserPresenter", "RefreshStore All UnSuccessful :" + response.toString());
                BrowserPresenter2.this.hideLoading();
            }
        }));
    }

    /**
     * Returns whether the current store is refreshable, and false when there is no store input or
     * no store.
     */
    @Override
    public boolean isEmpty2() {
        boolean isRefreshable = false;
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput == null)
            return isRefreshable;
        Store currentStore = userStoreInput.getStore();
        if (currentStore == null)
            return isRefreshable;
        return currentStore.isRefreshable();
    }

    /**
     * Downloads the active-session list for a StoreFront store and passes it to
     * onResourceSelected; other store types return without calling the view.
     */
    @Override
    public void clearFilter() {
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput == null) {
            return;
        }
        Store currentStore = userStoreInput.getStore();
        String currentUserInput = userStoreInput.getUserInput();
        UseCase useCase = getActiveSessionUseCase(currentStore);
        if (useCase == null) {
            return;
        }
        BaseRequest request = buildRequest(useCase, currentUserInput, currentStore);
        useCase.clearCancel();
        this.executor.execute(useCase, request, new CallbackAdapter(new ResponseCallback<BaseResponse, BaseResponse>() {

            @Override
            public void handleResponse(BaseResponse response) {
                AppLogger.warn("BrowserPresenter", "ActiveSession list downloaded");
                // The list is read from a static on SFGetActiveSessionsService after the download,
                // not from the response; on failure the view gets null.
                BrowserPresenter2.this.view.onResourceSelected(SFGetActiveSessionsService.getActiveSessions());
            }

            @Override
            public void reportError(BaseResponse response) {
                AppLogger.warn("BrowserPresenter", "ActiveSession list not downloaded");
                BrowserPresenter2.this.view.onResourceSelected(null);
            }
        }));
    }

    @Override
    public String getUserName() {
        // Returns the store's session id, or an empty string when there is no store input or no
        // store.
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput == null)
            return "";
        Store currentStore = userStoreInput.getStore();
        if (currentStore != null)
            return currentStore.getSessionId();
        return "";
    }

    /**
     * Cancels every use case in the map, skipping null entries, and clears imagesLoading because
     * any image download has been cancelled too.
     */
    @Override
    public void hideProgress() {
        for (UseCase useCase : (Collection<UseCase>) this.useCases.values()) {
            if (useCase != null)
                useCase.cancelExecution();
        }
        this.imagesLoading = false;
    }

    @Override
    public void applyFilter(boolean allBoolean, IResourceFilter.FilterType filterType) {
        List<Resource> resources = filterResources(allBoolean, filterType, null);
        // Null means the store was missing and the error is already shown, so the view list is
        // left as it is.
        if (resources == null)
            return;

        this.view.showResources(resources);
    }

    @Override
    public void showMessage(String filterString) {
        // An empty search string sends null to the view rather than a filtered list.
        if (filterString.isEmpty()) {
            this.view.showResources(null);
            return;
        }
        List<Resource> resources = filterResources(false, IResourceFilter.FilterType.SEARCH, filterString);
        this.view.showResources(resources);
    }

    /**
     * Launches the store's auto-launch resource for StoreFront stores only. The Optional chain
     * stops quietly when there is no store input, when the store is not StoreFront, or when
     * getAutoLaunchResource returns null, because Optional.map turns a null into an empty result.
     */
    @Override
    public void showFilterDialog() {
        Optional.ofNullable(storeRepository.getUserStoreInput(storeId))
                .map(IStoreRepository.UserStoreInput::getStore)
                .filter(store -> isStorefrontStore(store))
                .map(store -> getStorefrontStoreData(store))
                .ifPresent(sfResource -> this.launchStorefrontResource(sfResource));
    }

    /**
     * Observer callback: loads the current favourites, from local storage for PNA and from the
     * repository's favourite filter for StoreFront, and marks each that equals the observed object
     * as a favourite in the view.
     */
    @Override
    public void update(Observable observable, Object o) {
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput == null) {
            this.view.showErrorType(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        Store currentStore = userStoreInput.getStore();
        ResourceStorage resourceStorage = ServiceFactory2.createStorageProvider();
        List<Resource> resources = null;
        if (currentStore.getStoreType() == Store.StoreType.CITRIX_PNA) {
            resources = resourceStorage.getResources(currentStore, currentStore.getSessionId());
        } else if (currentStore.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            resources = this.storeRepository.getFilteredResources(currentStore, null, IResourceFilter.FilterType.FAVORITE);
        }

        for (Resource resource : resources) {
            if (observable.equals(resource)) {
                view.setResourceFavorite(resource, true);
            }
        }
    }

    /**
     * Documents with a one-time ticket URL take the SaaS path and return before analytics; other
     * documents are opened by the view, and every non-document type starts an ICA download.
     */
    @Override
    public void selectResource(Resource resource) {
        // StoreFront resource details are updated before the launch path is chosen.
        if (resource instanceof SfResource) CalraNiaHelper.updateResourceDetails(resource);

        if (resource.isOfType(Resource.ResourceType.DOCUMENT)) {
            if ((resource instanceof SfResource) && ((SfResource) resource).getAccessOneTimeTicketUrl() != null) {
                launchSaasApp(resource);
                return;
            }
            this.view.openResource(resource);
        } else {
            launchIcaResource(resource);
        }
        Resource.ResourceType resourceType = resource.getResourceType();
        // Documents are tracked under the label WEB_AND_SAAS_APPS; any other type passes its
        // ResourceType value.
        AnalyticsTracker.getInstance().trackEvent("Resource_Launch", resource.getTitle(),
                resourceType == Resource.ResourceType.DOCUMENT ? "WEB_AND_SAAS_APPS" : resourceType);

        AppLogger.traceInfo2("BrowserPresenter",
                "ResourceLaunch",
                "Attempting to launch resource: " + resource.getTitle() + " of type: " + resourceType);
    }

    /**
     * Starts the image download for the store's resources when areImagesLoaded returns false; a
     * null resource list or no image use case leaves everything unchanged.
     */
    @Override
    public void setFilterType(IResourceFilter.FilterType filterType) {
        IStoreRepository.UserStoreInput userStoreInput = this.storeRepository.getUserStoreInput(this.storeId);
        if (userStoreInput == null) {
            this.view.showErrorType(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        Store currentStore = userStoreInput.getStore();
        List<Resource> resources = this.storeRepository.getResources(currentStore);
        if (resources == null)
            return;
        String currentUserInput = userStoreInput.getUserInput();
        if (!areImagesLoaded(resources)) {
            UseCase useCase = getImageDownloadUseCase(currentStore);
            if (useCase == null) {
                AppLogger.info("BrowserPresenter", "No usecase to download images");
                return;
            }
            BaseRequest request = buildRequest(useCase, currentUserInput, currentStore);
            // Set before execute so that a call arriving while the download runs sees images as
            // loading and does not start a second one; both callbacks reset it.
            this.imagesLoading = true;
            useCase.clearCancel();
            this.executor.execute(useCase, request, new CallbackAdapter(new ResponseCallback<MessageResponse, BaseResponse>() {

                @Override
                public void handleResponse(MessageResponse response) {
                    AppLogger.warn("BrowserPresenter", "All Images Loaded");
                    BrowserPresenter2.this.imagesLoading = false;
                }

                @Override
                public void reportError(BaseResponse response) {
                    ErrorType errorResponse = response.getErrorType();
                    // Like the favourite callback, a failure without an error type is not shown,
                    // but the flag is still cleared.
                    if (errorResponse != null) {
                        BrowserPresenter2.this.view.showErrorType(errorResponse);
                    }
                    BrowserPresenter2.this.imagesLoading = false;
                }
            }));
        }
    }

}
