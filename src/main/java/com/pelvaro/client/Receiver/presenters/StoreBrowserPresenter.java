/*
 * Connects the store browser view to a map of use cases. Each action reads the current store
 * record by mStoreID from the store repository and picks the use case for that store's kind. It
 * builds a request through StoreInjectionFactory, runs it through mHandler, and the callbacks
 * update the view. Long operations are bracketed by the busy indicator or the dim overlay. The
 * mLoadingImages flag is shared by image downloads, refresh and cancellation, and it keeps a
 * second image download from starting. A successful refresh chains into the active session
 * download. The presenter also registers itself as observer of pinned resources and reacts in
 * update().
 */
package com.pelvaro.client.Receiver.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.StoreBrowserContract;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.LogOffParams;
import com.pelvaro.client.Receiver.params.RefreshParams;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.repository.filters.IResourceFilter;
import com.pelvaro.client.Receiver.repository.storage.IPNAFavoritesRepository;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.SFGetActiveSessionsService;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;
import com.pelvaro.client.Receiver.util.TestEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Listens to user actions from the UI, retrieves the data and updates the
 * UI as required.
 */
public class StoreBrowserPresenter implements StoreBrowserContract.Presenter, Observer {

    /**
     * Log tag used by every log call in this presenter.
     */
    private static final String TAG = "BrowserPresenter";

    /**
     * Receives every result and error, including from use case callbacks, so it must stay usable
     * for as long as a started use case can still report back.
     */
    @NonNull
    private final StoreBrowserContract.View mView;

    /**
     * Runs each use case with its request and wraps the result in a UseCaseCallBack. Whether that
     * happens on another thread is decided by the handler, not here.
     */
    @NonNull
    private final UseCaseHandler mHandler;

    /**
     * Use cases keyed by the contract enum. The getXxxUseCase helpers pick an entry by store kind,
     * and a lookup for a key with no entry yields null. dismissAllRunningUseCases walks every
     * value in the map.
     */
    @NonNull
    private final Map<StoreBrowserContract.UseCases, UseCase> mUseCaseMap;

    /**
     * Obtained once from the injection factory rather than passed in, so every action reads the
     * same repository instance.
     */
    @NonNull
    private final IStoreRepository mStoreRepository;

    /**
     * Every action looks the store up again by this ID instead of caching the Store, so changes to
     * the stored record are seen on the next call.
     */
    @NonNull
    private final String mStoreID;

    /**
     * Set just before an image download starts, and cleared when it succeeds, fails, on refresh,
     * or when all use cases are dismissed. imagesLoadedOrLoading reads it so that a second
     * download is not started while one is in flight.
     */
    private boolean mLoadingImages = false;

    //Public interface

    public StoreBrowserPresenter(@NonNull UseCaseHandler handler, @NonNull StoreBrowserContract.View view,
                                 @NonNull Map<StoreBrowserContract.UseCases, UseCase> useCaseMap, @NonNull String currentStoreID) {
        mHandler = handler;
        mView = view;
        mUseCaseMap = useCaseMap;
        // The repository comes from the factory, not from the caller, unlike the handler and use
        // cases.
        mStoreRepository = StoreInjectionFactory.getStoreRepository();
        mStoreID = currentStoreID;

    }

    @Override
    public boolean isMandatoryStore() {
        // Defaults to false when either the store record or its preferred store is missing.
        boolean isMandatoryStore = false;
        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
        if (storeWrapper != null) {
            Store currentStore = storeWrapper.getPreferredStore();
            if (currentStore != null) {
                isMandatoryStore = currentStore.isMandatoryStore();
            }
        }
        return isMandatoryStore;
    }

    @Override
    public boolean isUserNameValid() {
        // True only for a non-null, non-empty user name. For example, "" gives false and "bob"
        // gives true.
        boolean isUserNameValid = false;
        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
        if (storeWrapper != null) {
            Store currentStore = storeWrapper.getPreferredStore();
            if (currentStore != null) {
                if (currentStore.getUserName() != null && !currentStore.getUserName().isEmpty()) {
                    isUserNameValid = true;
                }
            }
        }
        return isUserNameValid;
    }

