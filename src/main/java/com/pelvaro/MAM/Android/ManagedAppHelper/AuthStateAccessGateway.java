/*
 * Runs the Access Gateway step of the authentication thread. execute asks the handler for AG
 * authentication and then blocks until a task callback calls stopWaiting. executeUI prepares RSA
 * soft-token input when used, builds the gateway from the profile data and launches the
 * asynchronous task with this object as its callback. After waking, execute records the result
 * through AuthInfo.setAGAuthInfo. It then moves to the next optional state on success, to the
 * credentials state on a recoverable result, or ends the sequence with a null state.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.AccessGateway;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthnData;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.pnagent.AsyncTaskLauncher;
import com.pelvaro.client.pnagent.PNAgentCore;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

public class AuthStateAccessGateway extends AuthState implements AuthenticateAccessGatewayCallbacks {

	private static final String TAG = "AuthState:AccessGateway";
	/**
	 * Written by the callbacks before they wake execute; both fields are reset at the start of
	 * each run so a repeated step does not see stale values.
	 */
	private AgAuthResult	mResult;
	private boolean			mbSuccess;

	@Override
	public void execute(AuthenticateToStoreThread thread, IAuthHandler handler) {
		mbSuccess = false;
		mResult = null;

		// The handler call and the wait both happen while holding mObject, so the lock stays held
		// for the whole wait.
		synchronized(mObject) {
			handler.doAGAuthentication(thread);
			waitHere();
		}

		if (null != mResult) {
			boolean bOK = thread.mParams.authInfo.setAGAuthInfo(mResult);

			// The success callback decides the path even if setAGAuthInfo returned false for the
			// result's status. For example, a failure callback with a rejected certificate gives
			// bOK true and leads to the credentials state.
			if (mbSuccess) { 
				thread.setNextOptionalAuthState();
			} else if (bOK) {
				// recoverable result - continue with the credentials state
				thread.setNextState(thread.wASCredentials);
			} else {
				Log.e(TAG, "Unrecoverable AG error = " + mResult.getTaskResult());
				thread.setNextState(null);
			}
		} else {
			// A cancelled task leaves mResult null, so the sequence ends here without calling
			// setAGAuthInfo.
			thread.setNextState(null);
		}
	}
	public void executeUI(Context context, ProfileData profileData,
			AsyncTaskEventHandler handler, Handler uiHandler,
			ProfileDatabase profileDB,
			GatewayUserInputCallbackHandler userInputHandler,
			RSAPasscodeGenerator rsaPasscodeGenerator) {

		// Soft-token setup runs only with an input handler and a profile that uses RSA soft
		// tokens; any SecurID error is printed and authentication continues without it.
		if ((null != userInputHandler) && profileData.getProfileProxy().isUsingRSASoftToken()) {
			try {
				userInputHandler.storeRSASoftTokenGenerator(profileData.m_currentRSAPin, rsaPasscodeGenerator);
			} catch (InvalidPinException e) {
				e.printStackTrace();
			} catch (InvalidPinLengthException e) {
				e.printStackTrace();
			} catch (InvalidParameterException e) {
				e.printStackTrace();
			} catch (ExpiredTokenException e) {
				e.printStackTrace();
			} catch (SecurIDLibException e) {
				e.printStackTrace();
			}
		}

		/*
		 * Build an instance of AccessGateway from ProfileData
		 */
		AgAuthnData authnData =
				PNAgentCore.getAccessGatewayAuthData(profileData);

		// The gateway instance is stored in the profile data before the task is launched.
		profileData.m_agInfo.m_gateway = AccessGateway.createInstance(
				profileData.m_agInfo.m_agType,
				profileData.m_agInfo.m_agAuthMode,
				authnData, profileData.m_defaultGateway);
		
		// Passing this as the callback is what lets the task's outcome reach the waiting execute
		// call.
		AsyncTaskLauncher.launchAccessGatewayAuthenticateTask(profileData, 
				context, uiHandler, AccessGateway.AuthenticationTarget.GetCookiesAndUrlRewriteMode, 
				handler, this, userInputHandler);
	}

	@Override
	public void onAuthenticateAccessGatewayTaskSuccess(AgAuthResult result, ProfileData profile) {
		// Fields are set before stopWaiting so that execute sees them once it wakes.
		mbSuccess = true;
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onAuthenticateAccessGatewayTaskFailure(AgAuthResult result, ProfileData profile) {
		mResult = result;
		stopWaiting();
	}

	@Override
	public void onAuthenticateAccessGatewayTaskCancelled(ProfileData profile) {
		// Only wakes the waiting thread, leaving mResult null.
		stopWaiting();
	}
}
