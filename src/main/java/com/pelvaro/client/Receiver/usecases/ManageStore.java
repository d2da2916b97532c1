/*
 * Turns a detected store into one saved, loaded store. It picks one entry from the detected
 * store's name-to-store map, asking the user to choose when there is more than one. It then checks
 * for a duplicate URL, saves the choice, updates feature-flag settings and hands the store to a
 * type-specific loader. Every result, whether produced directly here or later through
 * mLoaderCallback, ends as a ManagerParams.Response on the use-case callback. The preferred and
 * gateway flags are set before saving, so the saved copy carries them.
 */
package com.pelvaro.client.Receiver.usecases;

import android.support.annotation.NonNull;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Receiver.FeatureFlag.FeatureFlagManager;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.StoreInjectionFactory;
import com.pelvaro.client.Receiver.params.LoaderParams;
import com.pelvaro.client.Receiver.params.ManagerParams;
import com.pelvaro.client.Receiver.params.PromptParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.CitrixPNAServer;
import com.pelvaro.client.Receiver.repository.stores.CitrixStoreFront;
import com.pelvaro.client.Receiver.repository.stores.CitrixWIServer;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;

import java.util.List;
import java.util.Map;

public class ManageStore extends UseCase<ManagerParams.Request, ManagerParams.Response> {

    private static final String TAG = "ManageStore";
    /**
     * Both collaborators come from the injection factories when the use case is constructed.
     */
    private final UseCaseHandler mHandler = InjectionFactory.getUseCaseHandler();
    private final IStoreRepository mStoreRepo = StoreInjectionFactory.getStoreRepository();

    /**
     * Receives the outcome of the loader started in loadStore. Only a STORE_LOADED result becomes
     * a success carrying the loaded store. Any other result, or a loader error, is passed on as an
     * error.
     */
    private final DefaultCallBack mLoaderCallback = new DefaultCallBack() {
        @Override
        public void handleResponse(@NonNull LoaderParams.Response response) {

            // An echoed input that differs from the input this request carried is reported as an
            // invalid response.
            if (!response.mUserInput().equals(getRequest().getUserInput())) {
                sendErrorResponse(ErrorType.ERROR_MSTORE_INVALID_RESPONSE, getRequest().getUserInput());
            }

            if (response.getResult() == ResponseType.STORE_LOADED) {
                sendSuccessResponse(response);
            } else {
                sendErrorResponse(ErrorType.ERROR_MSTORE_INVALID_RESPONSE_RESULT, getRequest().getUserInput());
            }
        }

        @Override
        public void reportError(@NonNull LoaderParams.Response error) {
            // Loader errors keep the loader's own error type and the input it echoed, instead of
            // the request's input.
            sendErrorResponse(error.getError(), error.mUserInput());
        }
    };


    @Override
    protected void executeUseCase() {

        // A mismatch between the input and the store address is only logged, and execution carries
        // on.
        if (!getRequest().getUserInput().equals(getRequest().getDetectedStore().getAddress()))
            Log.e(TAG, "User Input not same as store address" + getRequest().toString());


        final Map<String, Store> published = getRequest().getDetectedStore().getNameToStoreMapping();

        String pref = null;

        // With two or more published names, the user chooses from the key set. promptUser returns
        // the dialog's result directly, so the choice is known before the switch runs.
        if (published.size() > 1) {
            PromptParams.SelectorRequest request = new PromptParams.SelectorRequest(published.keySet(), R.string.mstore_store_selector_title);

            final PromptParams.SelectorResponse response = (PromptParams.SelectorResponse) DialogActivity.
                    promptUser(PromptContract.RequestType.USER_SELECTOR, request);

            // Only USER_OK yields a name. Cancel, timeout and any other result each end the use
            // case with their own error.
            switch (response.getResult()) {

                case USER_OK:
                    pref = response.getSelectedString();
                    break;

                case USER_CANCEL:
                    sendErrorResponse(ErrorType.ERROR_MSTORE_STORE_SELECTION_USER_CANCELLED, getRequest().getUserInput());
                    return;

                case TIMEOUT_OCCURRED:
                    sendErrorResponse(ErrorType.ERROR_CFACTORY_TIMEOUT_ERROR, getRequest().getUserInput());
                    return;

                default:
                    sendErrorResponse(ErrorType.ERROR_MSTORE_STORE_SELECTION_INCORRECT_RESPONSE, getRequest().getUserInput());
                    return;
            }
        } else {
            // With exactly one entry, pref becomes that key. For example, {"Main"} gives pref =
            // "Main". An empty map leaves pref null, which ends in the empty-response error below.
            for(String key : published.keySet()) {
                pref = key;
            }
        }

        // A null or empty name is rejected, for example a dialog that returned OK with no selected
        // string.
        if (pref != null && !pref.isEmpty()) {

            final Store preferredStore = published.get(pref);
            // A name with no mapped store is reported as an unknown store type.
            if (preferredStore == null) {
                sendErrorResponse(ErrorType.ERROR_MSTORE_PREFERRED_STORE_TYPE_UNKNOWN, getRequest().getUserInput());
            } else {
                Log.i(TAG, "Got Preferred Store:" + preferredStore.toString());

                // The duplicate check runs only when the request asks for it. It compares the
                // chosen store's full URL string against every saved store.
                if (getRequest().getShouldWeFailOnDuplicateURL()
                        && isNewURLalreadyUsed(preferredStore.getUrl().toString())) {
                    sendErrorResponse(ErrorType.ERROR_MSTORE_STORE_ALREADY_IN_USE, getRequest().getUserInput());
                } else {
                    preferredStore.setPreferred(true);
                    preferredStore.setDefaultGateway(getRequest().getDetectedStore().getDefaultGateway());
                    saveStore(preferredStore);
                    if (preferredStore != null) {
                        // The store id is the feature-flag key. The client key is updated before
                        // loading, and the shared preferences right after loadStore returns. For
                        // loader-backed types loadStore may only have started the loader, so that
                        // update does not wait for loading to finish.
                        String featureFlagKey = preferredStore.getStoreId();
                        FeatureFlagManager.getInstance().UpdateClientKey(CitrixApplication.getInstance().getContext(),
                                preferredStore.getAddress(), featureFlagKey);
                        loadStore(preferredStore);
                        FeatureFlagManager.getInstance().UpdateSharedPreferences(preferredStore.getStoreId());
                    }
                }
            }
        } else {
            sendErrorResponse(ErrorType.ERROR_MSTORE_PREFEERED_STORE_DIALOG_RESPONE_EMPTY, getRequest().getUserInput());
        }
    }

