/*
 * Creates a ClientDialogManager for a launch request and subscribes to the process-wide lifecycle,
 * which reflects the whole app rather than one activity. ON_STOP and ON_START callbacks flip the
 * dialog manager's foreground flag, so it can tell whether any app UI is visible.
 */
package com.pelvaro.client.gui.windowmanager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.pelvaro.client.gui.windowmanager.clientdialog.ClientDialogManager;
import com.pelvaro.client.session.LaunchRequest;

/*
 *   @class : WindowManager
 *   @about : Observes the app's process lifecycle and tells the dialog
 *   manager when the app goes to the background or the foreground.
 *   ************************************************************************/

public class WindowManager implements LifecycleObserver {
    private LaunchRequest launchRequest;
    private ClientDialogManager dialogManager = null;

    public WindowManager (LaunchRequest launchRequest) {
        // The dialog manager must exist before addObserver, because registering an observer can
        // deliver catch-up events such as ON_START at once, and those callbacks dereference it.
        this.dialogManager = new ClientDialogManager(launchRequest);
        this.launchRequest = launchRequest;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public ClientDialogManager getDialogManager() {
        return dialogManager;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appInBackground() {
        dialogManager.setInForeground(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void appInForeground() {
        dialogManager.setInForeground(true);
    }
}
