/*
 * Activity for one seamless window. Before the base onCreate runs, it wraps the window host id
 * from the intent in a SessionTwiWindow and installs that as the session UI controller, so base
 * setup already uses it. After setup it posts the dialog popup, schedules a layout check, and
 * names the task after the app when one is given. The CSI quality chart is left out.
 */
package com.pelvaro.hdx.client.gui;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.hdx.client.gui.sessionUiConnection.SessionTwiWindow;

public class ReceiverViewActivityMultiWindow extends ReceiverViewActivity {

    SessionTwiWindow windowUi;
    private static void showDialog() {
        TwiWindowManager.showDialogPopup();
    }


    private void attachWindowHost(Long windowHost) {
    windowUi = new SessionTwiWindow(windowHost);
    this.sessionUiController = windowUi;
        TwiWindowManager.attachAsPopupIfRequired(windowHost);
    }

    @Override
    public void setupCsiQualityChart(){
        // Intentionally empty in the multi-window activity.
    }

    public void showDialogDeferred() {
        // The handler is bound to the calling thread's looper, so the popup runs after the current
        // message, and so after onCreate, finishes.
        new Handler().post(ReceiverViewActivityMultiWindow::showDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        // A missing extra yields 0L, which is passed on to SessionTwiWindow as is.
        attachWindowHost(intent.getLongExtra("TWI_WINDOW_HOST_ID", 0L));
        super.onCreate(savedInstanceState);
        showDialogDeferred();
        windowUi.scheduleLayoutCheck();
        String appName = intent.getStringExtra("TWI_WINDOW_APP_NAME");
        if (appName != null && !appName.isEmpty()) {
            setTaskDescription(new ActivityManager.TaskDescription(appName));
        }
    }
}
