/*
 * Shows a session's queued dialogs in a dedicated activity and finishes itself once none of them
 * are left open. onCreate finds the session from the "session_id" extra, registers this activity
 * with that session's DialogManager and finishes at once if the manager's queue is empty. Each
 * time it resumes, and whenever the manager calls refreshDialogs, it drains the shared queue and
 * counts the dialogs it shows. onDialogDismissed counts them down and finishes at zero.
 */
package com.pelvaro.hdx.client.gui.windowmanager.clientdialog;

import app.dialog.BaseDialog;
import app.dialog.SettingsItem;

import app.ui2.AlertDialogWrapper;
import app.ui2.ProgressBarDialog;

import app.session.SessionManagerClient;
import com.pelvaro.hdx.client.session.IcaSessionManager;
import com.pelvaro.util.LogFacade;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.Map;

public class DialogActivity extends AppCompatActivity {

    private DialogManager dialogManager;
    private IcaSessionManager session = null;
    private boolean resumed = false;
    private DialogActivity hostActivity;
    private int pendingDialogCount = 0;

    private void drainQueue() {
        showQueuedDialogs();
    }

    /**
     * Entries come out in the LinkedHashMap's insertion order, and each is removed before it is
     * shown, so a dialog is shown at most once even if the drain runs again. synchronized keeps
     * two drains from walking the queue together. Dismissed entries are dropped without being
     * counted.
     */
    private synchronized void showQueuedDialogs() {
        if (resumed) {
            Iterator iterator = dialogManager.dialogQueue.entrySet().iterator();

            while(true) {
                if (!iterator.hasNext()) {
                    break;
                }

                Map.Entry entry = (Map.Entry)iterator.next();
                iterator.remove();
                Object value = entry.getValue();
                if(!((BaseDialog)value).isDismissed()) {
                    if (value instanceof  AlertDialogWrapper) {
                        AlertDialogWrapper aDialog = (AlertDialogWrapper)value;
                        aDialog.showDialog(this);
                    }
                    else if (value instanceof SettingsItem) {
                        showDialog((SettingsItem)value);
                    } else {
                        // Any value that is neither an AlertDialogWrapper nor a SettingsItem is
                        // cast to ProgressBarDialog, the third type DialogManager queues.
                        ProgressBarDialog progressBarDialog = (ProgressBarDialog) value;
                        progressBarDialog.showDialog(this);
                    }
                    pendingDialogCount++;
                }
            }
        }
        // Runs even when not resumed. For example, a refresh while stopped with a count of 0
        // finishes the activity without showing anything, as does a drain that found only
        // dismissed dialogs.
        if (pendingDialogCount <= 0) {
            this.finish();
        }
    }

    private void showDialog(SettingsItem item) {
            item.show(this);
    }

    /**
     * Called back once per shown dialog: with two shown, the second dismissal brings the count to
     * 0 and finishes the activity.
     */
    public void onDialogDismissed() {
        pendingDialogCount--;
        if (pendingDialogCount <= 0) {
            this.finish();
        }
    }

    public void refreshDialogs() {
        final DialogActivity thisActivity = this;
        // hostActivity is this same activity, set in onCreate, so the drain is posted to its own
        // UI thread; before onCreate has run hostActivity is still null.
        hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                thisActivity.drainQueue();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra reads as 0, which is then looked up as the session named "0".
        int sessionNumber = this.getIntent().getIntExtra("session_id", 0);
        this.session = SessionManagerClient.getInstance().getSessionClient(String.valueOf(sessionNumber));

        this.dialogManager = session.getWindowManager().getDialogManager();
        this.dialogManager.setActivity(this);
        hostActivity = this;

        if (dialogManager.dialogQueue.size() == 0) {
            LogFacade.logError("", "Error state: Dialog queue size is 0, but activity started");
            this.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
        showQueuedDialogs();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cleared on stop rather than on pause, so drains between onPause and onStop still show
        // dialogs.
        resumed = false;
    }
}