    @Override
    public String getUserName() {
        // Returns "" only when the store record or preferred store is missing. Otherwise the
        // store's user name is returned as is, so it can be null.
        String userName = "";
        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
        if (storeWrapper != null) {
            Store currentStore = storeWrapper.getPreferredStore();
            if (currentStore != null) {
                userName = currentStore.getUserName();
            }
        }
        return userName;
    }

    @Override
    public void search(@NonNull String query) {
        List<Resource> resources;
        // An empty query clears the list by handing null to the view instead of running the
        // filter. A non-empty query passes the private loadResources result straight through,
        // which is null when the store record is missing.
        if (query.isEmpty()) {
            mView.updateResourceList(null);
        } else {
            resources = loadResources(false, IResourceFilter.FilterType.SEARCH, query);
            mView.updateResourceList(resources);

        }
    }

    @Override
    public void logOff() {
        // Order matters here. The UI is blocked, every use case is cancelled (which also clears
        // mLoadingImages), repository state is synced, and only then is LOGOFF_ALL run.
        IStoreRepository storeRepository = StoreInjectionFactory.getStoreRepository();
        disableUI();
        dismissAllRunningUseCases();
        storeRepository.syncStateOnlogOffAll();
        UseCase useCase = mUseCaseMap.get(StoreBrowserContract.UseCases.LOGOFF_ALL);
        LogOffParams.Request requestParams = StoreInjectionFactory.createLogOffRequest();
        // LOGOFF_ALL is itself in mUseCaseMap, so dismissAllRunningUseCases just cancelled it.
        // clearCancel resets that before executing.
        useCase.clearCancel();
        mHandler.execute(useCase, requestParams, new UseCaseCallBack<LogOffParams.Response>(new DefaultCallBack() {
            @Override
            public void handleResponse(@NonNull LogOffParams.Response response) {
                Log.i(TAG, "LogOff All Successful");
                enableUI();
                // The view is told of a successful log off only after the busy indicator is
                // removed. On error only the indicator is removed.
                mView.LogOffSuccessful();
            }

            @Override
            public void reportError(@NonNull LogOffParams.Response error) {
                Log.i(TAG, "LogOff All UnSuccessful :" + error.toString());
                enableUI();
            }
        }
        ));
    }

