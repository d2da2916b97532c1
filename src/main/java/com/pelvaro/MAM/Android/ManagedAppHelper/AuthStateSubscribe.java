/*
 * Runs the subscription step of the store authentication sequence. execute holds mObject while it
 * asks the handler to start the subscription, then waits for up to ten seconds. executeUI looks up
 * the app by MAM package name and passes it to PNAgentCore, with this object as the callback. Each
 * callback stores the result if it has one and calls stopWaiting, which pairs with the waitHere in
 * execute. Afterwards execute clears subscribeProfileId and moves the thread to the next optional
 * state, whatever the outcome.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.app.Activity;
import android.database.Cursor;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.deliveryservices.asynctasks.DSSubscriptionTask;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSSubscriptionResult;
import com.pelvaro.client.pnagent.PNAgentCore;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class AuthStateSubscribe extends AuthState implements DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback  {

    private static final String tag                           = "AuthStateSubscribe";
    private static final int TIMEOUT_MS = 10000; // 10 seconds

    DSSubscriptionTask mTask;
    DSSubscriptionResult    mResult;

    @Override
    public void execute (AuthenticateToStoreThread thread, IAuthHandler handler) {
        // Cleared at entry so that a result left from an earlier run is not seen if this wait
        // times out.
        mResult = null;
        synchronized (mObject) {
            handler.doSubscriptionTask(thread);
            waitHere(TIMEOUT_MS);
        }

        if (mResult != null) {
            
        }

        // -1 marks that no subscription is pending. This line runs after success, failure, cancel
        // and timeout alike.
        thread.mParams.subscribeProfileId = -1;
        thread.setNextOptionalAuthState();
    }

    public void executeUI(Activity activity, ProfileDatabase db, ProfileData profileData, AsyncTaskEventHandler eventHandler, String packagename, int profileId) {
        // which app being subscribed?
        Cursor c = db.getApplicationByMAMPackageName(packagename, profileId);
        // Only the first matching row is used.
        if (c.moveToFirst()) {
            int appRowId = c.getInt(c.getColumnIndex("_id"));
            profileData.m_pendingSubscriptionAppRowId = appRowId;
            profileData.m_pendingSubscriptionType     = "subscribe";
            profileData.m_pendingSubscriptionMode     = "merge";

            // When this call returns true the wait is ended here; otherwise one of the callbacks
            // below ends it.
            if (PNAgentCore.handleApplicationSubscriptionAndWorkflow(appRowId, db, profileData, activity, eventHandler, this)) {
                stopWaiting();
            }
        }
        else {
            // no matching app -- stop waiting
            stopWaiting();
        }
        // The cursor is closed on both branches, after the lookup is done.
        c.close();
    }
    
    @Override
    public void onSubscriptionSucceeded(DSSubscriptionResult result, ProfileData profileData) {
        mResult = result;
        stopWaiting();
    }

    @Override
    public void onSubscriptionFailed(DSSubscriptionResult result, ProfileData profileData) {
        // NB the callback is receiving a DSSubscriptionResult, not the DSSubscriptionTask we're waiting for.
        mResult = result;
        stopWaiting();
    }

    @Override
    public void onSubscriptionCancelled(ProfileData profileData) {
        // No result is stored, so mResult stays null from the reset in execute.
        stopWaiting();
    }
}
