package com.pelvaro.client.Receiver.contracts;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.presenters.BasePresenter;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.ui.BaseView;

import java.util.List;

/**
 * Contract for the store list screen.
 */
public interface StoreListContract {

    /**
     * The use cases the store list screen runs: switching to a store and detecting a discovered one.
     */
    enum UseCases {
        SWITCH_STORE,
        DETECTION_FACTORY
    }

    /**
     * This interface has methods pertaining to Bucket of View/Activity
     */
    interface View extends BaseView<Presenter> {

        void updateStoreList(@NonNull List<IStoreRepository.UserStoreInput> stores);

        void showAppBusy(boolean busy);

        /**
         * status reports whether the store with storeId was loaded.
         */
        void storeLoaded(boolean status, @NonNull String storeId);
    }

    /**
     * This interface has methods pertaining to Bucket of Presenter
     */
    interface Presenter extends BasePresenter {

        /**
         * silent is passed to the presenter with the load request.
         */
        void loadStoreList(boolean silent);

        void search(@NonNull String query);

        void launchManagedStore(@NonNull IStoreRepository.UserStoreInput store);

        void removeStore(@NonNull IStoreRepository.UserStoreInput store);

        void removeAllStores();

        void launchDemo();
    }
}
