/*
 * Builds a three-field form in code and, when the button is pressed, packs the typed text into a
 * demo request that the shared use-case handler runs. The handler answers through handleResponse
 * or reportError. Both switch to the UI thread before touching views: the first opens the demo
 * features screen and closes this one, the second raises an ErrorDialog.
 */
package com.pelvaro.client.Receiver.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Receiver.injection.InjectionFactory;
import com.pelvaro.client.Receiver.injection.PresenterFactory;
import com.pelvaro.client.Receiver.params.StoreParams;
import com.pelvaro.client.Receiver.ui.dialogs.ErrorDialog;
import com.pelvaro.client.Receiver.usecases.RegisterDemoAccount;
import com.pelvaro.client.Receiver.usecases.callbacks.DefaultCallBack;
import com.pelvaro.client.Receiver.usecases.callbacks.UseCaseCallBack;

/**
 * The demo registration form: first name, last name and email run RegisterDemoAccount; a registered
 * account opens the demo features screen, an error is shown for its type.
 */
public class DemoActivity extends AppCompatActivity {
    private EditText firstName;
    private EditText lastName;
    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Fields are appended in this order, so the form reads first name, last name, email, then
        // the button.
        firstName = addField(form, R.string.FirstName);
        lastName = addField(form, R.string.LastName);
        email = addField(form, R.string.Email);
        Button register = new Button(this);
        register.setText(R.string.Register);
        register.setOnClickListener(v -> register());
        form.addView(register);
        setContentView(form);
    }

    /**
     * Creates an EditText hinted with the given string resource, appends it to the form and
     * returns it so its text can be read at click time.
     */
    private EditText addField(LinearLayout form, int hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        form.addView(field);
        return field;
    }

    private void register() {
        RegisterDemoAccount useCase = PresenterFactory.getRegisterDemoUsecase();
        String userInput = email.getText().toString();
        // The email text fills two positions of the request, around the name fields; all texts are
        // read when the button is pressed.
        StoreParams.DemoParams.Request request = new StoreParams.DemoParams.Request(useCase, userInput,
                firstName.getText().toString(), lastName.getText().toString(), userInput);
        InjectionFactory.getUseCaseHandler().execute(useCase, request, new UseCaseCallBack<>(new DefaultCallBack() {
            @Override
            public void handleResponse(@NonNull final StoreParams.DemoParams.Response response) {
                // runOnUiThread keeps the screen change on the UI thread, whichever thread
                // delivers the response.
                runOnUiThread(() -> {
                    startActivity(new Intent(DemoActivity.this, PresenterFactory.getDemoFeaturesActivity()));
                    // Finishing drops the form from the back stack, so Back from the features
                    // screen does not return to it.
                    finish();
                });
            }

            @Override
            public void reportError(@NonNull final StoreParams.DemoParams.Response error) {
                runOnUiThread(() -> new ErrorDialog(DemoActivity.this, getLayoutInflater()).showErrorForType(error.getError()));
            }
        }));
    }
}
