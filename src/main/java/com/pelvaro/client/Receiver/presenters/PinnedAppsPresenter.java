/*
 * Handles taps on pinned resources and their removal, turning a store address and credentials into
 * a launch. onResourceSelected looks up the store record. A PNA store that already has a session
 * goes straight to fetchIcaAndLaunch; every other store first goes through fetchStoreAndLaunch,
 * which switches to the store and calls fetchIcaAndLaunch once the switch reports STORE_LOADED.
 * fetchIcaAndLaunch picks a downloader use case by store type, keeps it in currentSession, runs it
 * through the shared UseCaseHandler and passes the returned message to launchResource, which hands
 * it to the view. onResourceRemoved asks the policy client whether the store is published and adds
 * that subscription to the caller's CompositeDisposable.
 */
package com.pelvaro.client.Receiver.presenters;

import com.pelvaro.Receiver.managepolicy.CtxObserver;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ResourceListener;
import com.pelvaro.client.Receiver.contracts.SessionView;
import com.pelvaro.client.Receiver.interactor.CommonInteractorFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.usecases.SwitchStoreUseCase;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.util.AppLogger;

import responsehandlers.CallbackAdapter;
import responsehandlers.ResponseCallback;

import app.factory.ComponentFactory;
import app.factory.ServiceFactory2;

