/*
 * Obtains an STA ticket for a resource and stores it on the auth info. execute asks the handler to
 * start the request and waits up to 10 seconds on mObject. executeUI looks up the device
 * management entry and the ticket service address in the profile database, then launches a
 * DSGetSTATokenTask. This object receives its success, failure or cancel callback, which fills
 * mResult and mbSuccess and releases the wait.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.deliveryservices.asynctasks.DSGetSTATokenTask;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSGetSTATicketParams;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSSTATicketResult;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class AuthStateSTATicket
	extends AuthState
	implements AsyncTaskCallbackInterfaces.GetSTATokenCallbacks
{
	private static final String TAG = "AuthState:STAToken";
	private static final int TIMEOUT_MS = 10000;
	
	private DSSTATicketResult mResult;
	private boolean mbSuccess;	
	
	@Override
	public void execute(AuthenticateToStoreThread task, IAuthHandler handler)
	{	
		mbSuccess = false;
		mResult = null;
		
		synchronized(mObject)
        {
			handler.doSTATicket(task);
			waitHere(TIMEOUT_MS);
        }		
		if(mResult != null)
		{
			// On success the ticket is stored, the flag is cleared so it is not requested again,
			// and the profile's log on/off time is updated before the chain continues.
			if(mbSuccess)
			{
				task.mParams.bGetSTATicket = false;
				task.mParams.authInfo.wSTATicket = mResult.m_token;
				task.mParams.authInfo.wAuthResult = MAMAppInfo.AuthResult.SUCCESSFUL;
				task.wdb.updateMAMLogOnOffTime(task.mParams.profileId);
				task.setNextOptionalAuthState();
			}
			else
			{
				// Whether to ask again is left to setAsyncTaskResult; no next state is chosen
				// here.
				task.mParams.bGetSTATicket = task.setAsyncTaskResult(mResult);
			}
		}
		else
		{
			// Reached after a cancel, a missing configuration in executeUI, or no callback at all.
			// The ticket is skipped and the chain continues.
			task.mParams.bGetSTATicket = false;
			task.setNextOptionalAuthState();
		}
	}

	protected void executeUI(final Activity activity, final ProfileData profileData, final AsyncTaskEventHandler handler, final ProfileDatabase wdb, final String resourceID) {
        boolean bDidIt = false;
        // The device management id is found from the profile's row id; the ticket service address
        // and the device id are then read by that id.
        int deviceId = wdb.getDeviceManagementId(profileData.getProfileRowId());
        Log.d(TAG, "STATicket ResourceID=" + resourceID + " deviceId=" + deviceId);

        // An id of -1 means no services information is stored for this profile, so no request is
        // made.
        if(deviceId != -1)
        {
            String STATicketServiceURL = wdb.getSTATicketServiceAddress(deviceId);
            if(!TextUtils.isEmpty(STATicketServiceURL))
            {
                profileData.m_dsInfo.staTicketServiceUrl = STATicketServiceURL;
                profileData.m_dsInfo.deviceMgmtInfo.deviceId = wdb.getDeviceId(deviceId);
                // Before the parameters are built, the URL is stored on the profile's DS info and
                // the device id read for this entry is set.
                DSGetSTATicketParams staparams = new DSGetSTATicketParams(profileData.m_dsInfo, STATicketServiceURL, resourceID);

                DSGetSTATokenTask aTask = new DSGetSTATokenTask(handler, this, profileData);
                DelegatingAsyncTask.create(aTask, IAsyncTask.Impl.getTaskLogger("DSGetSTAToken.")).execute(staparams);
                bDidIt = true;
            }
            else
            {
                Log.e(TAG, "STA Ticket Service has not been configured for this profile");
            }
        }
        else
        {
            Log.e(TAG, "Services information not available for this profile");
        }
        // When no task was launched, the wait is released here so that execute does not sit out
        // the full timeout; mResult then stays null.
        if(!bDidIt)
        {
            stopWaiting();
        }
    }

	@Override
	public void onGetSTATokenTaskSuccess(DSSTATicketResult result, ProfileData profileData)
	{
		mbSuccess = true;
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onGetSTATokenTaskFailure(DSSTATicketResult result, ProfileData profileData)
	{
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onGetSTATokenTaskCancelled(ProfileData profileData)
	{
		stopWaiting();
	}
}
