/*
 * Creates one DialogManager per session and keeps its foreground flag in step with the whole app
 * process: ON_START sets it true and ON_STOP sets it false through the two annotated callbacks.
 * The observer is registered by a Runnable posted to the main looper, because androidx lifecycle
 * observers must be added on the main thread, so the constructor itself may run on any thread.
 */
package com.pelvaro.hdx.client.gui.windowmanager;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.DialogManager;
import com.pelvaro.hdx.client.session.SessionSettings;

import java.util.function.Supplier;

public class CtxWindowManager  implements LifecycleObserver {

    public CtxWindowManager(SessionSettings sessionSettings) {
        dialogManager = new DialogManager(sessionSettings);
        session = sessionSettings;
        final CtxWindowManager cw = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                cw.registerLifecycleObserver();
            }
        });
    }

    /**
     * Read only when the posted registration runs, so a replacement assigned after construction
     * but before that Runnable runs is the owner that gets observed.
     */
    public Supplier<LifecycleOwner> lifecycleOwnerSupplier = () -> getProcessLifecycleOwner();

    private DialogManager dialogManager = null;

    public DialogManager getDialogManager() {
        return this.dialogManager;
    }

    private static LifecycleOwner getProcessLifecycleOwner() {
        return ProcessLifecycleOwner.get();
    }

    private void registerLifecycleObserver() {
        lifecycleOwnerSupplier.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appInBackground() {
        dialogManager.setInForeground(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void appInForeground() {
        dialogManager.setInForeground(true);
    }

    private SessionSettings session;
}
