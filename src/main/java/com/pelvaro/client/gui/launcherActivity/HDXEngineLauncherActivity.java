/*
 * Fills the SessionManager singleton with the application and its context before each hand-off to
 * launchIca, so the launch code finds them set even on the first start.
 */
package com.pelvaro.client.gui.launcherActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.client.sessionmanager.SessionManager;

/**
 * Entry activity that stores the application and context in the SessionManager before passing each intent
 * on.
 */
public class HDXEngineLauncherActivity extends Activity {

    private void launch(Activity launcherActivity, Intent intent) {
        SessionManager appGlobals = SessionManager.getInstance();
        appGlobals.setApplication(getApplication());
        appGlobals.setContext(getApplicationContext());
        SessionManager.launchIca(launcherActivity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launch(this, getIntent());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes the new intent explicitly, since getIntent() would still return the intent that
        // started the activity.
        launch(this, intent);

    }
}