    @Override
    public void refresh() {
        // A missing store shows an error and returns before disableUI, so the busy indicator is
        // never raised on this path.
        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
        if (storeWrapper == null) {
            mView.showErrorDialog(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        Store currentStore = storeWrapper.getPreferredStore();
        disableUI();
        // Cleared so that after a refresh the next downloadResources checks the images afresh
        // instead of assuming a download is still in flight.
        mLoadingImages = false;
        // The refresh request is built from the preferred store and its address.
        RefreshParams.Request request = StoreInjectionFactory.createRefreshRequest(currentStore.getAddress(), currentStore);
        UseCase useCase = mUseCaseMap.get(StoreBrowserContract.UseCases.REFRESH);
        mHandler.execute(useCase, request, new UseCaseCallBack<RefreshParams.Response>(new DefaultCallBack() {
            @Override
            public void handleResponse(@NonNull RefreshParams.Response response) {
                Log.i(TAG, "RefreshStore Successful");
                enableUI();
                mView.RefreshView();
                // After the view is redrawn, the active session list is fetched, so each
                // successful refresh also triggers getActiveSessionList.
                getActiveSessionList();
            }

            @Override
            public void reportError(@NonNull RefreshParams.Response error) {
                Log.i(TAG, "RefreshStore All UnSuccessful :" + error.toString());
                enableUI();
            }
        }));


    }


    @Override
    public void loadStoreMenu() {

    }

    /**
     * Only non-null results reach the view. Null means the store record was missing, and the
     * private overload has already shown the error dialog.
     */
    @Override
    public void loadResources(boolean forceUpdate, @NonNull IResourceFilter.FilterType filterType) {
        List<Resource> resources = loadResources(forceUpdate, filterType, null);
        if (resources != null) {
            mView.updateResourceList(resources);
        }
    }

    @Override
    public void downloadResources(@NonNull IResourceFilter.FilterType filterType) {
        List<Resource> resources;
        // Proceeds only when the store has resources and their images are neither all present nor
        // already loading. The filterType argument does not affect this path.
        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
        if (storeWrapper == null) {
            mView.showErrorDialog(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        Store currentStore = storeWrapper.getPreferredStore();
        resources = mStoreRepository.getResources(currentStore);
        if (resources == null) {
            return;
        }
        String userInput = storeWrapper.getUserInput();
        if (!imagesLoadedOrLoading(resources)) {
            UseCase usecase = getImageDownloadUseCase(currentStore);
            // The store class has no image use case, that is, it is neither CitrixStoreFront nor
            // CitrixPNAServer, so nothing is downloaded.
            if (usecase == null) {
                Log.e(TAG, "No usecase to download images");
                return;
            }
            StoreParams.ApiParams.Request request = getApiRequest(usecase, userInput, currentStore);
            // Set before execute so that a repeated call while the download is running finds the
            // flag and does not start another.
            mLoadingImages = true;
            // Resets any cancel left by dismissAllRunningUseCases; the same pattern precedes each
            // execute of a mapped use case in this file, except in refresh.
            usecase.clearCancel();
            mHandler.execute(usecase, request, new UseCaseCallBack<StoreParams.ResourceParams.Response>(new DefaultCallBack() {
                @Override
                public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                    Log.i(TAG, "All Images Loaded");
                    mLoadingImages = false;
                }

                @Override
                public void reportError(@NonNull StoreParams.ApiParams.Response error) {
                    ErrorType errorMsg = error.getError();
                    if (errorMsg != null) {
                        mView.showErrorDialog(errorMsg);
                    }
                    mLoadingImages = false;
                }
            }));
        }
    }

    @Override
    public void launchResource(@NonNull Resource resource) {
        // Documents that are SfResource with a one-time ticket URL go through the SaaS URL use
        // case. Other documents open directly in the view. Every non-document resource needs its
        // ICA file downloaded first.
        if (resource.isOfType(Resource.ResourceType.DOCUMENT)) {
            if (resource instanceof SfResource) {
                SfResource sfResource = (SfResource) resource;
                if (sfResource.getAccessOneTimeTicketUrl() != null)
                    launchSaasApp(resource);
                else {
                    mView.onLaunchPublishedContent(resource);
                }
            } else {
                mView.onLaunchPublishedContent(resource);
            }
        } else {
            launchIcaResource(resource);
        }
    }

    @Override
    public void setObserverForPinnedApp(Resource resource) {
        // Registers this presenter so that update() runs when the resource notifies its observers.
        // A null resource is ignored.
        if (resource != null) {
            resource.addObserver(this);
        }
    }

    @Override
    public void setObserverForPinnedApps(IResourceFilter.FilterType filterType) {
        List<Resource> resources = null;
        // Only the FAVORITE filter registers observers. Any other filter type returns without
        // doing anything.
        if (filterType == IResourceFilter.FilterType.FAVORITE) {
            IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
            if (storeWrapper == null) {
                mView.showErrorDialog(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
                return;
            }
            Store currentStore = storeWrapper.getPreferredStore();
            IPNAFavoritesRepository mPNAFavoritesRepository = StoreInjectionFactory.getPNAFavoritesRepository();
            // StoreFront stores take pinned items from the repository's favourites filter with no
            // search string. PNA stores take them from the favourites repository by store and user
            // name. Any other store type leaves the list null, so nothing is observed.
            if (currentStore.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
                //get Pinned items
                resources = mStoreRepository.getFilteredResources(currentStore, null, IResourceFilter.FilterType.FAVORITE);
            } else if (currentStore.getStoreType() == Store.StoreType.CITRIX_PNA) {
                resources = mPNAFavoritesRepository.getFavourites(currentStore, currentStore.getUserName());
            }

            if (resources != null && !resources.isEmpty()) {
                // Every pinned resource gets this presenter as observer, so a change to any of
                // them reaches update().
                for (int i = 0; i < resources.size(); i++) {
                    Resource sfRsc = resources.get(i);
                    sfRsc.addObserver(this);
                }
            }
        }
    }


    //Private Utility Methods

    @Nullable
    private List<Resource> loadResources(boolean forceUpdate, @NonNull IResourceFilter.FilterType filterType, @Nullable String filterString) {
        // Returns null only when the store record is missing, after showing an error. A store with
        // no resources yields an empty list. Otherwise the filtered list is returned.
        List<Resource> resources = null;
        IPNAFavoritesRepository mPNAFavoritesRepository = StoreInjectionFactory.getPNAFavoritesRepository();
        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
        if (storeWrapper == null) {
            mView.showErrorDialog(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return resources;
        }
        Store currentStore = storeWrapper.getPreferredStore();
        // The label is updated with the store name and filter before any data is read, so it
        // changes even when the list turns out empty.
        mView.updateLabel(currentStore.getName(), filterType);
        resources = mStoreRepository.getResources(currentStore);
        // The raw list is checked first, so an empty store never reaches the filter or the
        // favourites repository.
        if (resources == null || resources.isEmpty()) {
            resources = new ArrayList<>();
        } else {
            // PNA favourites come from the separate favourites repository, and filterString is
            // ignored there. Everything else goes through the repository filter. For example, a
            // search for "mail" on a StoreFront store calls getFilteredResources(store, "mail",
            // SEARCH).
            if (currentStore instanceof CitrixPNAServer && filterType == IResourceFilter.FilterType.FAVORITE) {
                resources = mPNAFavoritesRepository.getFavourites(currentStore, currentStore.getUserName());
            } else {
                resources = mStoreRepository.getFilteredResources(currentStore, filterString, filterType);
            }
        }

        return resources;
    }

    // An empty list, or running under Espresso, counts as already loaded
    private boolean imagesLoadedOrLoading(@NonNull List<Resource> resources) {
        // Take three resources, one with a null image, while no download runs. haveAllImages ends
        // false, mLoadingImages is false, so the method returns false and downloadResources starts
        // a download. Had mLoadingImages been true, it would return true.
        boolean ret = true;

        if (resources != null && !resources.isEmpty() && (!TestEnvironment.isEspressoAvailable())) {
            boolean haveAllImages = true;
            for (Resource res : resources) {
                if (res.getImage() == null) {
                    haveAllImages = false;
                }
            }
            Log.i(TAG, "images loading or loaded:" + (mLoadingImages || haveAllImages) + " : " + mLoadingImages + ":" + haveAllImages);
            ret = (mLoadingImages || haveAllImages);
        }
        return ret;
    }

    @Nullable
    private UseCase getImageDownloadUseCase(@NonNull Store store) {
        // Chosen by the runtime class of the store. Any other class gives null, which
        // downloadResources logs before returning.
        UseCase usecase = null;
        if (store instanceof CitrixStoreFront) {
            usecase = mUseCaseMap.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_IMAGE);
        } else if (store instanceof CitrixPNAServer) {
            usecase = mUseCaseMap.get(StoreBrowserContract.UseCases.PNA_DOWNLOAD_IMAGE);
        }

        return usecase;
    }

    @Nullable
    private UseCase getICADownloadUseCase(@NonNull Store store) {
        // Same selection by store class as for images. Any other class gives null.
        UseCase usecase = null;
        if (store instanceof CitrixStoreFront) {
            usecase = mUseCaseMap.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_ICA);
        } else if (store instanceof CitrixPNAServer) {
            usecase = mUseCaseMap.get(StoreBrowserContract.UseCases.PNA_DOWNLOAD_ICA);
        }

        return usecase;
    }

    @Nullable
    private UseCase getUpdateSubscriptionUseCase(@NonNull Store store) {
        // Same selection by store class. Any other class gives null.
        UseCase useCase = null;
        if (store instanceof CitrixStoreFront) {
            useCase = mUseCaseMap.get(StoreBrowserContract.UseCases.SF_UPDATE_SUBSCRIPTION);
        } else if (store instanceof CitrixPNAServer) {
            useCase = mUseCaseMap.get(StoreBrowserContract.UseCases.PNA_UPDATE_SUBSCRIPTION);
        }
        return useCase;
    }

    @Nullable
    private UseCase getActiveSessionListDownloaderUseCase(@NonNull Store store) {
        UseCase useCase = null;
        // Chosen by getStoreType rather than instanceof. Only StoreFront stores have an active
        // session use case, and others get null, which makes getActiveSessionList return quietly.
        if (store.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            useCase = mUseCaseMap.get(StoreBrowserContract.UseCases.SF_DOWNLOAD_ACTIVE_SESSION_LIST);
        }
        return useCase;
    }

    @Nullable
    private UseCase getSFSaasAppUrlUseCase(@NonNull Store store) {
        // Only CitrixStoreFront stores have a SaaS URL use case. For others launchSaasApp does
        // nothing.
        UseCase useCase = null;
        if (store instanceof CitrixStoreFront) {
            useCase = mUseCaseMap.get(StoreBrowserContract.UseCases.SF_GET_SAAS_APP_URL);
        }
        return useCase;
    }

    @Override
    public void getActiveSessionList() {
        // Returns quietly without an error dialog when the store is missing or has no active
        // session use case.
        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
        if (storeWrapper == null) {
            return;
        }
        Store currentStore = storeWrapper.getPreferredStore();
        String userInput = storeWrapper.getUserInput();
        UseCase usecase = getActiveSessionListDownloaderUseCase(currentStore);
        if (usecase == null) {
            return;
        }
        StoreParams.ApiParams.Request request = getApiRequest(usecase, userInput, currentStore);
        usecase.clearCancel();
        mHandler.execute(usecase, request, new UseCaseCallBack<StoreParams.ApiParams.Response>(new DefaultCallBack() {
            @Override
            public void handleResponse(@NonNull StoreParams.ApiParams.Response response) {
                Log.i(TAG, "ActiveSession list downloaded");
                // The session list is read from the static getter on SFGetActiveSessionsService,
                // not from the response object. On error the view is given null instead.
                mView.launchActiveSession(SFGetActiveSessionsService.getActiveSessions());
            }

            @Override
            public void reportError(@NonNull StoreParams.ApiParams.Response error) {
                Log.i(TAG, "ActiveSession list not downloaded");
                mView.launchActiveSession(null);
            }
        }));
    }

    @Override
    public void dismissAllRunningUseCases() {
        // Cancels every mapped use case, not only the running ones. That is why each execute path
        // first calls clearCancel on its use case.
        for (UseCase usecase : mUseCaseMap.values()) {
            if (usecase != null) {
                usecase.cancelExecution();
            }
        }
        // Cleared so that the next downloadResources does not treat a cancelled image download as
        // still in progress.
        mLoadingImages = false;
    }

    private void disableUI() {
        // Busy indicator shown for refresh, log off and ICA launch.
        mView.showAppBusy(true);
    }

    private void enableUI() {
        mView.showAppBusy(false);
    }

    private void applyDim() {
        // Dim overlay, used only around subscription updates.
        mView.applyDim();
    }

    private void clearDim() {
        mView.clearDim();
    }

    @Override
    public void updateSubscription(@NonNull final Resource resource, final boolean subscribe, final boolean undo) {
        // The dim is applied first and then cleared on each exit: missing store, success and
        // error.
        applyDim();
        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
        if (storeWrapper == null) {
            mView.showErrorDialog(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            clearDim();
            return;
        }
        Store currentStore = storeWrapper.getPreferredStore();
        String userInput = storeWrapper.getUserInput();
        UseCase usecase = getUpdateSubscriptionUseCase(currentStore);
        StoreParams.ResourceParams.Request request = getResourceRequest(usecase, userInput, currentStore, resource);
        // A true value subscribes the resource and false unsubscribes it. The undo flag is not
        // sent; it is only handed back to the view on completion.
        request.setSubscribe(subscribe);
        usecase.clearCancel();
        mHandler.execute(usecase, request, new UseCaseCallBack<StoreParams.ResourceParams.Response>(new DefaultCallBack() {
            @Override
            public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                Log.i(TAG, "Resource is added/removed as favourite:" + resource.toString());
                // The view is redrawn before it is told that the subscription change finished.
                mView.RefreshView();
                mView.onSubscriptionCompleted(resource, subscribe, undo);
                clearDim();
            }

            @Override
            public void reportError(@NonNull StoreParams.ApiParams.Response error) {
                ErrorType errorMsg = error.getError();
                if (errorMsg != null) {
                    mView.showErrorDialog(errorMsg);
                }
                clearDim();
            }
        }));
    }


    private void launchIcaResource(@NonNull Resource resource) {
        // The busy indicator goes up before the store lookup. The callbacks lower it on success or
        // error.
        disableUI();
        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
        if (storeWrapper == null) {
            mView.showErrorDialog(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        Store currentStore = storeWrapper.getPreferredStore();
        String userInput = storeWrapper.getUserInput();
        UseCase usecase = getICADownloadUseCase(currentStore);
        StoreParams.ResourceParams.Request request = getResourceRequest(usecase, userInput, currentStore, resource);
        usecase.clearCancel();
        mHandler.execute(usecase, request, new UseCaseCallBack<StoreParams.ResourceParams.Response>(new DefaultCallBack() {
            @Override
            public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                Log.i(TAG, "ICA is downloaded:" + resource.toString());
                // The view is told that the resource can launch before the busy indicator is
                // removed.
                mView.resourceReadyToLaunch(resource);
                enableUI();
            }

            @Override
            public void reportError(@NonNull StoreParams.ApiParams.Response error) {
                ErrorType errorMsg = error.getError();
                if (errorMsg != null) {
                    mView.showErrorDialog(errorMsg);
                }
                enableUI();
            }
        }));
    }

    @NonNull
    private StoreParams.ApiParams.Request getApiRequest(@NonNull UseCase usecase, @NonNull String userInput, @NonNull Store currentStore) {
        // Every API request is built by the factory from the use case, the stored user input and
        // the store.
        return StoreInjectionFactory.createApiParamRequest(usecase, userInput, currentStore);
    }

    @NonNull
    private StoreParams.ResourceParams.Request getResourceRequest(@NonNull UseCase usecase, @NonNull String userInput, @NonNull Store currentStore, @NonNull Resource resource) {
        // A resource request wraps a plain API request and then attaches the resource. ICA
        // download, subscription and SaaS launch all build theirs this way.
        StoreParams.ApiParams.Request request = getApiRequest(usecase, userInput, currentStore);
        StoreParams.ResourceParams.Request resourceRequest = StoreInjectionFactory.createResourceParamsRequest(request);
        resourceRequest.setResource(resource);
        return resourceRequest;
    }

    //UseCases
    private void launchSaasApp(Resource resource) {
        // Stores without a SaaS URL use case fall through and nothing is shown.
        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
        if (storeWrapper == null) {
            mView.showErrorDialog(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        Store currentStore = storeWrapper.getPreferredStore();
        String userInput = storeWrapper.getUserInput();
        UseCase useCase = getSFSaasAppUrlUseCase(currentStore);
        if (useCase != null) {
            StoreParams.ResourceParams.Request request = getResourceRequest(useCase, userInput, currentStore, resource);
            useCase.clearCancel();
            mHandler.execute(useCase, request, new UseCaseCallBack<StoreParams.ResourceParams.Response>(new DefaultCallBack() {
                @Override
                public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                    Log.i(TAG, "Saas App Url is:" + response.getData());
                    // The response data, which the log labels as the SaaS app URL, is passed to
                    // the view to open.
                    mView.onLaunchSaasAppContent(response.getData());
                }

                @Override
                public void reportError(@NonNull StoreParams.ApiParams.Response error) {
                    // The view is first given null, so it is not left waiting for a URL, and then
                    // shown the error.
                    mView.onLaunchSaasAppContent(null);
                    mView.showErrorDialog(error.getError());
                }
            }));
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Runs when an observed pinned resource changes. The pinned list for the store's kind is
        // reloaded, and each entry equal to the changed object is sent to the view with true. An
        // entry that is no longer pinned produces no view call.
        IStoreRepository.UserStoreInput storeWrapper = mStoreRepository.getStore(mStoreID);
        if (storeWrapper == null) {
            mView.showErrorDialog(ErrorType.ERROR_SBROWSER_CURRENT_STORE_IS_NULL);
            return;
        }
        Store currentStore = storeWrapper.getPreferredStore();
        List<Resource> resources = null;
        IPNAFavoritesRepository mPNAFavoritesRepository = StoreInjectionFactory.getPNAFavoritesRepository();
        if (currentStore.getStoreType() == Store.StoreType.CITRIX_PNA) {
            resources = mPNAFavoritesRepository.getFavourites(currentStore, currentStore.getUserName());
        } else if (currentStore.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            resources = mStoreRepository.getFilteredResources(currentStore, null, IResourceFilter.FilterType.FAVORITE);
        }

        for (Resource res : resources) {
            // Matches by equals against the observed object, so a resource counts as matching when
            // equals says so, even if it is not the same instance.
            if (o.equals(res)) {
                mView.addRemovePinnedApplication(res, true);
            }
        }
    }
}
