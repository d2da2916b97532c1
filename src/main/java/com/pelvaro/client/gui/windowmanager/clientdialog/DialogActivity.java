/*
 * Hosts queued dialogs for one session. onCreate finds the session from the "session_id" extra and
 * registers this activity with the session's dialog manager. Each onResume drains the manager's
 * queue, showing every item that is not cancelled and counting it. dialogDismissed lowers the
 * count, and the activity finishes once nothing is left showing. dispatchDialogsOnUiThread lets
 * other threads trigger a drain.
 */
package com.pelvaro.client.gui.windowmanager.clientdialog;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.client.app.registry.SessionRegistry;
import com.pelvaro.client.session.Session;
import com.pelvaro.util.Log;

import java.util.Iterator;
import java.util.Map;

public class DialogActivity extends AppCompatActivity {

    private Session session;
    private ClientDialogManager dialogManager;
    private boolean resumed;
    private int pendingCount;
    private DialogActivity activity;

    public DialogActivity() {
        pendingCount = 0;
        session = null;
        resumed = false;
    }

    /**
     * Each entry is removed as it is read, so an item is shown at most once by this loop; items
     * queued while the activity is stopped wait for the next resume.
     */
    private synchronized void dispatchDialogs() {
        if(resumed) {
            Iterator<Map.Entry<Long, DialogItem>> it = dialogManager.dialogQueue.entrySet().iterator();

            while (it.hasNext()) {

                Map.Entry<Long, DialogItem> iDialogItem = it.next();
                it.remove();
                DialogItem item = (DialogItem)iDialogItem.getValue();
                // Cancelled items are dropped from the queue without being shown or counted.
                if (item.cancelled == false) {
                    if (item instanceof ClientDialog) {
                        ((ClientDialog)item).show(this);
                    } else if (item instanceof DialogRequest) {
						showRequest((DialogRequest)item);
                    } else {
                        ((DialogView)item).show(this);
                    }
                    pendingCount++;
                }
            }
        }

        // If nothing is showing, for example because every queued item was cancelled, the activity
        // closes itself.
        if (pendingCount <= 0) {
            finish();
        }
    }

    private void showRequest(final DialogRequest dialogRequest) {
        dialogRequest.show(this);
    }

    /**
     * Release the activity if last dialog dismissed
     */
    public void dialogDismissed() {
        /**
         * Finish the activity when last dialog dismissed
         */
        pendingCount--;
        // Two shown dialogs give a count of 2; the first dismissal leaves 1, and the second
        // reaches 0 and finishes the activity.
        if (pendingCount <= 0) {
            finish();
        }
    }

    /** Dispatches the queued dialogs on the UI thread; may be called from any thread. **/
    public void dispatchDialogsOnUiThread() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                dispatchDialogs();
            }
        });
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing extra defaults to 0; the registry is keyed by the id in string form.
        int sessionId = intent.getIntExtra("session_id", 0);

        SessionRegistry mgr = SessionRegistry.getInstance();
        session = mgr.getSession(String.valueOf(sessionId));
        dialogManager = session.getWindowManager().getDialogManager();
        dialogManager.setActivity(this);
        activity = this;
        int queueSize = dialogManager.dialogQueue.size();
        // Started with an empty queue, the activity logs the state and closes at once.
        if (queueSize == 0) {
            Log.e("", "Error state: Dialog queue size is " + queueSize + ", but activity started");
            finish();
        }
    }

    public void onResume() {
        super.onResume();
        resumed = true;
        dispatchDialogs();
    }

    protected void onStop() {
        super.onStop();
        // Clearing the flag makes later drains skip showing until the next onResume.
        resumed = false;
    }
}
