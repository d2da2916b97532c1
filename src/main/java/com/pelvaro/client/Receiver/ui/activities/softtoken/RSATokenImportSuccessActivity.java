/*
 * Confirms a finished token import and offers two exits. Done closes the screen, and Show PIN
 * opens RSAShowPinPasscodeActivity with a fixed "Pin" extra and then closes this one. onCreate
 * calls BitmapInfo.setup before inflating the views.
 */
package com.pelvaro.client.Receiver.ui.activities.softtoken;

import common.BitmapInfo;
import app.resources2.LayoutIds;
import app.resources2.ViewIds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class RSATokenImportSuccessActivity extends AppCompatActivity {

    View.OnClickListener showPinClickListener = view -> RSATokenImportSuccessActivity.this.openShowPin(view);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BitmapInfo.setup(this);
        initViews();
    }

    private void openShowPin(View view) {
        Intent intent = new Intent(this, RSAShowPinPasscodeActivity.class);
        intent.putExtra("Pin", "0000");// placeholder PIN value
        startActivity(intent);
        // Finishing here means that backing out of the passcode screen skips this confirmation.
        finish();
    }

    private void onDoneClick(View view) {
        finish();
    }

    private void initViews() {
        setContentView(LayoutIds.layoutRsaImportSuccess);

        View done = (View) findViewById(ViewIds.viewDone);
        done.setOnClickListener((View v) -> {
            onDoneClick(v);
        });
        View showPin = (View) findViewById(ViewIds.viewShowPin);
        showPin.setOnClickListener(showPinClickListener);
    }
}
