/*
 * Reads the typed address or e-mail when the add button is pressed and routes it to the presenter:
 * e-mails go to showMdmMessage, anything else to configureStore as a manual store. Results return
 * through the ManagedConfigView callbacks. Discovery data starts a second configureStore as a GACS
 * store. onConfigResult either shows the failure text or opens StoreWebActivity with the returned
 * text as the store id. showErrorType shows the error code. All but onDiscoveryData end the
 * progress state that addStore began; onDiscoveryData leaves it running for the follow-up
 * configuration.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ManagedConfigView;
import com.pelvaro.client.Receiver.contracts.SsoCallback;
import com.pelvaro.client.Receiver.injection.PresenterFactory;
import com.pelvaro.client.Receiver.mdm.TalmeRen;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.stores.PolicyDummyStore;
import com.pelvaro.client.Receiver.util.EmailUtils;
import com.pelvaro.client.Receiver.util.autoconfig.CemUtils;
import com.pelvaro.client.Receiver.util.autoconfig.DiscoverySignInData;
import com.pelvaro.mdm.api.MdmSdkFactory;
import com.pelvaro.mdm.api.models.ManagedAppConfiguration;
import com.pelvaro.sdk.appcore.api.MamSdk;

import app.factory.ComponentFactory;
import app.factory.ServiceLocator;

/**
 * Adds the first store: the user gives its address, or an e-mail that discovery turns into one;
 * WelcomePresenter configures the store and the store opens once it is saved.
 */
public class WelcomeActivity extends BaseActivity implements ManagedConfigView {
    private SsoCallback presenter;
    private MamSdk mamSdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_add_store, (ViewGroup) requireViewById(R.id.contentFrame), true);
        presenter = ComponentFactory.createWelcomePresenter(this,
                CemUtils.newConfigurationService(getApplicationContext(), ServiceLocator.getUseCaseRunner()));
        // The input is trimmed first, so surrounding spaces neither break the e-mail check nor
        // reach the store address.
        requireViewById(R.id.add_store_button).setOnClickListener(v ->
                addStore(((EditText) requireViewById(R.id.add_store_input)).getText().toString().trim()));
        requireViewById(R.id.add_store_demo_button).setOnClickListener(v ->
                startActivity(new Intent(this, PresenterFactory.getDemoActivity())));
    }

    protected void setInput(String input) {
        ((EditText) requireViewById(R.id.add_store_input)).setText(input);
    }

    private void addStore(String input) {
        // Empty or spaces-only input does nothing: no progress and no message.
        if (input.isEmpty()) {
            return;
        }
        // Any earlier error is hidden before the new attempt starts.
        showMessage(null);
        setProgressVisible(true);
        if (EmailUtils.isEmail(input)) {
            presenter.showMdmMessage(getApplicationContext(), input);
        } else {
            presenter.configureStore(null, input, null, false, PolicyDummyStore.StoreProvider.MANUAL);
        }
    }

    private void showMessage(String message) {
        TextView error = requireViewById(R.id.add_store_error);
        error.setText(message);
        error.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDiscoveryData(DiscoverySignInData discoverySignInData) {
        // The flag after the null is true exactly when discovery returned a user name.
        presenter.configureStore(discoverySignInData.getUserName(), discoverySignInData.getUri(), null,
                discoverySignInData.getUserName() != null, PolicyDummyStore.StoreProvider.GACS);
    }

    @Override
    public void setMamSdk(MamSdk mamSdk) {
        this.mamSdk = mamSdk;
    }

    @Override
    public ManagedAppConfiguration getManagedConfig() {
        // A new MDM utility is created on every call.
        return new MdmSdkFactory().createMdmUtils(CitrixApplication.getInstance(), TalmeRen.INSTANCE)
                .getMdmManagedAppConfigurations();
    }

    /**
     * On success the text is the saved store's nickname, which opens it.
     */
    @Override
    public void onConfigResult(boolean success, String text) {
        setProgressVisible(false);
        if (!success) {
            showMessage(text);
            return;
        }
        Intent intent = new Intent(this, ComponentFactory.getStoreWebActivityClass());
        intent.putExtra(StoreWebActivity.STORE_ID, text);
        startActivity(intent);
        finish();
    }

    @Override
    public void showErrorType(ErrorType errorType) {
        setProgressVisible(false);
        // The error code appears in the same view as the other failure texts.
        showMessage(getString(R.string.start_error_code, errorType.getErrorCode()));
    }
}