import app.params2.BaseResponse;
import app.params2.ClickedStoreRequest;
import app.params2.MessageResponse;
import app.params2.ResourceStoreRequest;
import app.params2.SwitchStoreResponse;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import resources.ResourceIds;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PinnedAppsPresenter implements ResourceListener {
    /**
     * Taken from the interactor once in the constructor; later lookups in onResourceRemoved go
     * through interactor.getStoreRepository() instead.
     */
    IStoreRepository storeRepository;
    /**
     * Process-wide handler obtained from UseCaseHandler.getInstance(); both the store switch and
     * the file download run through it.
     */
    final UseCaseHandler launchUseCase = UseCaseHandler.getInstance();
    /**
     * Set only when the store type is CITRIX_STOREFRONT or CITRIX_PNA; for any other type,
     * fetchIcaAndLaunch reuses whatever an earlier call left here.
     */
    UseCase currentSession = null;
    private final CommonInteractorFactory interactor;
    /**
     * Owned by the caller. This class only adds to it, so disposing the policy query is left to
     * whoever created it.
     */
    private final CompositeDisposable subscriptions;
    private final SessionView view;

    public PinnedAppsPresenter(SessionView views, CommonInteractorFactory interactor, CompositeDisposable subscriptions) {
        this.interactor = interactor;
        this.subscriptions = subscriptions;
        view = views;
        storeRepository = interactor.getStoreRepository();
    }

    @Override
    public  void onResourceSelected(final String store_address, final String username, final String secret, final Resource.ResourceType type) {
        final IStoreRepository.StoreRecord storeRecords = storeRepository.getStoreRecord(store_address);
        Store store = storeRecords != null ? storeRecords.getStore() : null;
        if(store == null){
            AppLogger.info("PinnedAppsPresenter", "Error during launch pinned app no store");
            ErrorType errType = ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE;
            view.showProgress(ResourceIds.noStoreMessage);
            return;
        }

        // A PnaStore without a session takes the same path as other stores, so the switch is done
        // before the file download.
        if(store instanceof PnaStore){
            //check if this pna store has a session already, if so directly launch app.
            if(((PnaStore) store).getSession() == null) {
                fetchStoreAndLaunch(storeRecords, username, secret, type);
                return;
            }
            fetchIcaAndLaunch(store_address, username, secret, type);
        } else {
            fetchStoreAndLaunch(storeRecords, username, secret, type);
        }
    }

    @Override
    public void onResourceRemoved(final String resource) {
        // Checked before the store lookup, so no policy query is started while offline.
        if(!interactor.isNetworkAvailable()) {
            view.showLoading();
            return;
        }
        IStoreRepository.StoreRecord storeRecord = interactor.getStoreRepository().getStoreRecord(resource);
        if(storeRecord != null) {
            // Order matters to containsPublishedStore: first the text the user entered, then the
            // store's address.
            List<String> val = new ArrayList<>(2);
            val.add(storeRecord.getUserInput());
            val.add(storeRecord.getStore().getAddress());
            // The query runs on the network scheduler and delivers on the service scheduler.
            // subscribeWith returns the CtxObserver passed in; it is cast so it can be kept in
            // subscriptions and disposed with them.
            Disposable d = (Disposable) interactor.getPolicyClient()
                    .containsPublishedStore(val).subscribeOn(interactor.getNetworkClient())
                    .observeOn(interactor.getServiceClient()).subscribeWith((new CtxObserver() {
                        public void handlePublished(Boolean published) {
                            // Boolean.TRUE.equals treats a null result like false, so null leads
                            // to hideLoading.
                            if (Boolean.TRUE.equals(published)) {
                                view.showLoading();
                            } else {
                                view.hideLoading();
                            }
                        }

                        @Override
                        public void onNext(Object o) {
                            handlePublished((Boolean) o);
                        }
                    }));
            subscriptions.add(d);
        }
        else {
            // With no record for this resource, no query is started and nothing is added to
            // subscriptions.
            view.showLoading();
            return;
        }
    }

    void fetchIcaAndLaunch(String storeName, String username, String secret, Resource.ResourceType type) {
        final IStoreRepository.StoreRecord stRecord = storeRepository.getStoreRecord(storeName);
        final Store currentStore = stRecord.getStore();

        if(storeName == null || username == null) {
            return;
        }
        // The downloader is chosen by the store's type field rather than its Java class, unlike
        // the instanceof checks in fetchStoreAndLaunch.
        if(currentStore.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
            currentSession = ServiceFactory2.createSfIcaDownloader();
        } else if(currentStore.getStoreType() == Store.StoreType.CITRIX_PNA) {
            currentSession = ServiceFactory2.createPnaIcaDownloader();
        }

        // The request wraps a store use case built from the chosen downloader, the record's user
        // input and the store. The credentials are set on it afterwards.
        final ResourceStoreRequest request = ServiceFactory2.createResourceRequest(
                ServiceFactory2.createStoreUseCase(currentSession, stRecord.getUserInput(), currentStore));
        request.setUserName(username);
        request.setPassword(secret);
        currentSession.clearCancel();

        // Milliseconds since the epoch, taken before execute. It is passed unchanged to
        // launchResource, so the view gets the time the download began.
        final long startTime = (new Date()).getTime();
        launchUseCase.execute(currentSession, request, new CallbackAdapter(new ResponseCallback<MessageResponse, BaseResponse>() {
                    @Override
                    public void handleResponse(MessageResponse resp) {
                        AppLogger.warn("PinnedAppsPresenter", "ICA file obtained");
                        // The resource is read from the request once the response arrives, not
                        // captured when the request is built.
                        launchResource(request.getResource(), resp.getMessage(), storeName, type, startTime);
                    }
                    @Override
                    public void reportError(BaseResponse response) {
                        // The progress is dismissed before any error is shown. An error response
                        // without an ErrorType falls back to ERROR_SF_ICA_RESOURCE_NULL.
                        view.dismiss();
                        ErrorType type = response.getErrorType();
                        if (type != null) {
                            view.showError(type);
                        } else {
                            ErrorType errType = ErrorType.ERROR_SF_ICA_RESOURCE_NULL;
                            view.showError(errType);
                        }
                    }
                }));
    }

    /**
     * The resource's own type overrides the type the caller passed. APPLICATION is tested first,
     * so a resource that is both reports APPLICATION. A null resource, or one that is neither
     * type, keeps the passed type.
     */
    void launchResource(final Resource resource, String ica, String store, Resource.ResourceType type, long launchTime) {
        Resource.ResourceType resourceType = type;
        if(resource != null) {
                if(resource.isOfType(Resource.ResourceType.APPLICATION)) resourceType = Resource.ResourceType.APPLICATION;
                else if(resource.isOfType(Resource.ResourceType.DESKTOP)) resourceType = Resource.ResourceType.DESKTOP;
        }
        view.showResourceError(ica, store, resourceType, launchTime);
    }

    void fetchStoreAndLaunch(final IStoreRepository.StoreRecord record, final String username, final String secret, Resource.ResourceType type) {
        // The selected store id is saved before the switch runs and is not reverted if the switch
        // fails.
        storeRepository.setSelectedStoreId(record.getStore().getStoreId());
        final Store selectedStore = record.getStore();
        final SwitchStoreUseCase switchStoreHandler = ComponentFactory.createSwitchStoreHandler();
        final ClickedStoreRequest request = ComponentFactory.createStoreQuery(record.getUserInput(),record.getStore(), false);
        launchUseCase.execute(switchStoreHandler, request, new CallbackAdapter(new ResponseCallback<SwitchStoreResponse, SwitchStoreResponse>() {
            @Override
            public void handleResponse(SwitchStoreResponse resp) {
                // A response for different user input shows an error and stops, even if the store
                // loaded.
                if(!resp.getUserInput().equals(record.getUserInput())) {
                    view.showError(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS);
                }
                else if(resp.getResponseType() == ResponseType.STORE_LOADED) {
                    // On STORE_LOADED, only a PnaStore or StoreFrontStore goes on to the file
                    // download. Other store classes end here without a message.
                    if(selectedStore instanceof PnaStore || selectedStore instanceof StoreFrontStore) {
                        fetchIcaAndLaunch(record.getStore().getNickname(), username, secret, type);
                    }
                }
                else {
                    view.showError(ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE);
                }
            }
            @Override
            public void reportError(SwitchStoreResponse response) {
                // A switch error without an ErrorType shows nothing, and any progress on the view
                // is left as is.
                ErrorType type = response.getErrorType();
                if (type != null) {
                    view.showError(type);
                }
            }
        }));
    }
}
