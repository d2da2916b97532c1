/*
 * Keeps a shared list of live objects and ends the app when the last one leaves, either by showing
 * a reconnect-or-exit dialog or by exiting the process. register adds an object once. unregister
 * removes it, and only the removal that empties the list first resets the biometric timeout if
 * that feature is on and then chooses between the dialog and exit. Both calls synchronize on the
 * same static Vector and do nothing while the enabled flag is false.
 */
package com.pelvaro.hdx.client;

import android.content.Context;

import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.hdx.client.accessibility.AccessibilityUtil;
import com.pelvaro.hdx.client.gui.application.ReconnectionCoordinator;
import com.pelvaro.hdx.client.util.BiometricAuthHelper;
import com.pelvaro.hdx.client.util.ReconnectDialogUtil;
import com.pelvaro.util.LogFacade;

import java.util.Vector;

public abstract class SessionExitHandler {

    /**
     * When false, register and unregister return without touching the list.
     */
    private static boolean enabled = true;
    private static Vector activeObjects = new Vector();

    public static void register(Object object) {
        if (enabled) {
            synchronized (activeObjects) {
                // contains compares with equals, so an object that is equal to one already listed
                // is not added again, and one unregister removes it.
                if (!activeObjects.contains(object)) {
                    activeObjects.addElement(object);
                }
            }
        }
    }


    private static void logCoverageSkipped() {
        LogFacade.logVerbose("JaCoCo", "Not instrumented build of HDX --- not dumping coverage data");
    }

    /**
     * System.exit ends the process, so the log call and the passthrough event must come before it;
     * the constant passed to the event is sent as is.
     */
    public static void exitApp(int exitCode, Context context) {
        logCoverageSkipped();
        AccessibilityUtil.sendPassthroughEvent(context, "Gesture passthrough off", 4194304);
        System.exit(exitCode);
    }

    public static void unregister(Object object, int exitCode, Context context) {
        if (enabled) {
            synchronized (activeObjects) {
                // Unregistering an object that is not listed does nothing, so it can never start
                // the shutdown path.
                if (activeObjects.contains(object)) {
                    activeObjects.removeElement(object);
                    // Only the transition to empty triggers shutdown: with two objects listed, the
                    // first unregister just removes one.
                    if (activeObjects.isEmpty()) {
                        BiometricAuthHelper.Actions authHelper = BiometricAuthHelper.Actions;
                        if (authHelper.isTimeoutFeatureEnabled(SessionManager.getInstance().getContext())) {
                            authHelper.sendResetTimeoutBroadcast(SessionManager.getInstance().getContext());
                        }
                        boolean isReconnectFeatureEnabled = ReconnectionCoordinator.INSTANCE.isReconnectAllowed();
                        if (isReconnectFeatureEnabled) {
                            // In this branch exitCode is not used and the process keeps running
                            // while the dialog is up.
                            ReconnectDialogUtil.showReconnectOrExitDialog(context, null);
                        } else {
                            exitApp(exitCode, context);
                        }
                    }
                }
            }
        }
    }
}
