/*
 * Works out whether the device is inside or outside the network before authentication goes on, as
 * one step of the auth state chain. execute runs on the worker thread. For profile types 3 and 4
 * it asks the handler to start discovery, blocks on mObject for up to TIMEOUT_MS, and then reads
 * mResult and mbSuccess. The location callbacks fill in those two fields before they call
 * stopWaiting. executeUI starts the detection: it answers at once when a VPN is connected, or else
 * passes the beacon lists to NetworkLocationDiscovery with this object as the callback.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.networklocation.Beacon;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscovery;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;

import java.util.ArrayList;

public class AuthStateDiscovery
	extends AuthState
	implements NetworkLocationDiscovery.NetworkLocationCallback
{
	private static final String TAG = "AuthStateDiscovery";
	/**
	 * Upper bound in milliseconds on the wait for a discovery callback, which is 32 seconds.
	 */
	private static final int TIMEOUT_MS = 32000;
	
	/**
	 * Stays null until a success or failure callback arrives; a cancel callback leaves it null,
	 * and execute treats that as cancelled.
	 */
	NetworkLocationDiscoveryResult mResult;
	private boolean mbSuccess;
	
	@SuppressWarnings("incomplete-switch")
	@Override
	public void execute(AuthenticateToStoreThread task, IAuthHandler handler)
	{
		// Both outputs are cleared first so that a value left by an earlier call of execute is not
		// read as this run's outcome.
		mbSuccess = false;
		mResult = null;
		if((task.mParams.authInfo.wProfileType == 3) 
			|| (task.mParams.authInfo.wProfileType == 4))
		{
			// The discovery request is issued while holding mObject, and the wait follows in the
			// same block; one of the three callbacks below ends it through stopWaiting.
			synchronized(mObject)
	        {
				handler.doDiscovery(task);
				waitHere(TIMEOUT_MS);
	        }
			
			if(mResult != null)
			{
				// A failure callback supplies a result without setting mbSuccess, so the chain
				// still moves on to the next optional state, carrying NETWORK_LOCATION_ERROR.
				if(!mbSuccess)
	            {
					Log.e(TAG, "Failed to determine location, assuming outside, determined location = " + mResult.newLocation);
					task.mParams.authInfo.setAuthResult(MAMAppInfo.AuthResult.NETWORK_LOCATION_ERROR);		                    
	            }
	            else
	            {
	            	// The location is saved by name in the profile database and is also set on the
	            	// in-memory auth info.
	            	task.wdb.setMAMNetworkLocation(task.mParams.profileId, mResult.newLocation.name());
	            	task.mParams.authInfo.setNetworkLocation(mResult.newLocation);
	            	switch(mResult.newLocation)
	            	{
		                case Outside:
		                    // Use the AG authentication result held on the auth info's profile data.
		                	AgAuthResult agAuthResult = task.mParams.authInfo.wProfileData.m_agInfo.m_authResult;
		                	// When the profile data holds no AG result, the existing agAuthInfo is
		                	// left as it is.
		                	if(agAuthResult != null)
		                	{
		                		task.mParams.authInfo.wProfileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(
									true,
									agAuthResult.getUrlRewriter(),
			                		agAuthResult.getCookies()
									);		                		
		                	}		                		
		                    break;

		                case Inside:
		                    task.mParams.authInfo.wProfileData.m_dsInfo.agAuthInfo.bUsingAG = false;
		                    break;
		
		                default:
		                    Log.d(TAG, "Network discovery returns " + mResult.newLocation.name());
		                    break;
	            	}
	            }
				// Reached after both success and failure callbacks.
				task.setNextOptionalAuthState();
			}
			else
			{
				Log.e(TAG, "Cancelled");
				// Reached on a cancel callback, or when the wait ends with no callback. The
				// location becomes Unknown, and a null next state ends the chain.
				task.mParams.authInfo.setNetworkLocation(NetworkLocationDiscoveryResult.NetworkLocation.Unknown);
				task.mParams.authInfo.setAuthResult(MAMAppInfo.AuthResult.NETWORK_LOCATION_ERROR);		                    
				task.setNextState(null);			
			}
		}
		else if(task.mParams.authInfo.wProfileType == 2)
		{
			// Type 2 skips discovery and is always treated as Inside, so no wait happens.
			Log.d(TAG, "Network location set to Inside because profile type is Storefront");
			task.mParams.authInfo.setNetworkLocation(NetworkLocationDiscoveryResult.NetworkLocation.Inside);
			task.setNextOptionalAuthState();
		}
		else
		{
			Log.e(TAG, "Invalid profile type = " + task.mParams.authInfo.wProfileType);
			task.mParams.authInfo.setAuthResult(MAMAppInfo.AuthResult.PROFILE_INVALID);
			task.setNextState(null);
		}	
	}
	
	public void executeUI(ProfileData profileData,
			ArrayList<Beacon> internalBeacons,
			ArrayList<Beacon> externalBeacons,
			AsyncTaskEventHandler handler
			)
    {

        // Over a connected VPN the beacons are not probed. The profile is marked Outside and the
        // success callback is invoked directly on this thread, which ends the wait in execute.
        if(VpnServiceMessenger.instance().isConnected() == true)
        {
            Log.d(TAG, "NetworkLocationDiscoveryTask over vpn, returning outside");

            profileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Outside;
            NetworkLocationDiscoveryResult result = new NetworkLocationDiscoveryResult();
            result.previousLocation = profileData.m_dsInfo.networkLocation;
            result.newLocation = NetworkLocationDiscoveryResult.NetworkLocation.Outside;

            onLocationDetectionSucceeded(result, profileData);
        }
        else
        {            
        	// The profile's current location goes in as the starting point. The two numeric
        	// arguments are passed through unchanged, and this object receives the outcome.
        	NetworkLocationDiscovery.determineNetworkLocationUsingBeacons(
					profileData,
					internalBeacons,
					externalBeacons,
					profileData.m_dsInfo.networkLocation,
					5000,
					10000,
					handler,
					this
					);        	
        }
    }

	@Override
	public void onLocationDetectionSucceeded(NetworkLocationDiscoveryResult result, ProfileData profileData)
	{
		// Success is the only path that sets mbSuccess.
		mbSuccess = true;
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onLocationDetectionFailed(NetworkLocationDiscoveryResult result, ProfileData profileData)
	{
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onLocationDetectionCancelled(ProfileData profileData)
	{
		stopWaiting();
	}

}
