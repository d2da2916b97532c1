/*
 * Starts a session launch from an activity. On creation it records launch start times, turns on
 * debug logging and opens a log phase, then hands its intent, together with the application and
 * its context, to the session manager. Each new intent runs the same launch again.
 */
package com.pelvaro.hdx.client.gui.launcherActivity;

import app.receiver.ReceiverViewUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.shield.ShieldHelper;
import com.pelvaro.hdx.client.util.SessionInfo2;
import com.pelvaro.util.LogFacade;
import com.pelvaro.util.LoggerProvider;

public class HDXEngineLauncherActivity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both timestamps are taken before super.onCreate, so the recorded start includes the
        // platform's own activity setup.
        SessionInfo2.getInstance().setLaunchStartMillis(System.currentTimeMillis());
        SessionInfo2.getInstance().getTimings().setStartMillis(System
                .currentTimeMillis());
        LoggerProvider.setDebug(true);
        LogFacade.beginPhase("LaunchReceiverViewActivity");
        super.onCreate(savedInstanceState);
        
        launchFromIntent(this, getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TwiWindowManager.closeProgressSplash();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        launchFromIntent(this, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ReceiverViewUtils.bringToFrontIfDexMode(this);
    }

    private void launchFromIntent(Activity activity, Intent intent) {
        // If the "resId" extra is absent, getStringExtra returns null, and that null is stored as
        // the session tag.
        String str = intent.getStringExtra("resId");
        ShieldHelper.getInstance().setSessionTag(str);
        SessionManager sessionManager = SessionManager.getInstance();
        // The shared session manager gets the application and context before launchIca is called.
        sessionManager.setApplication(getApplication());
        sessionManager.setContext(getApplicationContext());
        SessionManager.launchIca(activity, intent);
    }

}
