/*
 * Shows a passcode generated from the PIN passed in the launching intent, with a countdown line
 * beneath it. onCreate reads the "Pin" extra and calls initViews. initViews inflates the layout,
 * finds both text views and builds an RSATimer with this activity as its callback. The timer then
 * reports through onPasscodeChange, which shows each passcode and its remaining time, or through
 * onPasscodeError, which clears the passcode and shows a message. onPause closes the timer and
 * finishes, so the screen never outlives leaving the foreground.
 */
package com.pelvaro.client.Receiver.ui.activities.softtoken;

import app.resources2.LayoutIds;
import resources.ResourceIds;
import app.resources2.ViewIds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.Receiver.repository.softtoken.RSATimer;
import com.pelvaro.client.Receiver.repository.softtoken.RSATimerCallback;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * Screen that shows the generated passcode and its countdown; it receives updates through the
 * RSATimerCallback callbacks onPasscodeError and onPasscodeChange.
 */
public class RSAShowPinPasscodeActivity extends AppCompatActivity implements RSATimerCallback {
    TextView viewPin = null;
    TextView viewTimer = null;
    String pin;
    Context activityContext;
    /**
     * Stays null when the RSATimer constructor throws, which is why onPause checks it before
     * closing.
     */
    RSATimer passcodeGenerator = null;

    private void initViews() {
        setContentView(LayoutIds.layoutRsaShowPin);
        viewPin = (TextView) findViewById(ViewIds.viewPin);
        viewTimer = (TextView) findViewById(ViewIds.viewTimer);

        try {
            // The views are looked up first, so showErrorMessage (reached from either catch) and
            // every later callback write to views that already exist.
            passcodeGenerator = new RSATimer(activityContext, this, pin);
        } catch (InvalidParameterException ex) {
            showErrorMessage(ResourceIds.rsaTokenLoadError);
        } catch (SecurIDLibException ex) {
            showErrorMessage(ResourceIds.rsaTokenLoadError);
        }
    }

    void showErrorMessage(int message) {
        viewPin.setText(message);
        viewTimer.setText("");
    }

    @Override
    public void onPasscodeError(int error) {
        viewPin.setText("");
        String message = "";
        // Codes 11 to 15 each pick one string. Any other code leaves the message empty, so both
        // views end up blank.
        switch (error) {
            case 11:
                message = getResources().getString(ResourceIds.rsaGenericError);
                break;
            case 12:
                message = getResources().getString(ResourceIds.rsaInvalidPin);
                break;
            case 13:
                message = getResources().getString(ResourceIds.rsaTokenSuspended);
                break;
            case 14:
                message = getResources().getString(ResourceIds.rsaTokenMissing);
                break;
            case 15:
                message = getResources().getString(ResourceIds.rsaUnsupportedToken);
                break;
            default:
                break;

        }
        viewTimer.setText(message);
    }

    @Override
    public boolean onPasscodeChange(String pin, int timeRemaining) {
        viewPin.setText(pin);
        // The resource string is used as a format pattern whose single argument is timeRemaining.
        String message = String.format(getResources().getString(ResourceIds.rsaPasscodeTimer), timeRemaining);
        viewTimer.setText(message);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        Intent intent = this.getIntent();
        if (intent != null) {
            // A missing extra gives null, which is handed to RSATimer unchanged.
            pin = intent.getStringExtra("Pin");
            initViews();
        } else
            finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (passcodeGenerator != null) {
            passcodeGenerator.Close();
        }
        finish();
    }
}
