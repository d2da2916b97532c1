/*
 * An activity, started for a result by another app, that runs an authentication flow on a worker
 * thread and carries out each UI-side step when that thread asks for it. onCreate reads request
 * flags from the intent extras and resolves a profile for the calling package. It then builds an
 * AuthenticateToStoreParams and starts the worker through ManagedAppHelperService. The worker
 * posts UIMessage ordinals to one static Handler, which runs the matching state's executeUI
 * against whichever activity instance is current. Lifecycle callbacks resume, pause or abort the
 * worker, and postResultsFromAuthThread persists changed state, fills the result intent and
 * finishes.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.pelvaro.client.softtoken.RSAUtil;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;

import java.lang.ref.WeakReference;

public class AuthenticateToStore extends Activity implements AsyncTaskEventSinks.UIEventSink
{
	private static final String TAG = "AuthenticateToStore";

	/**
	 * Dialog returned by the credentials state's executeUI; it is kept only so onDestroy can
	 * dismiss it.
	 */
	private AlertDialog mCredentialsDialog;
	private AsyncTaskEventHandler mAsyncTaskEventHandler;
	private GatewayUserInputCallbackHandler mGatewayHandler;
	private RSAPasscodeGenerator mRsaPasscodeGenerator = null;
	private ProfileDatabase db;
	/**
	 * True only when onCreate started the worker; when false, onCreate posts a result straight
	 * away so the caller is not left waiting.
	 */
	private boolean bLaunched;
	private AuthenticateToStoreThread mThread;
	private AuthenticateToStoreParams mParams;
	private String mAppPackage;

	/**
	 * Static so the static handler can reach the instance that last ran onResume. Weak so a
	 * finished activity can still be collected; an empty reference makes the handler abort the
	 * worker.
	 */
	private static WeakReference<AuthenticateToStore> mCurrentAuthActivity;

	/**
	 * Worker that last reached the VPN step, kept so onActivityResult can continue it once the
	 * trust dialog returns.
	 */
	private static WeakReference<AuthenticateToStoreThread> mCurrentThread;

	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that initializes
	 * this class, and every UI step runs there.
	 */
	private static Handler mUIHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{

			AuthenticateToStore currentActivity;
			AuthenticateToStoreThread thread;

			// Exact class equality, so a message whose obj is any other type, a subclass included,
			// is logged and dropped.
			if (msg.obj.getClass() != AuthenticateToStoreThread.class) {
				Log.e(TAG,"Got message with Invalid object argument");
			} else {
			
				currentActivity = mCurrentAuthActivity.get();
				thread = (AuthenticateToStoreThread)msg.obj;

				// With no foreground activity the UI step cannot run, so the current state is
				// cancelled and the whole worker aborted rather than the message being held for
				// later.
				if (currentActivity == null || currentActivity.bForeground == false)
				{
					if (thread.wASCurrentState != null)
						thread.wASCurrentState.cancel();
					thread.doAbort();
					return;
				}

				// Any what value outside 0..16 decodes to UNKNOWN, which has no case and lands in
				// the default branch.
				UIMessage umsg = UIMessage.fromInt(msg.what);

				switch (umsg)
				{
				case DO_GET_CREDS:
					currentActivity.mCredentialsDialog = thread.wASCredentials.executeUI(currentActivity,
							currentActivity.mParams,
							currentActivity.mAsyncTaskEventHandler,
							mUIHandler, 
							currentActivity.db,
							thread,
							currentActivity.mRsaPasscodeGenerator);
					break;
				case DO_DISCOVERY:
					thread.wASDiscovery.executeUI(currentActivity.mParams.authInfo.wProfileData,
							currentActivity.mParams.authInfo.wInternalBeacons,
							currentActivity.mParams.authInfo.wExternalBeacons,
							currentActivity.mAsyncTaskEventHandler);
					break;
				case DO_STOREFRONT_AUTH:
					thread.wASStorefront.executeUI(currentActivity, currentActivity.mParams.authInfo.wProfileData, currentActivity.mAsyncTaskEventHandler, currentActivity, currentActivity.db, currentActivity.mParams.managedAppArgs, currentActivity.mParams.authInfo.wChallenge);
					break;
				case DO_AG_AUTH:
					thread.wASAccessGateway.executeUI(currentActivity, currentActivity.mParams.authInfo.wProfileData, currentActivity.mAsyncTaskEventHandler, mUIHandler, currentActivity.db, currentActivity.mGatewayHandler, currentActivity.mRsaPasscodeGenerator);
					break;
				case DO_RESOURCES_RETRIEVAL:
					thread.wASResources.executeUI(currentActivity, currentActivity.mParams.authInfo.wProfileData, currentActivity.mAsyncTaskEventHandler, currentActivity.mParams.authInfo.wResourcesAddress, currentActivity.db);
					break;
				case DO_UPGRADE:
					thread.wASAppOpen.executeUI(currentActivity, currentActivity.mParams,currentActivity.mAsyncTaskEventHandler,currentActivity.db);
					break;
				case DO_DATA_SAML_TOKEN:
					thread.wASDataSAMLToken.executeUI(currentActivity,currentActivity.mParams.authInfo.wProfileData,currentActivity.mAsyncTaskEventHandler,currentActivity.db);
					break;
				case DO_STA_TOKEN:
					thread.wASSTATicket.executeUI(currentActivity,currentActivity.mParams.authInfo.wProfileData,currentActivity.mAsyncTaskEventHandler,currentActivity.db,currentActivity.mParams.resourceId);
					break;
				case DO_HTTP_INIT:
					thread.wASInitialize.executeUI(currentActivity,currentActivity.mParams.authInfo.wProfileData,mUIHandler,currentActivity.mAsyncTaskEventHandler);
					break;
				case DO_DEVICE_CHECK:
					thread.wASDeviceCheck.executeUI(currentActivity, currentActivity.mParams.authInfo.wProfileData, currentActivity.mParams.authInfo.deviceManagementId, currentActivity.mParams.resourceId,currentActivity.mAsyncTaskEventHandler,currentActivity.db,currentActivity.mParams.pkgName);
					break;
				// VPN setup needs API level 14 or higher. The thread is remembered first so the
				// trust dialog's result can be routed back to its VPN state; on older devices that
				// state is simply cancelled.
				case DO_VPN_INIT:
					if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mCurrentThread = new WeakReference<AuthenticateToStoreThread>(thread);
						thread.wASVPN.executeUI(currentActivity.mParams.authInfo.wProfileData, currentActivity, currentActivity.db);
					} else {
						// Not supported on this device.
						Log.d(TAG,"VPN not supported, sdk version = " + Build.VERSION.SDK_INT);
						thread.wASVPN.cancel();
					}
					break;
				case DO_CLEAR_AUTH_STATE:
					thread.mParams.authInfo.wProfileData.clearAGSessionState(currentActivity,currentActivity.db, mUIHandler);
					break;
				case DO_CANCEL:
					thread.wASCurrentState.cancel();
					break;
				// Final step: the progress UI is dismissed, auth info is saved on success, and the
				// activity finishes through postResultsFromAuthThread.
				case DO_TERMINATE:
					currentActivity.mAsyncTaskEventHandler.dismiss();
					if (thread.mParams.bAuthenticated==true)
					{
						// successfully authenticated
						MAMAuthInfo.setMAMAuthInfo(currentActivity.db,currentActivity.mParams.profileId,currentActivity.mParams.authInfo.wProfileData.m_dsInfo);
						// If the run authenticated without fetching resources, a background
						// refresh is requested from the helper service for the same package and
						// profile.
						if (currentActivity.mParams.bGotResources==false)
						{
							// client didn't pull resources yet - started back ground pull
							Log.d(TAG, "Sending new request to service to run background refresh of resources for profileId = "+currentActivity.mParams.profileId);
							Intent svc = new Intent();
							svc.setClassName("com.pelvaro.Receiver", ManagedAppHelperService.class.getName());
							svc.setAction("RefreshResources");
							svc.putExtra("pkgName", currentActivity.mParams.pkgName);
							svc.putExtra("profileId", currentActivity.mParams.profileId);
							currentActivity.startService(svc);
						}
					}
					postResultsFromAuthThread(currentActivity,currentActivity.mParams,currentActivity.bVPNTrustFailed);
					break;
				case DO_APP_POLICIES_UPDATES:
					thread.wASResources.appPoliciesUpdates(currentActivity.mParams.authInfo.wProfileData, currentActivity.db);
					break;
				case DO_SUBSCRIPTION_TASK:
					thread.wASSubscribe.executeUI(currentActivity, currentActivity.db, currentActivity.mParams.authInfo.wProfileData, currentActivity.mAsyncTaskEventHandler, currentActivity.mAppPackage,currentActivity.mParams.subscribeProfileId);
					break;
				default:
					Log.e(TAG, "Unknown command sent to UI handler!");
					break;
				}
			}
		}
	};

	/**
	 * Called from the worker thread: the command's ordinal travels as what and the thread as obj,
	 * which is what handleMessage checks and reads.
	 */
	protected void sendUImessage(AuthenticateToStoreThread thread, UIMessage cmd)
	{
		Message msg = mUIHandler.obtainMessage(cmd.ordinal());
		msg.obj = thread;
		mUIHandler.sendMessage(msg);
	}

	public AuthenticateToStore()
	{
		super();
	}

	/**
	 * Set when the user declines the VPN trust dialog and returned to the caller as "VpnTrust".
	 */
	boolean bVPNTrustFailed = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);

		mParams = null;
		bVPNTrustFailed = false;
		bLaunched = false;
		bForeground = true;
		// getCallingPackage is non-null only when this activity was started for a result; a null
		// package skips the worker and posts an empty result.
		mAppPackage = this.getCallingPackage();
		mRsaPasscodeGenerator = RSAUtil.createPasscodeGenerator(this);
		mGatewayHandler = new GatewayUserInputCallbackHandler(this, mUIHandler, getResources());
		db = ProfileDatabase.obtainProfileDatabase(this);
		mAsyncTaskEventHandler = new AsyncTaskEventHandler(this);

		Intent senderIntent = getIntent();
		Bundle bundle = senderIntent.getExtras();
		boolean bForce=false;
		boolean bResources=false;
		boolean bUpgrade=false;
		boolean bSAMLToken=false;
		boolean bSTATicket=false;
		boolean bDeviceCheck=false;
		boolean bGetPolicies=false;
		boolean bVpn=false;
		// -1 means no subscription was requested.
		int subscribeProfileId = -1;
		int iAttempts=1;
		if (bundle!=null) {
			bForce = bundle.getBoolean("Force",bForce);
			bResources = bundle.getBoolean("Refresh",bResources);
			bGetPolicies = bundle.getBoolean("GetPolicies",bGetPolicies);
			bUpgrade = bundle.getBoolean("Update",bUpgrade);
			bSAMLToken = bundle.getBoolean("GetDataSAMLToken",bSAMLToken);
			bSTATicket = bundle.getBoolean("GetSTATicket",bSTATicket);
			bDeviceCheck = bundle.getBoolean("DoDeviceCheck",bDeviceCheck);
			iAttempts = bundle.getInt("LogonAttempts", iAttempts);
			bVpn = bundle.getBoolean("VpnRequired", bVpn);
			subscribeProfileId = bundle.getInt("Subscribe",-1);
		}

		if (mAppPackage!=null)
		{
			int profileId = ManagedAppHelperService.getProfileId(
					getPackageManager(), db, mAppPackage);
			// The run proceeds when the package maps to a profile or a subscribe target was given;
			// for example, a package with no profile (-1) but Subscribe=5 still starts the worker.
			if (profileId!=-1 || subscribeProfileId!=-1) {
				mParams = new AuthenticateToStoreParams(this,new ActivityAuthHandler(this),bForce, bResources, bGetPolicies, bUpgrade, bSAMLToken, bSTATicket,bDeviceCheck, iAttempts, mAppPackage,bVpn, profileId);
				mParams.subscribeProfileId = subscribeProfileId;
				// Loads the app's name, icon and ids from the database, which must happen before
				// the worker starts reading them.
				mParams.initializeUIComponents(this,db);
				mThread = ManagedAppHelperService.startAuthThread(this, mParams);
				bLaunched = true;
			} else {
				Log.e(TAG, "invalid profile ID without any subscribe option");
			}
		} else {
			Log.e(TAG,"calling package is null");
		}

		// if we didn't launch the auth thread for some reason, prior activity must be waiting for a result...
		if (bLaunched == false) {
			postResultsFromAuthThread(this, mParams, bVPNTrustFailed);
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		// The layout is picked again on every configuration change, tablet or phone.
		if (Platform.isTabletDevice(this)) 
			setContentView(R.layout.tablet_cr_mam_logon);
		else 
			setContentView(R.layout.phone_cr_mam_logon);
	}


	@Override
	protected void onResume() 
	{
		super.onResume();
		bForeground = true;
		// Each resumed instance replaces the handler's target, so UI steps always go to the newest
		// foreground activity.
		mCurrentAuthActivity = new WeakReference<AuthenticateToStore>(this);
		// A live worker is handed this instance and continues. A worker that ended while the
		// activity was paused has its results posted now.
		if (mThread != null) {
			if (mThread.isAlive()) {
				mThread.doResume(this);
			} else {
				postResultsFromAuthThread(this, mParams, bVPNTrustFailed);
			}
		}
	}

	@Override
	protected void onPause() 
	{
		Log.d(TAG,"onPause");
		super.onPause();
		bForeground=false;
		if (mThread!=null) {
			// Finishing ends the flow; any other pause only suspends the worker so onResume can
			// continue it.
			if (isFinishing()) {
				mThread.doAbort();
			} else {
				mThread.doPause();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG,"onStop");
		// Leaving the screen cancels and dismisses the progress UI and aborts a running worker,
		// even when the activity is not finishing.
		mAsyncTaskEventHandler.cancel();
		mAsyncTaskEventHandler.dismiss();
		if (mThread!=null && mThread.isAlive())
			mThread.doAbort();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG,"onDestroy");
		// The dialog is bound to this activity's window, so it is dismissed before the activity is
		// destroyed.
		if (mCredentialsDialog != null) {
			mCredentialsDialog.dismiss();
			mCredentialsDialog = null;
		}
		if (db != null) {        
			// Pairs with obtainProfileDatabase in onCreate.
			ProfileDatabase.releaseProfileDatabase(db);
		}
		super.onDestroy();
	}

	@Override
	public void onAysncTaskPreExecute(Object asyncTask, AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback,
			boolean isShowProgressDialog) {

	}

	@Override
	public void onAsyncTaskPostExecute() {

	}

	@Override
	public void setMessage(CharSequence message) {

	}

	/**
	 * Only the VPN trust request is handled here, and only when a worker has reached the VPN step.
	 */
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {
		// 1001 is the request code of the VPN trust dialog
		if ((requestCode == 1001)
				&& (mCurrentThread!=null)) {
			AuthenticateToStoreThread th = mCurrentThread.get();
			if (th!=null) {

				if (responseCode == RESULT_OK)
				{
					// user approved the trust dialog
					// use current AuthInfo to launch VPN service
					ProfileData wProfileData = th.mParams.authInfo.wProfileData;
					// The VPN service needs the gateway's auth result; without one, the VPN state
					// is cancelled instead.
					if ((wProfileData.m_agInfo != null) 
							&& (wProfileData.m_agInfo.m_authResult != null)) {
						AuthStateVPN.launchVpnService(wProfileData,this,db,th.wASVPN);
					} else {
						// auth result empty
						Log.d(TAG, "VPN could not be launched as auth result was null");
						th.wASVPN.cancel();
					}    
				} else {
					// user cancelled the trust dialog
					// go to trust failure
					Log.d(TAG, "VPN launch was Cancelled by user with responseCode: "+responseCode);
					// A declined dialog cancels the VPN state and records the trust failure, so
					// the result reports VpnTrust true.
					th.wASVPN.cancel();
					bVPNTrustFailed = true;
				}
			}
			else
			{
				Log.e(TAG, "Unhandled response from VPN launch... AuthStateVPN no longer valid");
			}
		}
	}

	/**
	 * Read by the static handler. It is set true in onCreate and onResume and false in onPause.
	 */
	boolean bForeground = false;


	/**
	 * Persists what the run changed, judged against the starting states saved in params, then
	 * builds the result bundle. The result is always RESULT_OK, so callers must inspect the extras
	 * to learn the outcome.
	 */
	private static void postResultsFromAuthThread(AuthenticateToStore activity, AuthenticateToStoreParams params, boolean VPNtrust) {
		Intent it = new Intent();

		if (params!=null) {
			Bundle bundle = new Bundle();

			{
				// check policies
				if (params.policiesXML!=null) {
					activity.db.updateMAMAppPolicies(params.pkgName, params.profileId, params.policiesXML);
				}

				// The app state is written only when it differs from its starting value, for
				// example Unknown at construction changed by the device check.
				if (params.startingAppState != params.authInfo.appState) {
					// update app state
					activity.db.setMAMAppState(params.profileId, params.pkgName, params.authInfo.appState.ordinal());
				}

				if (params.authInfo.wDataSAMLToken != null) {
					activity.db.updateSSODataAccountSamlToken(params.authInfo.wDataAccountId, params.authInfo.wDataSAMLToken, params.authInfo.samlIv, params.authInfo.samlTimeStamp, params.authInfo.samlExpiry);
				}

				if (params.authInfo.wSTATicket != null) {
					bundle.putString("STATicket", params.authInfo.wSTATicket);
				}

			}


			// A changed device state is stored and passed to the service. Lock or Wipe also stops
			// any running VPN.
			if (params.startingDeviceState != params.authInfo.deviceState) {
				//update device state
				activity.db.setDeviceState(params.authInfo.deviceManagementId, params.authInfo.deviceState.ordinal());
				ManagedAppHelperService.handleDeviceCheckResult(activity,
						params.profileId,
						params.startingDeviceState,
						params.authInfo.deviceState,
						activity.db);
				if ((DeviceAndAppStateResult.DeviceState.Lock == params.authInfo.deviceState) ||
						(DeviceAndAppStateResult.DeviceState.Wipe == params.authInfo.deviceState))
				{
					Log.d(TAG,"Stopping any existing VPN due to device state");
					VpnServiceMessenger.instance().stopVPNService();
				}
			} 


			// The auth state and, when the package is known, app info are added to the same bundle
			// by the service helpers.
			ManagedAppHelperService.getAuthState(activity, params.profileId, activity.db, bundle);
			if (params.pkgName!=null) {
				ManagedAppHelperService.getApplicationInfo(activity, params.pkgName, activity.db, bundle);
			}
			bundle.putSerializable("AuthResult", params.authInfo.wAuthResult);


			bundle.putBoolean("VpnTrust", VPNtrust);
			it.putExtras(bundle);
		}

		activity.setResult(Activity.RESULT_OK, it);
		activity.mAsyncTaskEventHandler.dismiss();
		activity.finish();

	}


	/**
	 * The ordinals are the Message.what values. fromInt lists them explicitly, so reordering or
	 * adding constants needs matching case labels.
	 */
	protected enum UIMessage 
	{
		UNKNOWN,
		DO_CANCEL,
		DO_AG_AUTH,
		DO_STOREFRONT_AUTH,
		DO_GET_CREDS,
		DO_RESOURCES_RETRIEVAL,
		DO_DISCOVERY,
		DO_CLEAR_AUTH_STATE,
		DO_TERMINATE,
		DO_UPGRADE,
		DO_DATA_SAML_TOKEN,
		DO_STA_TOKEN,
		DO_HTTP_INIT,
		DO_DEVICE_CHECK,
		DO_VPN_INIT,
		DO_APP_POLICIES_UPDATES,
		DO_SUBSCRIPTION_TASK;

		/**
		 * An int with no case, for example -1 or 17, returns UNKNOWN.
		 */
		public static UIMessage fromInt(int x) {
			UIMessage msg = UNKNOWN;
			switch(x)
			{
			case 0: msg = UNKNOWN; break;
			case 1: msg = DO_CANCEL; break;
			case 2: msg = DO_AG_AUTH; break;
			case 3: msg = DO_STOREFRONT_AUTH; break;
			case 4: msg = DO_GET_CREDS; break;
			case 5: msg = DO_RESOURCES_RETRIEVAL; break;
			case 6: msg = DO_DISCOVERY; break;
			case 7: msg = DO_CLEAR_AUTH_STATE; break;
			case 8: msg = DO_TERMINATE; break;
			case 9: msg = DO_UPGRADE; break;
			case 10: msg = DO_DATA_SAML_TOKEN; break;
			case 11: msg = DO_STA_TOKEN; break;
			case 12: msg = DO_HTTP_INIT; break;
			case 13: msg = DO_DEVICE_CHECK; break;
			case 14: msg = DO_VPN_INIT; break;
			case 15: msg = DO_APP_POLICIES_UPDATES; break;
			case 16: msg = DO_SUBSCRIPTION_TASK; break;
			}
			return msg;
		}

		/**
		 * For every constant, fromInt(toInt(m)) gives back m, because each case label equals that
		 * constant's ordinal.
		 */
		public static int toInt(UIMessage msg) {
			return msg.ordinal();
		}
	}


}
