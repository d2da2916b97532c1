/*
 * Sets up the store-editing screen. setStoreToEdit hands the presenter a store with its colour
 * index, colour name and alphabetical name. The getters then feed the form, and the setters change
 * the auth type, gateway, RSA token and smart card choices. saveIfAnyFieldAltered is the save
 * step. The view only refreshes fields, rebuilds the auth-type control, and shows messages and
 * busy state.
 */
package com.pelvaro.client.Receiver.contracts;

import android.support.annotation.NonNull;

import com.pelvaro.client.Receiver.presenters.BasePresenter;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.ui.BaseView;

import java.util.List;

public interface StoreEditContract {

    interface View extends BaseView<Presenter> {

        void refreshEveryFieldInUIForCurrentStore();

        void repopulateAuthTypeControl();

        void showMessage(@NonNull String message);

        void showAppBusy(boolean busy);
    }

    interface Presenter extends BasePresenter {

        void setStoreToEdit(@NonNull IStoreRepository.UserStoreInput storeToEdit, int colorIndex, String colorName, String alphabetical_name);

        String getTitle();

        int getColor();

        String getAlphabet();

        String getAccountURL();

        List<String> getAuthTypeList();

        int getAuthTypeIndexForCurrentGateway();

        /**
         * Auth types and gateways are picked by index into the lists from getAuthTypeList and
         * getGatewayList, so an index only has meaning against the list last returned.
         */
        void setAuthTypeFromIndex(int index);

        boolean shouldAuthTypeModificationBeAllowed();

        boolean isAuthTypeMismatchPresent();

        void setUseRSAToken(boolean useRSAToken);

        boolean getUseRSAToken();

        void setUseSmartCard(boolean useSmartCard);

        boolean getUseSmartCard();

        List<String> getGatewayList();

        int getDefaultGatewayIndex();

        String getGatewayURL();

        boolean shouldGatewayModificationBeAllowed();

        boolean isDefaultGatewayURLInGateways();

        void saveIfAnyFieldAltered();

        void setGatewayFromIndex(int index);

        void logoffAll();

        void nullifyDefaultGateway();

        boolean isLogoffAllNeeded();
    }
}
