/*
 * Runs the store authentication sequence without user interaction: SilentAuthHandler is placed in
 * AuthenticateToStoreParams as the IAuthHandler, and AuthenticateToStoreThread calls its do
 * methods stage by stage. Most stages call the stage object's executeUI with the profile data and
 * this handler's context and database, while the credentials, VPN init, subscription and app
 * policy update stages cancel their stage object instead. The static helpers build params with one
 * request flag set, run the thread through runSilentAuthentication, then read results out of
 * params, store device and app state in ProfileDatabase and react to lock or wipe states. Each
 * helper opens its own database handle and releases it before returning.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.Context;
import android.util.Log;

import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;

public class SilentAuthHandler implements IAuthHandler
{
	private static final String TAG = "SilentAuthHandler";
	/**
	 * Held for the handler's lifetime; the database handle is supplied and released by the caller,
	 * not by this class.
	 */
	Context mContext;
	ProfileDatabase mDb;
	
	public SilentAuthHandler(Context context, ProfileDatabase db) {
		mContext = context;
		mDb = db;
	}
	
	public int getInterfaceHash() {
		return -2;
	}
	
    public void doAGClearSessionState(AuthenticateToStoreThread auth)
    {
		auth.mParams.authInfo.wProfileData.clearAGSessionState(mContext, mDb, null);
    }
    /**
     * Cancels the credentials stage instead of executing it, as doVpnInit, doSubscriptionTask and
     * doAppPolicyUpdates do for their stages.
     */
    public void doGetCredentials(AuthenticateToStoreThread auth)
    {
    	auth.wASCredentials.cancel();
	}
    public void doDiscovery(AuthenticateToStoreThread auth)
    {
		auth.wASDiscovery.executeUI(auth.mParams.authInfo.wProfileData, auth.mParams.authInfo.wInternalBeacons, auth.mParams.authInfo.wExternalBeacons, null);
	}
    public void doAGAuthentication(AuthenticateToStoreThread auth)
    {
		auth.wASAccessGateway.executeUI(mContext, auth.mParams.authInfo.wProfileData, null, null, mDb, null, null);
	}
    /**
     * Copies the attempt count, attempt limit and store name from params into managedAppArgs
     * before the storefront stage receives managedAppArgs together with the challenge from
     * authInfo.
     */
    public void doStorefrontAuthentication(AuthenticateToStoreThread auth)
    {
    	auth.mParams.managedAppArgs.attempts = auth.mParams.iAttempts;
    	auth.mParams.managedAppArgs.attemptsAllowed = auth.mParams.iAttemptsAllowed;
    	auth.mParams.managedAppArgs.storeDescription = auth.mParams.authInfo.wProfileData.getProfileProxy().getProfileName();
		auth.wASStorefront.executeUI(null, auth.mParams.authInfo.wProfileData, null, null, mDb, auth.mParams.managedAppArgs, auth.mParams.authInfo.wChallenge);
	}
    public void doResourcesRetrieval(AuthenticateToStoreThread auth)
    {
		auth.wASResources.executeUI(mContext, auth.mParams.authInfo.wProfileData, null, auth.mParams.authInfo.wResourcesAddress, mDb);
	}
    public void doSTATicket(AuthenticateToStoreThread auth)
    {
		auth.wASSTATicket.executeUI(null, auth.mParams.authInfo.wProfileData,null,mDb, auth.mParams.resourceId);
	}
    public void doInitialization(AuthenticateToStoreThread auth)
    {
		auth.wASInitialize.executeUI(mContext, auth.mParams.authInfo.wProfileData, null, null);
	}
    /**
     * No upgrade step runs in silent mode.
     */
    public void doUpgrade(AuthenticateToStoreThread auth)
    {
    }
    public void doDeviceCheck(AuthenticateToStoreThread auth)
    {
		auth.wASDeviceCheck.executeUI(null, auth.mParams.authInfo.wProfileData, auth.mParams.authInfo.deviceManagementId,  auth.mParams.resourceId, null, mDb, auth.mParams.pkgName );
	}
    public void doDataSAMLToken(AuthenticateToStoreThread auth)
    {
		auth.wASDataSAMLToken.executeUI(null, auth.mParams.authInfo.wProfileData,null,mDb);
	}
    /**
     * Auth info is saved for profileId only when the run ended authenticated; after a failed run
     * this method writes nothing.
     */
    public void doTerminate(AuthenticateToStoreThread auth)
    {
		if(auth.mParams.bAuthenticated)
		{
	        MAMAuthInfo.setMAMAuthInfo(mDb, auth.mParams.profileId, auth.mParams.authInfo.wProfileData.m_dsInfo);
		}
    }
    
    /**
     * Cancels whichever stage the thread currently holds as wASCurrentState.
     */
    public void doCancel(AuthenticateToStoreThread auth)
    {
    	auth.wASCurrentState.cancel();
    }
    
    public void doVpnInit(AuthenticateToStoreThread auth)
    {
    	auth.wASVPN.cancel();
    }
    
    public void doVpnMonitoring(AuthenticateToStoreThread auth)
    {
    	//nothing to do
    }
    
    public void doSubscriptionTask(AuthenticateToStoreThread auth)
    {
    	auth.wASSubscribe.cancel();
    }
    
    public void doAppPolicyUpdates(AuthenticateToStoreThread auth)
    {
    	auth.wASResources.cancel();
    }
	
	/**
	 * Installs a new SilentAuthHandler and initializes the UI components of params before the
	 * service starts the thread; a null thread means the engine is busy, and only a warning
	 * follows. With wait true the caller blocks in join until the thread finishes, which is what
	 * lets the helpers read results from params afterwards; an interrupt ends the wait early after
	 * printing the stack trace.
	 */
	public static void runSilentAuthentication(Context context, AuthenticateToStoreParams params, boolean wait, ProfileDatabase db) {
		// flip in the auth handler
		params.authHandler = new SilentAuthHandler(context, db);
		params.initializeUIComponents(context, db);

		AuthenticateToStoreThread auth = ManagedAppHelperService.startAuthThread(context, params);
		if(null != auth) {
			auth.doResume(context);

			if(wait) {
				try {
					auth.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.w(TAG, "SilentAuth failed as Authentication Engine is busy!");
		}
	}
	
	public static DeviceAndAppStateResult getDeviceAndAppState(Context context, String pkgName, int profileId, int deviceManagementId) {
		ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(context);
		DeviceAndAppStateResult result = new DeviceAndAppStateResult();

		// Only the seventh boolean argument is true here; each helper below sets a different
		// single one of these seven flags.
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(context, null, false, false, false, false, false, false, true, 0, pkgName, false, profileId);
		
		runSilentAuthentication(context, params, true, db);
		
		result.appState = params.authInfo.appState;
		result.deviceState = params.authInfo.deviceState;
		
		// Unknown means the run produced no device verdict, so nothing is stored or acted on.
		// States are saved by enum ordinal, so reordering DeviceState or AppState changes the
		// meaning of values already stored.
		if( result.deviceState != DeviceAndAppStateResult.DeviceState.Unknown ) {
			db.setDeviceState(deviceManagementId, result.deviceState.ordinal());
			ManagedAppHelperService.handleDeviceCheckResult(context, profileId, params.startingDeviceState, result.deviceState, db);

			// Lock and Wipe both stop any running VPN; other states leave it alone.
			if(DeviceAndAppStateResult.DeviceState.Lock == params.authInfo.deviceState ||
					DeviceAndAppStateResult.DeviceState.Wipe == params.authInfo.deviceState) {
				Log.d(TAG, "Stopping any existing VPN due to device state");
				VpnServiceMessenger.instance().stopVPNService();
			}
		}
		if( result.appState != DeviceAndAppStateResult.AppState.Unknown ) {
			db.setMAMAppState(profileId, pkgName, result.appState.ordinal());
		}
		
        ProfileDatabase.releaseProfileDatabase(db);
		return result;
	}
	
	public static String getPoliciesXML(Context context, String pkgName, int profileId) {
		ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(context);
		String policies = "";
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(context, null, false, false, true, false, false, false, false, 0, pkgName, false, profileId);
		
		runSilentAuthentication(context, params, true, db);
		
		// handle the side effects of a device check
		if( params.authInfo.deviceState != DeviceAndAppStateResult.DeviceState.Unknown ) {
			// Unlike getDeviceAndAppState, the device management id is looked up here; a value of
			// -1 skips storing the state, but handleDeviceCheckResult and the VPN stop still run.
			int deviceManagementId = db.getDeviceManagementId(profileId);
			if(deviceManagementId != -1)
				db.setDeviceState(deviceManagementId, params.authInfo.deviceState.ordinal());
			ManagedAppHelperService.handleDeviceCheckResult(context, profileId, params.startingDeviceState, params.authInfo.deviceState, db);

			if(DeviceAndAppStateResult.DeviceState.Lock == params.authInfo.deviceState ||
					DeviceAndAppStateResult.DeviceState.Wipe == params.authInfo.deviceState) {
				Log.d(TAG, "Stopping any existing VPN due to device state");
				VpnServiceMessenger.instance().stopVPNService();
			}
		}
		if( params.authInfo.appState != DeviceAndAppStateResult.AppState.Unknown ) {
			db.setMAMAppState(profileId, pkgName, params.authInfo.appState.ordinal());
		}

		// An empty string is returned when the run produced no policies.
		if( params.policiesXML != null)
			policies = new String(params.policiesXML);
		
        ProfileDatabase.releaseProfileDatabase(db);
		return policies;
	}
	
	public static byte[] getDataSAMLToken(Context context, String pkgName, int profileId) {
		byte[] dataSAMLToken = new byte[0];
		ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(context);
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(context, null, false, false, false, false, true, false, false, 0, pkgName, false, profileId);
		
		runSilentAuthentication(context, params, true, db);
		
		if( params.authInfo.wDataSAMLToken != null) {
			// A clone is returned so the caller cannot change the array held in authInfo; an empty
			// array means no token was obtained.
			dataSAMLToken = params.authInfo.wDataSAMLToken.clone();
		}
		
        ProfileDatabase.releaseProfileDatabase(db);
		return dataSAMLToken;
	}
	
	public static String getSTATicket(Context context, String pkgName, int profileId) {
		String staTicket = "";
		ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(context);
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(context, null, false, false, false, false, false, true, false, 0, pkgName, false, profileId);
		
		runSilentAuthentication(context, params, true, db);
		
		// An empty string stands for no ticket.
		if( params.authInfo.wSTATicket != null) {
			staTicket = new String(params.authInfo.wSTATicket);
		}
		
        ProfileDatabase.releaseProfileDatabase(db);
		return staTicket;
	}
	
	public static void backgroundRefreshResources(Context context, String pkgName, int profileId) {
		Log.d(TAG, "backgroundRefreshResources");
		ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(context);
		AuthenticateToStoreParams params = new AuthenticateToStoreParams(context, null, false, true, false, false, false, false, false, 0, pkgName, false, profileId);
		
		// wait is false, so this returns right after the thread starts and reads no results from
		// params.
		runSilentAuthentication(context, params, false, db);
		
        ProfileDatabase.releaseProfileDatabase(db);
	}
}
