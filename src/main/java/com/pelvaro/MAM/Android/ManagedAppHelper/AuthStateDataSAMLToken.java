/*
 * Fetches a data SAML token as one step of the store authentication state machine. execute asks
 * the IAuthHandler to start the fetch, then waits under mObject for at most TIMEOUT_MS while the
 * task callbacks store their result in mResult and call stopWaiting. On success, the encrypted
 * token, IV, expiry and timestamp are copied into authInfo, the result becomes SUCCESSFUL and the
 * logon time is recorded. A failed result is passed to setAsyncTaskResult, and no result at all
 * stops the state machine.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class AuthStateDataSAMLToken extends AuthState implements DataSAMLtokenGetTaskCallback 
{
    private static final String TAG = "AuthState:DataSAMLToken";
    /**
     * Upper bound of 10,000 ms for the wait in execute; if no callback stores a result in that
     * time, mResult stays null and the state machine stops.
     */
    private static final int TIMEOUT_MS = 10000;
    private boolean mbSuccess;
    private DataSAMLtokenGetTaskResult mResult;

    
    public void execute(AuthenticateToStoreThread instance,IAuthHandler handler)
    {
        mbSuccess = false;
        mResult = null;
        Log.d(TAG, "AuthState fetching Data SAML Token");
        synchronized(mObject)
        {
            handler.doDataSAMLToken(instance);
            waitHere(TIMEOUT_MS);
        }
        // A cancel or a timeout leaves mResult null; a failure sets mResult but not mbSuccess.
        if(mResult != null){
           if(mbSuccess)
           {
               //Store the Token
               instance.mParams.authInfo.wDataSAMLToken = mResult.m_samlEncrypt;
               instance.mParams.authInfo.samlIv = mResult.m_samlIV;
               instance.mParams.authInfo.samlExpiry = String.valueOf(mResult.m_samlExpiry);
               instance.mParams.authInfo.samlTimeStamp = String.valueOf(mResult.m_timeStamp);
               instance.mParams.bGetDataSAMLToken = false;
               instance.mParams.authInfo.wAuthResult = MAMAppInfo.AuthResult.SUCCESSFUL;
               //MAM log on completed, record the time
               instance.wdb.updateMAMLogOnOffTime(instance.mParams.profileId);
               //Go to the next Authentication State, if any
               instance.setNextOptionalAuthState();
           }
           else
           {
               // The return value of setAsyncTaskResult decides whether bGetDataSAMLToken stays
               // set.
               instance.mParams.bGetDataSAMLToken = instance.setAsyncTaskResult(mResult);
           }
        }else{
            instance.mParams.bGetDataSAMLToken = false;
            instance.setNextState(null);
        }
    }
    public void executeUI(final Activity activity, final ProfileData profileData,AsyncTaskEventHandler handler,final ProfileDatabase db)
    {
        boolean bDidIt = false;

        int dataAccountId = db.getDataAccountIdWithProfileId(profileData.getProfileRowId());
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            if(dataAccountId != -1)
            {
            }
        }

        // Nothing in this method sets bDidIt, so each call ends with stopWaiting and execute sees
        // mResult null unless a callback has already set it.
        if (!bDidIt)
        {
            stopWaiting();
        }
    }
    
    @Override
    public void onDataSAMLtokenGetTaskSucceeded(
                                                final String deviceId,
                                                final DataSAMLtokenGetTaskResult result,
                                                final ProfileData profileData)
    {
        mbSuccess = true;
        mResult = result;
        stopWaiting();
    }

    @Override
    public void onDataSAMLtokenGetTaskFailed(
                                             final DataSAMLtokenGetTaskResult result,
                                             final ProfileData profileData)
    {
        // Keeps the failed result but leaves mbSuccess false, so execute takes the
        // setAsyncTaskResult branch.
        mResult = result;
        stopWaiting();
    }

    @Override
    public void onDataSAMLtokenGetTaskCancelled(final ProfileData profileData)
    {
        // Leaves mResult null, so execute stops the state machine.
        stopWaiting();
    }

}
