/*
 * Keeps process-wide session state in a lazily created singleton: application, context, first
 * SessionInfo loaded and a launch HandlerThread. launchIca loads the activity's session info,
 * records the DeX flag in the intent, and may create a TWI splash window. It then runs the launch
 * on a new background thread. That thread asks SessionManagerClient to launch, finishes the
 * activity unless a splash window was created, and requests close. cleanup stops the engine and
 * renderer singletons and quits the launch thread.
 */
package com.pelvaro.client.sessionmanager;

import app.session.SessionManagerClient;

import jalmenix.SessionManagerMaster;

import app.multiprocess.MultiprocessSharedPreferences;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.util.LogFacade;

/** Session manager singleton. */

public class SessionManager {
    private static String logTag = "SessionManager";
    private Application application;

    private Context appContext;
    private static HandlerThread launchThread;
    private static Handler launchHandler;
    private SessionInfo sessionInfo = null;
    /**
     * Package-private and read directly by launchAndFinish. That works because launchIca calls
     * getInstance before posting the launch.
     */
    static SessionManager instance;

    /** Get singleton instance. */
    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    private SessionManager() {
    }

    /**
     * Always returns 1.
     */
    public static int getSessionType() {
        int type;
        type = 1;
        return type;
    }

    private SessionInfo createSessionInfo(Activity activity) {
        // Only the first loaded SessionInfo is kept, and later loads are only logged against it.
        // The caller always gets the new load.
        SessionInfo activityInfo = SessionInfo.Companion.loadSessionInfo(activity);
        if (sessionInfo == null)
            sessionInfo = activityInfo;
        else
            sessionInfo.logDifferences(activityInfo);
        return activityInfo;
    }

    private static void launchAndFinish(
        final Intent intent,
        final Activity activity,
        final boolean animateLauncher
    ) {
        // A failed launch is only logged. The activity finish and requestClose below still run.
        try {
            SessionManager.instance.getSessionEngine().launchIca(intent);
        } catch (Exception e) {
            LogFacade.logError(logTag, "Error message : " + LogFacade.describeThrowable(e));
        }
        // Only close the activity if we haven't created TWI splash window
        if (activity != null && !animateLauncher)
            activity.finish();
        // Runs whether or not launchIca succeeded.
        SessionManager.instance.getSessionEngine().requestClose();
    }

    /** Launch a session in a background thread and then finish current activity unless a TWI splash window was created. */
    public static void launchIca(final Activity activity, final Intent intent) {
        LogFacade.logVerbose(logTag, "launchICA, ica string: " + ICAProfile.getIcaFileFromIntent(intent));
        SessionInfo activityInfo = SessionManager.getInstance().createSessionInfo(activity);
        intent.putExtra("SESSION_LAUNCHED_ON_DEX", activityInfo.isDexModeEnabled());
        // True when a TWI splash window was created; launchAndFinish then leaves the activity
        // open.
        final boolean animateLauncher = TwiWindowManager.initAndCreateTwiSplashWindowIfApplicable(activity, activityInfo);

        Runnable runLaunchIca = () -> launchAndFinish(intent, activity, animateLauncher);

        // Each launch starts a new thread. The static fields keep the latest one, which cleanup
        // quits.
        launchThread = new HandlerThread("LaunchICA");
        launchThread.start();

        launchHandler = new Handler(launchThread.getLooper());
        // The launch runs on launchThread, not on the caller's thread.
        launchHandler.post(runLaunchIca);
    }

    /** Cleanup app launcher specific resources. */
    public void cleanup() {
        LogFacade.logVerbose(logTag, "cleanup: ");
        // Cleanup session engine singleton instance.
        SessionManagerClient.stopInstance();
        // Shutdown renderer singleton instance.
        SessionManagerMaster.shutdown();
        // Cleanup Launch handle thread
        if (launchThread != null)
            launchThread.quit();
    }

    /** Get session engine singleton. */
    public SessionManagerClient getSessionEngine() {
        return SessionManagerClient.getInstance();
    }

    /** Get renderer singleton. */
    public SessionManagerMaster getRenderer() {
        return SessionManagerMaster.getInstance();
    }

    /** Set application context. Once non-null it cannot be updated. */
    public synchronized void setContext(Context appCtx) {
        // The first non-null context wins and later calls are ignored. Passing null leaves it
        // unset.
        if (appContext == null) {
            appContext = appCtx;
        }
    }

    /** Get application context. */
    public synchronized Context getContext() {
        return appContext;
    }

    public MultiprocessSharedPreferences getPreferences(String keyName) {
        // Uses appContext, which is null until setContext has been called.
        return MultiprocessPreferenceHelper.getPreferences(appContext, keyName);
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /** Get application. */
    public Application getApplication() {
        return application;
    }

    public boolean hasSession() {
        // Reads the first SessionInfo stored by createSessionInfo, so it stays false until
        // launchIca has run.
        return (sessionInfo != null && sessionInfo.isApp());
    }
}
