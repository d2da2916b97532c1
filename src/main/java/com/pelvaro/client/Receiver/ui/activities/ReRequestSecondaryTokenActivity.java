/*
 * Hands the store id from the launch intent to a RequestSecondaryTokenPresenter in onCreate, then
 * acts only on its callbacks: the finish signal closes the screen, and an error type opens an
 * ErrorDialog.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.os.Bundle;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.RequestSecondaryTokenContract;
import com.pelvaro.client.Receiver.presenters.RequestSecondaryTokenPresenter;
import com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog;

import app.factory.ServiceLocator;

/**
 * Asks again, without a prompt, for the secondary token of the store named under "storeID", and
 * closes once it has it.
 */
public class ReRequestSecondaryTokenActivity extends BaseActivity implements RequestSecondaryTokenContract.View {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is kept in no field; it reaches this activity through the view reference
        // it is given.
        new RequestSecondaryTokenPresenter(ServiceLocator.getUseCaseRunner(), this)
                .refreshSecondaryTokenWithAutoLogon(getIntent().getStringExtra(StoreWebActivity.STORE_ID));
    }

    @Override
    public void workCompletedPleaseCloseDown() {
        finish();
    }

    @Override
    public void showErrorDialog(ErrorType errorType) {
        new ErrorDialog(this, getLayoutInflater()).showErrorForType(errorType);
    }
}
