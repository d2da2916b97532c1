/*
 * Runs as an Android Service that sets up the SessionManager singleton when created and stops
 * itself when told the service was killed. onCreate gives the singleton the application and its
 * context, then registers this service as a state listener on the renderer. That registration is
 * what lets onServiceKilled be called, and it then calls stopSelf. The other lifecycle callbacks
 * log the client id taken from the intent extras.
 */
package com.pelvaro.client.sessionmanager.sessionManagerMaster;

import app.remote.StateListener;
import app.remote.BinderHelper;

import android.app.Service;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.IBinder;

import com.pelvaro.client.sessionmanager.SessionManager;
import com.pelvaro.util.LogFacade;

public class SMService extends Service implements StateListener {

    private static String logTag = "RemoteService";


    /**
     * Returns -1 when the intent has no extras; when extras exist but lack SMCLIENTID,
     * Bundle.getLong gives 0.
     */
    private long getClientId(Intent intent) {
        BaseBundle bundle;
        bundle = intent.getExtras();
        return bundle != null ? bundle.getLong("SMCLIENTID") : -1;
    }

    @Override
    public void onServiceKilled() {
        LogFacade.logInfo(logTag, "SErvice killed");
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogFacade.logInfo(logTag, "bind smClientId:" + getClientId(intent));
        intent.getExtras();
        return BinderHelper.toBinder(0, null);
    }

    /**
     * Called by the system when the service is first created.  Do not call this method directly.
     */
    @Override
    public void onCreate() {
        SessionManager sm = SessionManager.getInstance();
        sm.setApplication(getApplication());
        sm.setContext(getApplicationContext());
        sm.getRenderer().addStateListener(this);
    }

    @Override
    public void onDestroy() {
        LogFacade.logInfo(logTag, "onDestroy");
        super.onDestroy();

    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        LogFacade.logInfo(logTag, "onRebind service smClientId:" + getClientId(intent));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogFacade.logInfo(logTag, "onStartCommand startId= " + startId + "flags=" + flags + "smClientId:" + getClientId(intent));
        // If the process is killed after this returns, the system does not recreate the service
        // unless new start requests arrive.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        LogFacade.logInfo(logTag, "onUnbind smClientId:" + getClientId(intent));
        // Returning false means later binding clients go through onBind rather than onRebind.
        return false;
    }
}
