/*
 * Pairs a view and presenter for choosing stores: the presenter loads stores given the previously
 * selected set, and the view receives the name list and busy state.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.presenters.BasePresenter;
import com.pelvaro.client.Receiver.ui.BaseView;

import java.util.ArrayList;
import java.util.Set;

public interface StoreSelectorContract {
    interface View extends BaseView<Presenter> {
        void showAppBusy(boolean isBusy);
        void updateStoreNameLists(ArrayList<String> storeNames);
    }

    interface Presenter extends BasePresenter {
        void loadStores(Set<String> lastSelectedStores);
    }
}
