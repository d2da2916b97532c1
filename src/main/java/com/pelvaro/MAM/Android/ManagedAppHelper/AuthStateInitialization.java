/*
 * Prepares the HTTP client that later auth states use. execute asks the handler to start
 * initialization and then blocks on mObject for up to 90 seconds. executeUI checks connectivity:
 * it either records an unable-to-connect result at once, or launches the startup async task with
 * this object as its callback. The callbacks store the result and the flag and call stopWaiting.
 * execute then copies the HTTP client into the profile data or ends the chain.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.pnagent.AsyncTaskLauncher;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.results.StartupInitializationTaskResult;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

public class AuthStateInitialization
	extends AuthState	
	implements AsyncTaskCallbackInterfaces.StartupInitializationCallbacks 
{
	private static final String TAG = "AuthState:Initialization";
	private static final int TIMEOUT_MS = 90000;
	
	/**
	 * Null after a cancel, or when no callback arrives; execute then ends the chain without
	 * setting an auth result.
	 */
	private StartupInitializationTaskResult mResult;
	private boolean mbSuccess;
	
	@Override
	public void execute(AuthenticateToStoreThread task, IAuthHandler handler)
	{	
		mbSuccess = false;
		mResult = null;
		synchronized(mObject)
        {
			handler.doInitialization(task);
			waitHere(TIMEOUT_MS);
        }		
		
		if(mResult != null)
		{
			// A success callback whose result carries no HTTP client is handled as a failure, so
			// this step never hands on a null client.
			if(!mbSuccess ||
				(mResult.m_httpClient == null))			
			{
				Log.e(TAG, "Failed to perform HTTP initialization");
				task.mParams.authInfo.wAuthResult = MAMAppInfo.AuthResult.NETWORK_UNAVAILABLE;
				task.setNextState(null);
			}
			else
			{
				// The client is placed on the profile data, where it is kept in m_httpClient.
				task.mParams.authInfo.wProfileData.m_httpClient = mResult.m_httpClient;
				task.setNextOptionalAuthState();
			}
		}
		else
		{
        	task.setNextState(null);
		}
	}

	public void executeUI(final Context context, final ProfileData profileData, final Handler handler, final AsyncTaskEventHandler uisink) {

        // With neither Wi-Fi nor mobile data connected, no task is launched. A result with
        // StatusUnableToConnect and mbSuccess false is stored and the wait is released at once, so
        // execute reports NETWORK_UNAVAILABLE.
        final boolean networkConnected = isNetworkConnected(context);
        if(!networkConnected) {
            Log.d(TAG, "Can not Initialize because not connected to Network.");
            mResult = new StartupInitializationTaskResult();
            mResult.mAsyncTaskStatus = AsyncTaskStatus.StatusUnableToConnect;
            mbSuccess = false;
            stopWaiting();
        } else {
            // From API level 11 the task is launched from the calling thread; below that, the
            // launch is posted to the main looper and runs there.
            if(Build.VERSION.SDK_INT >= 11) {
                AsyncTaskLauncher.launchStartupInitializationAsyncTask(profileData, context, handler, uisink, AuthStateInitialization.this);
            } else {
                Handler gingerBreadHandler = new Handler(Looper.getMainLooper());
                gingerBreadHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        AsyncTaskLauncher.launchStartupInitializationAsyncTask(profileData, context, handler, uisink, AuthStateInitialization.this);
                    }
                });
            }
        }
    }

    /**
     * Returns true if Wi-Fi is connected, and otherwise checks mobile data. A null context, or
     * both networks absent or disconnected, gives false.
     */
    public static boolean isNetworkConnected(Context aContext){

        boolean bIsConnected = false;
        if(aContext != null) {
            ConnectivityManager connManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo m3GNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if(mWifi != null)
                bIsConnected = mWifi.isConnected();
            if(!bIsConnected) {
                if(m3GNetwork != null)
                    bIsConnected = m3GNetwork.isConnected();
            }
        }
        return bIsConnected;
    }

	@Override
	public void onStartupInitializationTaskSuccess(StartupInitializationTaskResult result, ProfileData profileData)
	{
		// Only this callback sets mbSuccess to true; the failure callback sets it to false again.
		mbSuccess = true;
		mResult = result;
		stopWaiting();
		
	}
	
	@Override
	public void onStartupInitializationTaskFailureOrCancel(StartupInitializationTaskResult result, ProfileData profileData)
	{
        // A null result marks a cancel. Storing it keeps mResult null, so execute takes its
        // cancelled branch.
        if(result != null){
            Log.d(TAG, "Initialization failed with result: " + result.mAsyncTaskStatus);
        }else{
            Log.d(TAG, "Initialization was cancelled");
        }
		mResult = result;
		mbSuccess = false;
		stopWaiting();
	}
}
