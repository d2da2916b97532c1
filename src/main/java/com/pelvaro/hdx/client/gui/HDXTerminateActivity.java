/*
 * Shows nothing: it sets its activity result to the code returned by the termination list's
 * awaitCode() and finishes immediately.
 */
package com.pelvaro.hdx.client.gui;

import android.app.Activity;
import android.os.Bundle;

import com.pelvaro.hdx.sdk.api.TerminationConstants;

public class HDXTerminateActivity extends Activity implements TerminationConstants {
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(TerminationList.getInstance().awaitCode());
        finish();
    }
}
