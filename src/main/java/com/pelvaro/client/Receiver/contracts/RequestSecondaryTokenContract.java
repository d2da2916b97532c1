/*
 * Pairs a view and presenter for refreshing a secondary token: the presenter takes a token for
 * auto-logon, and the view shows busy state and closes when told.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.presenters.BasePresenter;
import com.pelvaro.client.Receiver.ui.BaseView;

public interface RequestSecondaryTokenContract {
    interface View extends BaseView<RequestSecondaryTokenContract.Presenter> {
        void workCompletedPleaseCloseDown();
        void showAppBusy(boolean isBusy);
    }

    interface Presenter extends BasePresenter {
        void refreshSecondaryTokenWithAutoLogon(String token);
    }
}
