/*
 * Routes one session's dialog requests to a place where they can be shown. When the session
 * reports ready, a request is put into dialogQueue and showDialogActivity either starts a new
 * DialogActivity, which drains the queue, or asks the registered one to drain again. When it is
 * not ready, the dialog is shown straight on the registered activity's UI thread. A SettingsItem
 * instead goes to TwiWindowManager's dialog popup while that class's context store is non-empty.
 * DialogActivity supplies the activity through setActivity, and CtxWindowManager drives
 * setInForeground.
 */
package com.pelvaro.hdx.client.gui.windowmanager.clientdialog;

import app.dialog.BaseDialog;
import app.dialog.SettingsItem;

import app.ui2.AlertDialogWrapper;
import app.ui2.ProgressBarDialog;

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.session.SessionSettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;

public class DialogManager {

    private boolean inForeground;
    private final SessionSettings session;
    private Context context;

    /**
     * Keyed by each dialog's creation time. A second dialog with the same time replaces the first
     * one's value but keeps its place in insertion order, which is the order DialogActivity drains
     * in.
     */
    LinkedHashMap dialogQueue = new LinkedHashMap();

    private Activity activity = null;

    public DialogManager (SessionSettings session) {
        this.session = session;
        context = SessionManager.getInstance().getContext();
    }

    private void enqueue(BaseDialog newDialog) {
        this.dialogQueue.put(newDialog.getCreatedAt(), newDialog);
    }

    private void showDialogActivityNow(){
        this.showDialogActivity();
    }

    private void presentDialog(AlertDialogWrapper dialog1) {
        dialog1.showDialog(activity);
    }

    private void showDialogItem(SettingsItem item) {
        item.show(activity);
    }

    /**
     * Runs as the popup callback, possibly long after it was registered; if no activity is
     * registered by then, the item is not shown.
     */
    private void showWhenPopupReady(SettingsItem item) {
        if(activity != null){
            activity.runOnUiThread(() -> {
                showDialogItem(item);
            });
        }
    }

    private void showDialogItemDirect(SettingsItem item) {
        item.show(activity);
    }

    private void startDialogThread() {
        new Thread(() -> {
            showDialogActivityNow();
        }).start();
    }

    public void setInForeground(boolean newForeground) {
        this.inForeground = newForeground;
        // Each switch to the foreground starts a new thread that goes through showDialogActivity
        // even when nothing is queued. With a context present, that starts a DialogActivity, which
        // finds the queue empty and finishes in onCreate.
        if (inForeground) {
            startDialogThread();
        }
    }

    public void setActivity(Activity newActivity) {
        this.activity = newActivity;
    }

    public void enqueueDialogRequest(AlertDialogWrapper dialog) {
        dialog.setDismissed(false);
        // If the session is not ready and no activity is registered, the request is neither queued
        // nor shown.
        if (session.isReady()) {
            enqueue(dialog);
            showDialogActivity();
        } else if (activity != null){
            activity.runOnUiThread(()->{
                presentDialog(dialog);
            });
        }
    }

    public void enqueueDialogItem(SettingsItem item) {
        enqueueAndShow(item, false);
    }

    /**
     * preview only matters in the popup branch: true shows the popup at once, while false only
     * registers the callback for a later showDialogPopup.
     */
    public void enqueueAndShow(SettingsItem item, boolean preview) {
        item.setDismissed(false);
        if (session.isReady()) {
            enqueue(item);
            showDialogActivity();
        } else if (!TwiWindowManager.getContextStore().isEmpty()){
            TwiWindowManager.setDialogPopup(() -> showWhenPopupReady(item));
            if(preview){
                TwiWindowManager.showDialogPopup();
            }
        } else if (activity != null) {
            activity.runOnUiThread(()->{
                showDialogItemDirect(item);
            });
        }
    }

    public void enqueueDialogAction(ProgressBarDialog dialog) {
        dialog.setDismissed(false);
        if (session.isReady()) {
            enqueue(dialog);
            showDialogActivity();
        } else if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    dialog.showDialog(activity);
                }
            });
        }
    }

    private void showDialogActivity() {
        // A new dialog activity is started when there is no usable one, or when in the foreground
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || (inForeground && context != null))
        {
            Intent intent = new Intent();
            intent.setClass(context, DialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            // DialogActivity reads this back with getIntExtra under "session_id" and turns it into
            // the session name it looks up.
            intent.putExtra("session_id", session.getStatus());
            context.startActivity(intent);
        } else {
            // Reuse the existing dialog activity
            ((DialogActivity)activity).refreshDialogs();
        }
    }
}
