/*
 * Runs one authentication request as a state machine on its own thread. The constructor normalises
 * the request parameters, builds one instance of each auth state and starts at the initialization
 * state. run() executes the current state with the request's handler, then moves to whatever is in
 * wASNextState, and stops when that is null or an exit or abort is requested. States report task
 * outcomes through the setAsyncTaskResult overloads, which map each status to a next state, and
 * through setNextOptionalAuthState, which picks the next step from the request flags and the
 * stored profile data. doPause, doResume, doExit and doAbort steer the loop from other threads
 * through a shared ConditionVariable.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.Context;
import android.os.ConditionVariable;
import android.util.Log;

import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSDownloadAccountRecordTaskResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSPoliciesResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSResourcesResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSSTATicketResult;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceStateCheckTaskResult;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.Serializable;

import org.apache.http.HttpEntity;

public final class AuthenticateToStoreThread extends Thread implements Serializable{

	protected AuthenticateToStoreParams mParams;
	protected ProfileDatabase wdb;
	/**
	 * The default ConditionVariable starts closed, so run() waits before its first state until
	 * doResume, doExit or doAbort opens it.
	 */
	protected ConditionVariable wPaused;
	/**
	 * Set by doExit and doAbort. It is checked both before and after the wait so that a woken loop
	 * does not run another state.
	 */
	private boolean wKillThread;

	/**
	 * True only when a device check is the sole request. setNextOptionalAuthState tests it after
	 * the device-check branch, so it stops the run only once mParams.bDeviceCheck is false again.
	 */
	private boolean bJustTheCheckPlease;
	/**
	 * Set when discovery is scheduled. Once it is set, a later IO exception ends the run instead
	 * of retrying with discovery.
	 */
	boolean bDidDiscovery;
	/**
	 * Forces the gateway branch on the next outside pass even when cookie and gateway data are
	 * present. It is set on the first invalid-cookie result and cleared when the gateway state is
	 * chosen.
	 */
	boolean bDoAGAuth;
	/**
	 * Counts invalid AG cookie results. Only the first one clears the AG session and forces
	 * gateway authentication.
	 */
	private int wInvalidCookieCounter;

	private static final long serialVersionUID = 1L;
	private static final String TAG = "AuthenticateToStoreThread";
	
	protected HttpEntity wHttpEntity;
	
	public AuthenticateToStoreThread( AuthenticateToStoreParams pParams)
	{
		wKillThread = false;
		bJustTheCheckPlease = false;
		bDidDiscovery = false;
		bDoAGAuth = false;
		wInvalidCookieCounter = 0;
        
		mParams = pParams;
        // Resets the attempt count so each new thread starts from zero with the same params
        // object.
        mParams.iAttempts = 0;

        wPaused = new ConditionVariable();
        wdb =  ProfileDatabase.obtainProfileDatabase(pParams.context);  // Keep the database open for the duration of the authentication.

        Log.d (TAG,"Params:" +
        		"  VPN="+mParams.bVPN +
        		" devchk="+mParams.bDeviceCheck +
        		" resources="+mParams.bGetResources +
        		" policies="+mParams.bGetPolicies + 
        		" sta="+mParams.bGetSTATicket + 
        		" saml="+mParams.bGetDataSAMLToken +
        		" upgrade="+mParams.bUpgrade +
        		" subscribe="+mParams.subscribeProfileId
        		);
        
		if( mParams.bUpgrade)
		{
			mParams.appBuffer = new byte[4096];
		}
        
        wASInitialize = new AuthStateInitialization();
        wASDiscovery = new AuthStateDiscovery();
        wASAccessGateway = new AuthStateAccessGateway();
        wASStorefront = new AuthStateStorefront();
        wASResources = new AuthStateResources();
        wASCredentials = new AuthStateCredentials();
        wASAppOpen = new AuthStateAppOpen();
        wASAppDownload = new AuthStateAppDownload();
        wASDataSAMLToken = new AuthStateDataSAMLToken();
        wASSTATicket = new AuthStateSTATicket();
        wASDeviceCheck = new AuthStateDeviceCheck();
        wASAppPolicies = new AuthStateAppPolicies();
        wASVPN = new AuthStateVPN();
        wASSubscribe = new AuthStateSubscribe();
        
        wASCurrentState = wASInitialize;           // Start at the beginning.

        if( mParams.profileId == -1)
        {
        	mParams.profileId = mParams.subscribeProfileId;  // If no actual profileId, then just use the subscribeProfileId to authenticate.
        }
        
        // A subscribe request always fetches resources. setNextOptionalAuthState checks resources
        // before subscribe, so they come first.
        if( mParams.subscribeProfileId != -1)
        {
        	mParams.bGetResources = true;
        }
        
        // The app and device states loaded here become the starting values. If no profile is known
        // or loading fails, the starting values stay as passed in.
        if( (mParams.profileId != -1) && (mParams.authInfo.loadFromDatabase( mParams.context, mParams.profileId)))
        {
        	// set the started state
        	mParams.startingAppState = mParams.authInfo.appState;
        	mParams.startingDeviceState = mParams.authInfo.deviceState;
        }
        
        // if every thing is false then that is bJustTheCheckPlease...
        // UNLESS device check was specifically asked for
        
        bJustTheCheckPlease = !mParams.bGetResources &&
									!mParams.bGetPolicies &&
									!mParams.bGetSTATicket &&
									!mParams.bGetDataSAMLToken &&
									!mParams.bUpgrade &&
									mParams.bDeviceCheck &&
									!mParams.bVPN &&
									(mParams.subscribeProfileId == -1);  // don't ever check for just the check pls if subscribe
        
	}

	// these functions are for controling the thread
	
	public boolean doPause(){
		// Closing only affects the next block() in run(). A state that is already executing
		// finishes first.
		wPaused.close();
		return true;
	}
	
	public boolean doResume(Context pContext ){
		// Opening releases a run loop waiting in block(). The context argument is not used here.
		wPaused.open();
		return true;
	}
	
	public boolean doExit(){
		// The flag is set before the gate opens so that the woken loop sees it and breaks without
		// executing another state.
		wKillThread = true;
		wPaused.open();
		return true;
	}

	public boolean doAbort(){
		// Has the same effect as doExit: set the kill flag, then open the gate.
		wKillThread = true;
		wPaused.open();
		return true;
	}
	
	// OK, this is where the thread actually runs...
	@Override
	public void run() 
	{
            while ( (wASCurrentState != null) && (wKillThread == false)){

            	wPaused.block();  // if blocked; then no timeout...

            	if( wKillThread ) {
            		break;
            	}

            	// The state receives this thread so it can record its successor through
            	// setNextState, setNextOptionalAuthState or setAsyncTaskResult. The loop then
            	// adopts wASNextState, which still holds the previous value if the state set
            	// nothing.
            	wASCurrentState.execute(this, mParams.authHandler);
            	wASCurrentState = wASNextState;
            }
            // Reached both when the states run out and when the thread is killed. It also releases
            // the database obtained in the constructor.
            mParams.authHandler.doTerminate( this);
            ProfileDatabase.releaseProfileDatabase(wdb);
	}
	
	// returns true if the optional state sequence should continue, i.e. when the AG cookie
	// was invalid or a Delivery Services challenge was received; otherwise returns false
	
	private boolean setAsyncTaskResult( AsyncTaskStatus asyncStatus, CitrixAuthChallenge pChallenge, StorefrontInformation.AuthenticationType pAuthType )
	{
		// Only the invalid-cookie and challenge cases return true. Lock and wipe continue the
		// optional sequence but still return false.
		boolean bContinueOptionalState = false;
		switch (asyncStatus)
	    {
			case StatusIOException:
				// Example: the location is Inside and discovery has not run yet. Resetting the
				// location to Unknown makes setNextOptionalAuthState schedule discovery, which
				// sets bDidDiscovery, so a second IO exception terminates the run.
				if ( (bDidDiscovery == false) && (mParams.authInfo.wProfileData.m_dsInfo.networkLocation != com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation.Unknown) ) {
					// Retry doing discover if the failure happened at this point in the app authentication.
					Log.d(TAG, "IO Exception : Retrying with Network Discovery");
					mParams.authInfo.wProfileData.m_dsInfo.networkLocation = com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult.NetworkLocation.Unknown;
					setNextOptionalAuthState();
				}
				else
				{
					Log.e(TAG, "IO Exception : terminating auth process");
					setNextState(null);
				}
				break;
 
			case StatusApplicationRemoved:
                Log.d (TAG, "got Async Task Status of Application Removed");
				// The app is marked NotFound and the run stops.
				mParams.authInfo.appState = DeviceAndAppStateResult.AppState.NotFound;
				setNextState(null);
				break;

			case StatusErrorDeviceStatusLocked:
				// A lock or wipe state is recorded and the optional sequence continues rather than
				// stopping.
				mParams.authInfo.deviceState = DeviceAndAppStateResult.DeviceState.Lock;
				setNextOptionalAuthState();
				break;
                
			case StatusErrorDeviceStatusWiped:
				mParams.authInfo.deviceState = DeviceAndAppStateResult.DeviceState.Wipe;
				setNextOptionalAuthState();
				break;
                
            case StatusDeliveryServicesChallengeReceived:
            	String challenge = pChallenge.getReason();
            	// Reasons notoken, invalidtoken and expired keep the stored tokens. Any other
            	// reason clears them for this profile before storefront authentication.
            	if(!("notoken".equals(challenge) || "invalidtoken".equals(challenge) || "expired".equals(challenge)))
            	{
            		mParams.authInfo.wProfileData.m_dsInfo.clearTokens(wdb, mParams.profileId);
            	}
            	mParams.authInfo.wChallenge = pChallenge;
            	mParams.authInfo.wProfileData.m_dsInfo.authenticationType = pAuthType;
            	bContinueOptionalState = true;
            	// The storefront state then authenticates for the token type the calling overload
            	// passed in pAuthType.
            	setNextState(wASStorefront);
            	break;

            case StatusErrorInvalidAGCookie:
				Log.d(TAG, "AG Cookie is invalid");
				// Clearing the result alone already sends an outside run back through the gateway
				// branch, because that branch tests m_authResult for null.
				mParams.authInfo.wProfileData.m_agInfo.m_authResult = null;  // clear the old result.
            	// Only the first invalid cookie clears the AG session and forces gateway
            	// authentication. Later ones only drop the result.
            	if( ++wInvalidCookieCounter == 1)
            	{
            		Log.d(TAG, "Clearing AG Session state");
	            	// clear the AG session state so that the retry fetches a new AG cookie.
	            	mParams.authHandler.doAGClearSessionState( this);
	            	bDoAGAuth = true;
            	}
            	setNextOptionalAuthState();
            	bContinueOptionalState = true;
            	break;

			default:
				// Any status not listed above ends the run.
				Log.e(TAG, "Unrecoverable error = " + asyncStatus);
				setNextState(null);
				break;
	   }
		
		return bContinueOptionalState;
	}

	
	// determine what the next state this conversation will be set to 
	// based on the result of the AsyncTask that was handled

	
	protected boolean setAsyncTaskResult( DSDeviceStateCheckTaskResult pDSDeviceStateCheckTaskResult)
	{
		// The device-check result has no challenge field, so null is passed as the challenge.
		return setAsyncTaskResult( pDSDeviceStateCheckTaskResult.asyncTaskResult, null, StorefrontInformation.AuthenticationType.AuthenticateForDeviceRegistrationToken);
	}
	
	protected boolean setAsyncTaskResult(DSResourcesResult pDSResourcesResult)
	{
		return setAsyncTaskResult( pDSResourcesResult.asyncTaskResult, pDSResourcesResult.Challenge, StorefrontInformation.AuthenticationType.AuthenticateForResourcesToken);
	}

	protected boolean setAsyncTaskResult(DataSAMLtokenGetTaskResult pDataSAMLtokenGetTaskResult)
	{
		return setAsyncTaskResult( pDataSAMLtokenGetTaskResult.asyncTaskResult, pDataSAMLtokenGetTaskResult.Challenge, StorefrontInformation.AuthenticationType.AuthenticateForDataServiceToken);
	}
	
	protected boolean setAsyncTaskResult(DSSTATicketResult pDSSTATicketResult)
	{
		return setAsyncTaskResult( pDSSTATicketResult.asyncTaskResult, pDSSTATicketResult.Challenge, StorefrontInformation.AuthenticationType.AuthenticateForSTATicketServiceToken);
	}
	
	protected boolean setAsyncTaskResult(DSPoliciesResult pDSPoliciesResult)
	{
		return setAsyncTaskResult( pDSPoliciesResult.asyncTaskResult, pDSPoliciesResult.Challenge, StorefrontInformation.AuthenticationType.AuthenticateForPolicyServiceToken);
	}

	protected boolean setAsyncTaskResult(DSDownloadAccountRecordTaskResult pDSDownloadAccountRecordTaskResult)
	{
		return setAsyncTaskResult( pDSDownloadAccountRecordTaskResult.asyncTaskResult, pDSDownloadAccountRecordTaskResult.Challenge, StorefrontInformation.AuthenticationType.AuthenticateForAccountServiceToken);
	}
	
	protected void setNextState( AuthState pASNextState){
		wASNextState = pASNextState;
	}

	
	/**
	 * Chooses exactly one next state, in fixed priority: discovery for an unknown location, device
	 * check, stop for a check-only request, then gateway or credentials when outside, then
	 * resources, policies, STA ticket, data SAML token, VPN when outside, upgrade, subscribe,
	 * otherwise null. It reads only flags and stored data, so repeated calls pick the same state
	 * until those change.
	 */
	public void setNextOptionalAuthState( ){
        
		if( NetworkLocationDiscoveryResult.NetworkLocation.Unknown.equals( mParams.authInfo.wProfileData.m_dsInfo.networkLocation) ) {
			setNextState(wASDiscovery);
			bDidDiscovery = true;
			return;
		}
		
		if( mParams.bDeviceCheck) {
			setNextState(wASDeviceCheck);
			return;
		}
		
		// if just the check was asked for then stop here.
        if( bJustTheCheckPlease)
        {
            setNextState(null);
            return;
        }        
		
		if( NetworkLocationDiscoveryResult.NetworkLocation.Outside.equals( mParams.authInfo.wProfileData.m_dsInfo.networkLocation) ) {
			// Example: outside with a cookie header, URL rewriter, gateway and auth result all
			// present and bDoAGAuth false skips this block and moves on to resources and later
			// steps.
			if( bDoAGAuth ||
					(mParams.authInfo.wProfileData.m_dsInfo.agAuthInfo.cookieHeader == null) ||
					( mParams.authInfo.wProfileData.m_dsInfo.agAuthInfo.urlRewriter == null) ||
					( mParams.authInfo.wProfileData.m_agInfo.m_gateway == null) ||
					( mParams.authInfo.wProfileData.m_agInfo.m_authResult == null) )
			{
				// if the user password or a needed security passcode (auth modes 2 and 3) is not known, then go get the credentials screen.
				if( (mParams.authInfo.wProfileData.m_password == null) ||
						( (mParams.authInfo.wProfileData.m_SecurityPasscode == null) &&
								((mParams.authInfo.wProfileData.m_agInfo.m_agAuthMode == 3) ||
								(mParams.authInfo.wProfileData.m_agInfo.m_agAuthMode == 2))) )
				{
					setNextState(wASCredentials);
					return;
				}
				
    			setNextState(wASAccessGateway);

				// Cleared here so that a forced re-authentication happens only once.
				bDoAGAuth = false;
				return;
			}
		}
		
		if( mParams.bGetResources ) {
			// A missing resources address ends the whole run, so later flags such as policies are
			// never reached.
			if( mParams.authInfo.wResourcesAddress == null ){
				Log.e (TAG,"Cannot get resources as resourcesUrl is null");
				setNextState(null);
				return;
			}
			
			setNextState(wASResources);
			return;
		}
    	
        if( mParams.bGetPolicies ){
        
        	if( mParams.authInfo.wProfileData.m_dsInfo.policyServiceUrl == null )
        	{
       				Log.e (TAG,"Cannot get policies as policiesUrl is null");
    				setNextState(null);
    				return;
        	}
        	else
        	{
				setNextState(wASAppPolicies);
				return;
        	}
        }

    	
        if( mParams.bGetSTATicket ) {
			setNextState(wASSTATicket);
			return;
		}
    	
        if( mParams.bGetDataSAMLToken ) {
			setNextState(wASDataSAMLToken);
			return;
		}
    	
        // VPN is considered only when the location is Outside. Inside, a VPN request falls through
        // to upgrade, subscribe or the end.
        if (NetworkLocationDiscoveryResult.NetworkLocation.Outside.equals(mParams.authInfo.wProfileData.m_dsInfo.networkLocation) && mParams.bVPN)
    	{
			setNextState(wASVPN);
			return;
    	}
    	
        if( mParams.bUpgrade ) {
			setNextState(wASAppOpen);
			return;
		}

        if( mParams.subscribeProfileId != -1 ) {
        	setNextState(wASSubscribe);
        	return;
		}
        
        // Every requested step is satisfied or was never requested, so the loop ends.
        Log.d( TAG, "Thread out of options");
        setNextState( null );
	}

	// the following are the internal states for the authentication process
	
	AuthStateInitialization wASInitialize;
	AuthStateDiscovery wASDiscovery;
	AuthStateAccessGateway wASAccessGateway;
	AuthStateStorefront wASStorefront;
	AuthStateResources wASResources;
	AuthStateCredentials wASCredentials;
	AuthStateAppOpen wASAppOpen;
	AuthStateAppDownload wASAppDownload;
	AuthStateDataSAMLToken wASDataSAMLToken;
	AuthStateSTATicket wASSTATicket;
	AuthStateDeviceCheck wASDeviceCheck;
	AuthStateAppPolicies wASAppPolicies;
	AuthStateSubscribe wASSubscribe;
	
	
	AuthStateVPN wASVPN;
	
	/**
	 * Written by setNextState during a state's execute and copied into wASCurrentState by run().
	 */
	AuthState wASNextState;
	AuthState wASCurrentState;
	
}
