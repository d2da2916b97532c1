/*
 * Launches a pinned application by fetching its ICA file from the store the pin belongs to. The
 * store is looked up by id in the repository. A PNA server store without a credential is switched
 * to first through the switch-store use case, and only a successful load goes on to the fetch;
 * every other store is fetched from directly. The fetch picks a downloader use case by store type,
 * sets the resource URL and id on the request and runs it on the shared handler. The view gets the
 * downloaded data with the store id, or an error dialog.
 */
package com.pelvaro.client.Receiver.presenters;

import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.PinnedAppsLaunchContract;
import com.pelvaro.client.Receiver.injection.PresenterFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.params.SwitchStoreParams;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;

/**
 * This is a presenter class for the Launch Pinned Application use case that acts as a
 * controller class.
 *
 */

public class PinnedAppsLaunchPresenter implements PinnedAppsLaunchContract.Presenter {

    /**
     * Filled in by the constructor from the injection factory and read again on every launch, so
     * lookups always see the repository's current stores.
     */
    IStoreRepository mStoreRepository = null;
    private final PinnedAppsLaunchContract.View mView;
    private static final String TAG = "PinnedAppsPresenter";
    final UseCaseHandler mUseCaseHandler = UseCaseHandler.getInstance();
    /**
     * Holds the downloader chosen by the latest fetch and is replaced on each call, so a second
     * launch overwrites the one before it.
     */
    UseCase mUsecase = null;

    /**
     * Constructor to initialize the PinnedAppsLaunchPresenter
     *
     */
    public PinnedAppsLaunchPresenter(@NonNull PinnedAppsLaunchContract.View addView) {
        mView = addView;
        mStoreRepository = StoreInjectionFactory.getStoreRepository();
    }

    /**
     * Switches to the given store first and, once it is loaded, fetches the ICA file
     * for the pinned application.
     */
    void launchManagedStore(final @NonNull IStoreRepository.UserStoreInput storeWrapper, final String pinnedICAURI, final String pinResourceID) {
        // Captured before the switch runs, so the callback tests the type of the store as it was
        // when the launch began.
        final Store currentStore = storeWrapper.getPreferredStore();
        UseCase useCase = PresenterFactory.getSwitchStoreUsecase();
        UseCase.Request request = PresenterFactory.createSwitchStoreRequest(storeWrapper.getUserInput(), storeWrapper.getPreferredStore());

        mUseCaseHandler.execute(useCase, request,
                new UseCaseCallBack<SwitchStoreParams.Response>(new DefaultCallBack<SwitchStoreParams.Response>() {
                    @Override
                    public void handleResponse(@NonNull SwitchStoreParams.Response response) {

                        // A response for a different user input is shown as a different-address
                        // error and not launched.
                        if (!response.getUserInput().equals(storeWrapper.getUserInput())) {
                            mView.showErrorDialog(ErrorType.ERROR_WELCOME_LAUNCH_RESPONSE_DIFFERENT_ADDRESS);
                        } else if (response.getResult() == ResponseType.STORE_LOADED) {
                            // Only a PNA server store goes on to the fetch after loading; any
                            // other store type stops here without notifying the view.
                            if (currentStore instanceof CitrixPNAServer) {
                                getICAforPinnedApps_LaunchSession(storeWrapper.getPreferredStore().getStoreId(), pinnedICAURI, pinResourceID);
                            }
                        } else {
                            mView.showErrorDialog(ErrorType.ERROR_WELCOME_LAUNCH_ILLEGAL_RESPONSE);
                        }
                    }

                    @Override
                    public void reportError(@NonNull SwitchStoreParams.Response error) {
                        // When the error carries no type, no dialog is shown at all.
                        ErrorType errorType = error.getError();
                        if (errorType != null) {
                            mView.showErrorDialog(errorType);
                        }
                    }
                }));
    }

