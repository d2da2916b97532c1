/*
 * Authenticates the user to the Storefront and picks the next auth state from the type of token
 * requested. execute copies the attempt counters and app details into managedAppArgs, asks the
 * handler to start authentication, and waits on mObject with no timeout argument. executeUI builds
 * the auto-login map from the profile's user name and password and starts StorefrontAuthenticator
 * with this object as its callback. Once a callback releases the wait, onSuccess routes to the
 * resources, STA ticket, data token or app policies state. onFailure chooses between trying again
 * and ending the chain.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.authmanager.storefront.ManagedAppArgs;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthResult;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthenticator;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.gui.ReceiverConfigManager;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AuthStateStorefront
	extends AuthState
	implements StorefrontAuthenticator.StorefrontAuthCallback
{

	private static final String TAG = "AuthState:Storefront";

	private StorefrontAuthResult mResult;
	private boolean mbSuccess;
	/**
	 * execute does not reset this flag, so the clear-tokens retry happens at most once for the
	 * life of this object.
	 */
	private boolean mbClearedTokensOnce = false;
	
	@Override
	public void execute(AuthenticateToStoreThread task, IAuthHandler handler)
	{
		Log.d(TAG, "Executing");
		mbSuccess = false;
		mResult = null;
		
		// Setting the arguments from the task					
		task.mParams.managedAppArgs.attempts = task.mParams.iAttempts;
		task.mParams.managedAppArgs.attemptsAllowed = task.mParams.iAttemptsAllowed;
		task.mParams.managedAppArgs.storeDescription = task.mParams.authInfo.wProfileData.getProfileProxy().getProfileName();
		task.mParams.managedAppArgs.appIcon = task.mParams.appIcon;
		task.mParams.managedAppArgs.appName = task.mParams.appName;
		// Unlike the other states, this one calls waitHere without a timeout value.
		synchronized(mObject)
        {
			handler.doStorefrontAuthentication(task);
			waitHere();	
        }			

		if(mResult != null)
		{
			if(mbSuccess)
			{
				onSuccess(task);
			}
			else
			{
				onFailure(task);
			}
		}
		else
		{
			// Reached on a cancel callback. Passing null sets all the storefront info in one call,
			// and then the chain ends.
			task.mParams.authInfo.setStorefrontAuthInfo(null);	// this call will set all the storefront info at once
			task.setNextState(null);
		}
	}
	
	private void onSuccess(AuthenticateToStoreThread task)
	{
		task.mParams.authInfo.setAuthResult(MAMAppInfo.AuthResult.SUCCESSFUL);
		task.mParams.authInfo.setStorefrontAuthInfo(mResult);
		task.mParams.bAuthenticated = true;
		// The next state follows the authentication type the auth info reports once the result has
		// been stored on it.
		StorefrontInformation.AuthenticationType authType = task.mParams.authInfo.getDSResourcesAuthenticationType();
		switch(authType)
		{
			// This type ends the chain even though authentication succeeded.
			case AuthenticateForAccountServiceToken:
				Log.d(TAG, "AuthenticateForAccountService not used or implemented by MAM");				
				task.setNextState(null);
				break;
				
			case AuthenticateForResourcesToken:
				task.setNextState(task.wASResources);
				break;
				
			case AuthenticateForSTATicketServiceToken:
				task.setNextState(task.wASSTATicket);
				break;
				
			case AuthenticateForDataServiceToken:
				task.setNextState(task.wASDataSAMLToken);
				break;
			case AuthenticateForPolicyServiceToken:
				task.setNextState(task.wASAppPolicies);
				break;
				
			default:
				Log.e(TAG, "Got unknown response from storefront authentication attempt");
				task.setNextState(null);
				break;
		}
	}
	public void onFailure(AuthenticateToStoreThread task)
	{		
		// The status returned while storing the result picks one of the three failure branches.
		AsyncTaskStatus status = task.mParams.authInfo.setStorefrontAuthInfo(mResult);	// this call will set all the storefront info at once

		if(status == AsyncTaskStatus.StatusBadCredentials)
		{
			task.mParams.authInfo.setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
			if(task.mParams.authInfo.wProfileData.m_password != null)
			{
				Log.e(TAG, "Credential Error... clearing password");
				// The password chars are zeroed before the reference is dropped, so the array no
				// longer holds the old password.
				Arrays.fill(task.mParams.authInfo.wProfileData.m_password, (char)0);
				task.mParams.authInfo.wProfileData.m_password = null;
			}
			
			// take the attempt count back from the authentication arguments
			task.mParams.iAttempts = task.mParams.managedAppArgs.attempts;
			// For example, with iAttemptsAllowed 3 and attempts coming back as 3, the chain ends;
			// at 2 it moves on to the next optional state instead.
			if(task.mParams.iAttempts >= task.mParams.iAttemptsAllowed)
			{
				task.setNextState(null);
			}
			else
			{
				task.setNextOptionalAuthState();
			}
		}
		else if(status == AsyncTaskStatus.StatusErrorUnAuthorizedTokenResponse && !mbClearedTokensOnce)
		{
			// An unauthorized token response clears the tokens and retries once. A later one falls
			// through to the generic Storefront error below.
			Log.d(TAG, "Primary token invalid, clearing tokens and retrying");
			mbClearedTokensOnce = true;
			task.mParams.authInfo.wProfileData.m_dsInfo.clearTokens(task.wdb, task.mParams.profileId);
			task.setNextOptionalAuthState();
		}
		else
		{
			Log.e(TAG, "Failed to authenticate to Storefront");
			task.mParams.authInfo.setAuthResult(MAMAppInfo.AuthResult.STOREFRONT_ERROR);
			task.setNextState(null);
		}
	}
	
	/**
	 * generate autologin parameters from pre-filled username and password.
	 */		
	static Map<String, String> createDataMap(ProfileData profileData)
	{
		// Keys are added only when the data is present, so an empty map means there is neither a
		// user name nor a password.
		Map<String, String> dataMap = new HashMap<String, String>();

	    // Username.
	    if (!TextUtils.isEmpty(profileData.m_userName)) 
	    {
	        // With multi-domain enabled, prefix the domain to a username that is not in UPN form
	        if (ReceiverConfigManager.getConfig().GetMultiDomain() && !TextUtils.isEmpty(profileData.m_domain) && !profileData.m_userName.contains("@")) 
	        {
	        	dataMap.put("username", profileData.m_domain.concat("\\").concat(profileData.m_userName));
	        }
	        else
	        {
	        	dataMap.put("username", profileData.m_userName);    
	        }
	    }

	    if (profileData.m_password != null)
	    {
	    	// The password is copied into a String for the map; the char array in the profile data
	    	// is left untouched.
	    	dataMap.put("password", new String(profileData.m_password));
	    }

	    return dataMap;
	}

	public void executeUI(final Activity activity, final ProfileData profileData, final AsyncTaskEventHandler handler, final AsyncTaskEventSinks.UIEventSink uisink, final ProfileDatabase wdb, final ManagedAppArgs managedAppArgs, final CitrixAuthChallenge citrixAuthChallenge)
	{
		Map<String, String> dataMap = createDataMap(profileData);
		// The map and the profile's HTTP client are passed through with this object as the
		// callback; the final false is passed unchanged.
		StorefrontAuthenticator.authenticateWithStorefront(profileData, profileData.m_httpClient, citrixAuthChallenge, dataMap, activity, uisink, this, managedAppArgs, false);
	}

	@Override
	public void onStorefrontAuthSucceeded(ProfileData profileData, StorefrontAuthResult result)
	{
		mbSuccess = true;
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onStorefrontAuthFailed(ProfileData profileData, StorefrontAuthResult result)
	{
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onStorefrontAuthCancelled(ProfileData profileData)
	{
		// A cancel leaves mResult null, so execute ends the chain.
		stopWaiting();
	}
}