    /**
     * Scans the preferred store of every saved entry. The URL strings are compared ignoring case,
     * so "HOST/App" matches "host/app".
     */
    private boolean isNewURLalreadyUsed(@NonNull String urlString) {

        List<IStoreRepository.UserStoreInput> storesOpen = mStoreRepo.getStores();

        for (IStoreRepository.UserStoreInput store : storesOpen) {
            if (store.getPreferredStore().getUrl().toString().equalsIgnoreCase(urlString)) {
                return true;
            }
        }

        return  false;
    }

    /**
     * When the detected store is not the chosen store itself, both are saved under the same user
     * input: the detected store first, then the preferred one.
     */
    private void saveStore(@NonNull  Store preferredStore) {

        if (!getRequest().getDetectedStore().equals(preferredStore)) {
            mStoreRepo.addStore(getRequest().getUserInput(), getRequest().getDetectedStore());
        }
        mStoreRepo.addStore(getRequest().getUserInput(), preferredStore);
    }

    /**
     * Dispatches on the declared store type and rejects a store whose class does not match it. Two
     * of the three known types start a loader use case through mHandler, so their result arrives
     * later in mLoaderCallback. The third type is reported as loaded at once.
     */
    private void loadStore(@NonNull Store preferredStore) {

        switch (preferredStore.getStoreType()) {

            case CITRIX_STOREFRONT:

                if (!(preferredStore instanceof CitrixStoreFront)) {
                    sendErrorResponse(ErrorType.ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT, getRequest().getUserInput());
                    break;
                }

                // The loader request is built from this use case's request plus the chosen store.
                final LoaderParams.Request request = StoreInjectionFactory.createLoaderRequest(getRequest(), preferredStore);
                final UseCase sfLoader = StoreInjectionFactory.getStoreFrontLoader();
                mHandler.execute(sfLoader, request, new UseCaseCallBack<>(mLoaderCallback));
                break;

            case CITRIX_PNA:

                if (!(preferredStore instanceof CitrixPNAServer)) {
                    sendErrorResponse(ErrorType.ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT, getRequest().getUserInput());
                    break;
                }

                final LoaderParams.Request pnaRequest = StoreInjectionFactory.createLoaderRequest(getRequest(), preferredStore);
                final UseCase sfLoader2 = StoreInjectionFactory.getPNALoader();
                mHandler.execute(sfLoader2, pnaRequest, new UseCaseCallBack<>(mLoaderCallback));
                break;

            case CITRIX_WI_STORE:
                if (!(preferredStore instanceof CitrixWIServer)) {
                    sendErrorResponse(ErrorType.ERROR_MSTORE_PREFEERED_STORE_CLASS_TYPE_INCORRECT, getRequest().getUserInput());
                    break;
                }
                // No loader runs for this type; the store is returned as already loaded.
                sendSuccessResponse(preferredStore);
                break;

            default:
                sendErrorResponse(ErrorType.ERROR_MSTORE_PREFERRED_STORE_TYPE_UNKNOWN, getRequest().getUserInput());
                break;

        }
    }

    /**
     * Wraps the error type and the address or input into a response and sends it to onError.
     */
    private void sendErrorResponse(@NonNull ErrorType type, @NonNull String address) {
        ManagerParams.Response error = new ManagerParams.Response(type, address);
        getUseCaseCallback().onError(error);
    }

    /**
     * Builds the success response and attaches the store, so the receiver gets the loaded store
     * object.
     */
    private void sendSuccessResponse(@NonNull ResponseType type, @NonNull ErrorType error, @NonNull String address, @NonNull Store preferredStore) {

        ManagerParams.Response response = new ManagerParams.Response(type, error, address);
        response.setLoadedStore(preferredStore);
        getUseCaseCallback().onSuccess(response);
    }

    /**
     * Passes on the loader's result type, its echoed input and the store it loaded.
     */
    private void sendSuccessResponse(@NonNull LoaderParams.Response response) {
        sendSuccessResponse(response.getResult(), null, response.mUserInput(), response.getLoadedStore());

    }

    /**
     * Used when no loader runs. It reports STORE_LOADED with the request's own input.
     */
    private void sendSuccessResponse(@NonNull Store preferredStore) {
        sendSuccessResponse(ResponseType.STORE_LOADED, null, getRequest().getUserInput(), preferredStore);
    }
}