    @Override
    public void launchPinnedApps(@NonNull String storeID, @NonNull String pinnedICAURI, @NonNull String pinResourceID) {
        Store currentStore = null;
        // The repository can return null for an unknown id, which leaves the store null and leads
        // to the pin error dialog.
        IStoreRepository.UserStoreInput curStoreWrapper = mStoreRepository.getStore(storeID);
        if (curStoreWrapper != null) {
            currentStore = curStoreWrapper.getPreferredStore();
        }

        if (currentStore == null) {
            Log.e(TAG, "Error during launch pinned app no store");
            ErrorType errorType = ErrorType.ERROR_SF_SUBSCRITPION_STORE_NULL;
            mView.showPinErrorDialog(errorType);
        } else if (currentStore instanceof CitrixPNAServer) {
            // A non-null credential means the store is already usable, so the switch step is
            // skipped.
            if (((CitrixPNAServer) currentStore).getCredential() == null) { // look whether this is an Account/Managed Launch
                launchManagedStore(curStoreWrapper, pinnedICAURI, pinResourceID);
            } else {
                getICAforPinnedApps_LaunchSession(storeID, pinnedICAURI, pinResourceID);
            }
        } else {
            // Every other store type, such as StoreFront, is fetched from directly without a
            // switch.
            getICAforPinnedApps_LaunchSession(storeID, pinnedICAURI, pinResourceID);
        }
    }

    public void getICAforPinnedApps_LaunchSession(String storeID, String pinnedICAURI, String pinResourceID) {
        // Looks the store up again by id rather than taking a wrapper, so both the direct path and
        // the post-switch callback can call this with only the id.
        IStoreRepository.UserStoreInput curStoreWrapper = mStoreRepository.getStore(storeID);
        Store currentStore = curStoreWrapper.getPreferredStore();

        // With a null id or URI, no use case runs and the view hears nothing back.
        if (storeID != null && pinnedICAURI != null) {

            // Store types other than StoreFront and PNA leave the downloader from the previous
            // call in place.
            if (currentStore.getStoreType() == Store.StoreType.CITRIX_STOREFRONT) {
                mUsecase = StoreInjectionFactory.getSFICAURIDownloader();
            } else if (currentStore.getStoreType() == Store.StoreType.CITRIX_PNA) {
                mUsecase = StoreInjectionFactory.getPNAICADownloader();
            }
            // The API request is built around the chosen downloader, and the resource request
            // wraps it, so the URL and id set next travel with that downloader's parameters.
            StoreParams.ApiParams.Request apiParmRequest = StoreInjectionFactory.createApiParamRequest(mUsecase, curStoreWrapper.getUserInput(), currentStore);
            StoreParams.ResourceParams.Request request = StoreInjectionFactory.createResourceParamsRequest(apiParmRequest);
            request.setResourceUrl(pinnedICAURI);
            request.setResourceId(pinResourceID);
            //Before executing use case first clear previously added cancellations
            mUsecase.clearCancel();

            mUseCaseHandler.execute(mUsecase, request, new UseCaseCallBack<StoreParams.ResourceParams.Response>(new DefaultCallBack<StoreParams.ResourceParams.Response>() {
                @Override
                public void handleResponse(@NonNull StoreParams.ResourceParams.Response response) {
                    Log.i(TAG, "ICA file obtained");
                    // The store id goes along with the data so the view knows which store the
                    // session belongs to.
                    mView.onICAFileDownloaded(response.getData(), storeID);
                }

                @Override
                public void reportError(@NonNull StoreParams.ApiParams.Response error) {
                    // The UI is enabled again before the dialog, so the user can retry once it is
                    // dismissed.
                    mView.enableUI();
                    ErrorType errorType = error.getError();
                    if (errorType != null) {
                        mView.showPinErrorDialog(errorType);
                    } else {
                        // Used when the failure carries no error type, so the user always sees a
                        // dialog.
                        errorType = ErrorType.ERROR_SF_ICA_RESOURCE_NULL;
                        mView.showPinErrorDialog(errorType);
                    }
                }
            }));
        }
    }
}
