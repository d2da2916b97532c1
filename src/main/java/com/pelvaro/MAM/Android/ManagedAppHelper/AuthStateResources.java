/*
 * Downloads the store resources for the profile and then applies the app policy updates, as one
 * auth state. execute waits on mObject twice. The first wait is for a resources callback after
 * handler.doResourcesRetrieval. The second happens only on success, and lasts until
 * appPoliciesUpdates writes the policies to the profile database and releases it.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.Context;
import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSResourcesResult;
import com.pelvaro.client.pnagent.AsyncTaskLauncher;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class AuthStateResources
	extends AuthState
	implements DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback
{
	private static final String TAG = "AuthState:Resources";
	private static final int TIMEOUT_MS = 90000;
	
	private DSResourcesResult mResult;
	private boolean mbSuccess;

	@Override
	public void execute(AuthenticateToStoreThread task, IAuthHandler handler)
	{	
		Log.d(TAG, "Executing");
		mbSuccess = false;
		mResult = null;

		synchronized(mObject)
        {
			handler.doResourcesRetrieval(task);
			waitHere(TIMEOUT_MS);
        }

		if(mResult != null)
		{
			// Success marks the auth as SUCCESSFUL and flips the flags so that resources are not
			// fetched again in this run.
			if(mbSuccess)
			{
				task.mParams.authInfo.wAuthResult = MAMAppInfo.AuthResult.SUCCESSFUL;
				task.mParams.bGetResources = false;
				task.mParams.bGotResources = true;
				
				// The second wait uses the same lock and timeout; it ends when appPoliciesUpdates
				// calls stopWaiting.
				synchronized(mObject)
				{
					handler.doAppPolicyUpdates(task);
					waitHere(TIMEOUT_MS);
				}					
				task.setNextOptionalAuthState();
			}
			else
			{
				// setAsyncTaskResult decides whether another fetch is wanted; when it returns
				// false, the refresh is marked UNAVAILABLE. This branch chooses no next state.
				task.mParams.bGetResources = task.setAsyncTaskResult(mResult);
				if(!task.mParams.bGetResources)
				{
					task.mParams.authInfo.wRefreshResult = MAMAppInfo.RefreshResult.UNAVAILABLE;
				}
			}
		}
		else
		{
			// After a cancel, or when no callback arrives, the fetch is dropped and the chain
			// moves on.
			task.mParams.bGetResources = false;
			task.setNextOptionalAuthState();
		}
	}

	public void executeUI(Context context, final ProfileData profileData, final AsyncTaskEventHandler handler, final String resourcesUrl, final ProfileDatabase wdb) {
		AsyncTaskLauncher.launchGetResourcesDeliveryServicesTask(profileData, wdb, context, handler, resourcesUrl, this);
	}
	public void appPoliciesUpdates(final ProfileData profileData, final ProfileDatabase wdb) {
		// Updates the policies for the profile's database row, then releases the wait in execute.
		wdb.updateMAMAppPolicies(profileData.getProfileRowId());
		stopWaiting();
	}

	@Override
	public void onResourcesDownloadSucceeded(DSResourcesResult result, ProfileData profileObject)
	{
		mbSuccess = true;
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onResourcesDownloadFailed(DSResourcesResult result, ProfileData profileObject)
	{
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onResourcesDownloadCancelled(ProfileData profileData)
	{
		stopWaiting();
	}
}
