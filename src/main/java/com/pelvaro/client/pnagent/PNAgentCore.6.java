package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation.AuthenticationType;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSContentAppSSOPreLaunchResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSDownloadICAFileResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSResourcesResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSSubscriptionResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.results.PasswordChangeTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.StartupInitializationTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.StartupSmartcardInitializationTaskResult;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.DatabaseBackedProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxyKeyValueArray;
import com.pelvaro.client.smartcard.SmartcardUtility;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;
import java.util.ArrayList;

/**
 * Central callback sink for the PNAgent and Delivery Services async tasks. Each callback takes the
 * ProfileData the task ran for, and most UI work is skipped when that profile is no longer the
 * active one.
 */
public class PNAgentCore implements
		PNAgentCallbacks.AppLauncher,
		PNAgentCallbacks.FavoriteChangeListener,
		PNAgentCallbacks.ShortcutCreationProvider,
		PNAgentCallbacks.ExitListener,
		AsyncTaskCallbackInterfaces.DownloadAndParseConfigXmlCallbacks,
		AsyncTaskCallbackInterfaces.DownloadAndParseAppListCallbacks,
		AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks,
		AuthenticateAccessGatewayCallbacks,
		AsyncTaskCallbackInterfaces.PasswordChangeCallbacks,
		AsyncTaskCallbackInterfaces.StartupInitializationCallbacks,
		AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSIconsCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadICAFileCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSContentAppSSOPreLaunchCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback,
		DataSAMLtokenGetTaskCallback,
		VpnServiceCallbacks{

	private boolean m_showDataTaskProgress = false;

	private PNAgentCallbacks.PNAgentUpdateUI m_pnAgentUpdateUI;
	private Activity m_activity;
	private Resources m_resources;
	private ProfileDatabase m_db;
	private PNAgentBackplane m_backplane;
	private AsyncTaskEventHandler m_asyncTaskEventHandler;

	@SuppressWarnings("deprecation")
	@Override
	public void onPasswordChangeTaskComplete(PasswordChangeTaskResult result, final ProfileData profileData)
	{
		// Clicking OK on a password error reopens the change-password dialog for the same profile
		// so the user can retry.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				displayChangePasswordDialog(profileData);
			}
		};
		// Backing out of the error dialog abandons the whole operation, not just the password
		// change.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {	
				m_pnAgentUpdateUI.onCancelled();
			}
		};

		// The progress indicator is dismissed before any toast or dialog below is shown, including
		// on the success path, where a new task then starts.
		m_asyncTaskEventHandler.dismiss();

		switch (result) {
		case StatusSuccess:
			PNAgentUtil.showToastCore(m_activity, m_resources.getString(R.string.passwordChangedSuccessfullyToastMesssage));
			displayPasswordChangeSuccessfullyToast();
			// The saved state decides what resumes after a successful password change: a pending
			// app-list download restarts from the config XML, and anything else resumes the
			// pending app launch.
			if (profileData.m_pnAgentState == PnAgentState.StateDownloadingApplicationList) {
				AsyncTaskLauncher.launchDownloadAndParseConfigXmlTask(profileData, m_asyncTaskEventHandler, this);
			} else {
				executeAppLaunchAsyncTask(profileData, profileData.m_pendingAppParameters);
			}
			break;

		case StatusOperationFailed:
		case StatusFailedConsistencyCheck:
			displayErrorMessage(0, R.string.passwordChangeFailedMessage, clickListener, cancelListener);
			break;

		case StatusOldPasswordInvalid:
			displayErrorMessage(0, R.string.oldPasswordInvalidMessage, clickListener, cancelListener);
			break;

		case StatusNewPasswordInvalid:
			displayErrorMessage(0, R.string.newPasswordInvalidMessage, clickListener, cancelListener);
			break;

		case StatusSSLCertCancelled:
			m_pnAgentUpdateUI.onCancelled();
			break;

		// Any other status closes the progress indicator and shows nothing further.
		default:
			break;
		}
	}

	@Override
	public void onStartupInitializationTaskSuccess(	StartupInitializationTaskResult result,	final ProfileData profileData) 
	{
		// The HTTP client is stored even when the profile is inactive, so a later operation on
		// that profile can reuse it.
		profileData.m_httpClient = result.m_httpClient;
		if(isProfileDataActive(profileData))
		{
			onStartupInitializationTaskSuccessHandler(profileData);
		}
	}

	/**
	 * Resumes whatever operation was waiting on startup initialization, chosen by the profile's
	 * current state. States with no handler just close the progress indicator.
	 */
	private void onStartupInitializationTaskSuccessHandler(ProfileData profileData) {
		switch (profileData.m_pnAgentState) {
		case StateDownloadingApplicationList:
			startApplicationListDownload(profileData);
			break;

		case StateRefreshingApplicationList:
			startApplicationListDownload(profileData);
			break;

		case StateAuthnForFirstAppLaunch:
		// Both states need the pending app parameters to be set, because they are dereferenced
		// without a check.
		case StateDownloadedApplicationList:
			launchApp(profileData, profileData.m_pendingAppParameters.app, profileData.m_pendingAppParameters.cdmFtaMountPoint, profileData.m_pendingAppParameters.longCmdLine);
			break;

		case StateSubscribing:
			// Only profile type 4 uses the network location found by discovery. Every other type
			// subscribes as if it were inside the network.
			if(profileData.getProfileProxy().getProfileType() == 4){
				coreSubsribe(profileData, profileData.m_pendingSubscriptionAppRowId, profileData.m_pendingSubscriptionType, profileData.m_pendingSubscriptionMode, profileData.m_dsInfo.networkLocation);
			}else{
				coreSubsribe(profileData, profileData.m_pendingSubscriptionAppRowId, profileData.m_pendingSubscriptionType, profileData.m_pendingSubscriptionMode, NetworkLocationDiscoveryResult.NetworkLocation.Inside);
			}
			break;

		case StateLaunchingHomescreenShortcut:
			launchAppShortcut(profileData, profileData.m_launchAppShortcutIntent);
			break;
	
		case StateFetchingDataSSO:
			getDataSAMLtoken(profileData, m_showDataTaskProgress);
			break;
			
		default:
			m_asyncTaskEventHandler.dismiss();
			break;
		}
	}

	@Override
	public void onStartupInitializationTaskFailureOrCancel(	StartupInitializationTaskResult result,	ProfileData profileData) 
	{
		// The client is cleared on failure so a half-initialized client is never reused.
		profileData.m_httpClient = null;
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	@Override
	public void onStartupSmartcardInitializationTaskSuccess(final StartupSmartcardInitializationTaskResult result, final ProfileData profileData) {
		// The smartcard path shares the non-smartcard resume logic once its client is in place.
		profileData.m_httpClient = result.m_httpClient;
		if(isProfileDataActive(profileData))
		{
			onStartupInitializationTaskSuccessHandler(profileData);
		}
	}
	 
	@Override
	public void onStartupSmartcardInitializationTaskFailure(StartupSmartcardInitializationTaskResult result, ProfileData profileData)
	{
		profileData.m_httpClient = null;
		m_asyncTaskEventHandler.dismiss();
		handleAsyncTaskFailedError(profileData, result.m_taskStatus);
	}
	
	@Override
	public void onStartupSmartcardInitializationTaskCancel(ProfileData profileData)
	{
		profileData.m_httpClient = null;
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	@Override
	public void onContentAppSSOPreLaunchSucceeded(DSContentAppSSOPreLaunchResult result, final ProfileData profileData) {
		// The logged URL includes the SSO token.
		Log.d("onContentAppSSOPreLaunchSucceeded", result.launchURLwithSSOToken);

		if (isProfileDataActive(profileData)) {
			m_asyncTaskEventHandler.dismiss();

			ArrayList<String> setCookieHeaderStringsArray = null;
			String launchUrl = null;

			int profileType = profileData.getProfileProxy().getProfileType();	

			// Gateway cookies are considered only for profile types 4 and 2.
			if (profileType == 4 || profileType == 2) {

				AgAuthResult authResult = profileData.m_agInfo.m_authResult;
				boolean connectedToVpn = VpnServiceMessenger.instance().isConnected();
				// Cookies are forwarded only when a gateway auth result exists and the VPN is not
				// connected. Otherwise the web view gets no extra Set-Cookie headers.
				if(authResult != null && !connectedToVpn){
					CookieKeyValuePair[] cookies = authResult.getCookies();
					if(cookies != null){
						setCookieHeaderStringsArray = new ArrayList<String>();
						for(CookieKeyValuePair cookie : cookies){
							setCookieHeaderStringsArray.add(cookie.getSetCookieHeaderForCookie());
						}
					}
				}
					
			}

			launchUrl = result.launchURLwithSSOToken;
			boolean isLaunchedAsShortcut = profileData.m_pnAgentState==PnAgentState.StateLaunchingHomescreenShortcut;
			// The web view is told whether this is a home-screen shortcut launch. If it cannot
			// start, the user gets a toast instead of an error dialog.
			if(!PNAgentUtil.launchWebViewWithoutNavigationControl(m_activity, launchUrl, setCookieHeaderStringsArray, result.app.getFName(), false, isLaunchedAsShortcut)){
				PNAgentUtil.showToastCore(m_activity, m_activity.getResources().getString(R.string.errorStartingUrl));
			}
		}
	}

	@Override
	public void onContentAppSSOPreLaunchFailed(DSContentAppSSOPreLaunchResult result, ProfileData profileData) {
		if (result.exception != null) {
			result.exception.printStackTrace();
		}

		// On a challenge, the token type to request follows the stage that failed: resources,
		// policies, or otherwise prelaunch. This type must be set before handleStorefrontChallenge
		// runs.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			switch (result.state) {
			case StateFetchingResource:
				profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForResourcesToken;
				break;
			case StateFetchingPolicies:
				profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForPolicyServiceToken;
				break;
			default:
				profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForPrelaunchToken;
				break;
			}
			// ensureNonNull guards against a challenge status that arrives with no challenge
			// object.
			handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
		} else {
			// The progress indicator stays up while a challenge is handled and is dismissed only
			// for real failures.
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
		}
	}

	@Override
	public void onContentAppSSOPreLaunchCancelled(ProfileData profileData) {
		Log.d("PNAgentCore", "onContentAppSSOPreLaunchCancelled");
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	@Override
	public void onResourcesDownloadSucceeded(DSResourcesResult result, ProfileData profileData) {
		Log.d("PNAgentCore", "onResourcesDownloadSucceeded");

		// If a challenge or exception is present, nothing happens here, and the progress indicator
		// is left as it is.
		if (null == result.Challenge && null == result.exception) {
			// With no icons to fetch, control goes straight to the icon-success path, so the
			// finishing steps live in one place.
			if (result.IconDownloadMap.isEmpty()) {
				DeliveryServicesResult iconTaskResult = new DeliveryServicesResult();
				onIconsDownloadSucceeded(iconTaskResult, profileData);
			} else {
				AsyncTaskLauncher.launchDsIconsTask(profileData, m_db, result.IconDownloadMap, m_asyncTaskEventHandler, this);
			}
		}
	}

	@Override
	public void onResourcesDownloadFailed(DSResourcesResult result, ProfileData profileData) {
		Log.e("PNAgentCore", "onResourcesDownloadFailed. AsyncResult = " + result.asyncTaskResult);

		if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForResourcesToken;
			handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
		} else {
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
		}
	}

	@Override
	public void onResourcesDownloadCancelled(ProfileData profileData) {
		Log.d("PNAgentCore", "onResourcesDownloadCancelled");
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	@Override
	public void onIconsDownloadSucceeded(DeliveryServicesResult result, ProfileData profileData) {
		Log.d("PNAgentCore", "onIconsDownloadSucceeded");

		// Cached app data is marked readable before the proxy refreshes, so the refresh picks up
		// the newly stored list.
		m_db.setSafeToReadCachedAppData(profileData.getProfileRowId(), true);
		profileData.getProfileProxy().refresh();

		// The last successful login is recorded even when this profile is no longer active.
		PNAgentUtil.setLastSuccessfulProfileLogin(m_activity.getApplicationContext(), profileData.getProfileRowId());
		if (isProfileDataActive(profileData)) {
			m_asyncTaskEventHandler.dismiss();
			m_pnAgentUpdateUI.onSuccess();
			m_backplane.notifyAppListAvailable();
		}

		// The state advances regardless of whether the profile is active, so a later app launch on
		// this profile resumes from the downloaded list.
		profileData.m_pnAgentState = PnAgentState.StateDownloadedApplicationList;
		// A data SAML token is fetched only after a clean result and is always shown with
		// progress.
		if(null == result.Challenge && null == result.exception){
			getDataSAMLtoken(profileData, true);
		}
	}

	@Override
	public void onIconsDownloadFailed(DeliveryServicesResult result, ProfileData profileData) {
		Log.d("PNAgentCore", "onIconsDownloadFailed Async status = " + result.asyncTaskResult);
		if (result.exception != null) {
			result.exception.printStackTrace();
		}
		if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForResourcesToken;
			handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
		} else {
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
		}
	}

	@Override
	public void onIconsDownloadCancelled(ProfileData profileData) {
		Log.e("PNAgentCore", "onIconsDownloadCancelled");
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	@Override
	public void onICAFileDownloadSucceeded(DSDownloadICAFileResult result, ProfileData profileData) {		
		Log.d("PNAgentCore", "onICAFileDownloadSucceeded");

		// For smartcard profiles, the PIN and certificate data are cached before launch, after the
		// ICA file was obtained.
		if (profileData.getProfileProxy().isUsingSmartCardAuth()) {
			profileData.m_scContext.cachePINAndCertificateData();
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setType("application/x-ica");
		// CLEAR_TOP reuses an existing instance of the handling activity instead of stacking a new
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("IntentKeyIcaFile", result.icaFile);
		intent.putExtra("ScServiceDetected", SmartcardUtility.isBAIServiceInstalled(m_activity));

		// Add the application's stored metadata to the launch intent
		long rowId = profileData.m_pendingAppParameters.app.getRowId();
		// A row id of -1 means the app has no stored row, so no metadata extras are added.
		if (-1 != rowId) {
			ProfileDatabase profileDatabase = ProfileDatabase.obtainProfileDatabase(m_activity);
			Cursor cur = profileDatabase.getApplicationCursor(rowId);
			if (true == cur.moveToFirst()) {
				// The owning profile id comes from the app row, not from profileData.
				int profileId = cur.getInt(cur.getColumnIndex("ProfileId"));
				boolean mobileFriendly = (0 != cur.getInt(cur.getColumnIndex("mobile")));
				intent.putExtra("MobileFriendly", mobileFriendly);
				boolean unikey = (0 != cur.getInt(cur.getColumnIndex("unikey")));
				intent.putExtra("IntentKeyUnikey", unikey);
				String appName = cur.getString(cur.getColumnIndex("fName"));
				intent.putExtra("AppName", appName);

				Log.d("PNAgentCore", "appName=" + appName);
				PNAgentUtil.setRunningAppName(appName);

				byte[] icon = cur.getBlob(cur.getColumnIndex("icon"));
				intent.putExtra("AppIcon", icon);

				// Pass the owning profile's settings as a flat key/value array
				try {
					ProfileProxy proxy = new DatabaseBackedProfileProxy(profileId, profileDatabase);

					String[] keyAndValues = ProfileProxyKeyValueArray.getKeyValueStringArray(proxy);
					intent.putExtra("IntentKeyAppFlat", keyAndValues);
				} catch (InvalidProfileException e) {
					e.printStackTrace();
				}
			}
			// The cursor and the obtained database are released whether or not a row was found.
			cur.close();
			if (profileDatabase != null) {
				ProfileDatabase.releaseProfileDatabase(profileDatabase);
			}
		}

		// The intent is started before the progress indicator is dismissed.
		m_activity.startActivity(intent);

		m_asyncTaskEventHandler.dismiss();

		// A shortcut launch closes this activity so the user does not land back on it after the
		// session.
		if (profileData.m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut) {
			m_activity.finish();
		}
	}

	@Override
	public void onICAFileDownloadFailed(DSDownloadICAFileResult result, ProfileData profileData) {
		Log.e("PNAgentCore", "onICAFileDownloadFailed AsyncStatus " + result.asyncTaskResult);
		if (result.exception != null) {
			result.exception.printStackTrace();
		}
		if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForResourcesToken;
			handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
		} else {
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
		}
	}

	@Override
	public void onICAFileDownloadCancelled(ProfileData profileData) {
		Log.e("PNAgentCore", "onICAFileDownloadCancelled");
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	@Override
	public void onSubscriptionSucceeded(DSSubscriptionResult result, ProfileData profileData) {
		Log.d("PNAgentCore", "onSubscriptionSucceeded");
		if (isProfileDataActive(profileData)) {
			m_asyncTaskEventHandler.dismiss();
			m_pnAgentUpdateUI.onRefreshFavorites(profileData.getProfileRowId());

			// A "pending" status means the subscription is not complete. It is reported as an
			// invalid-status error after the favorites refresh has already been triggered.
			if ("pending".equals(result.subscriptionResponse.status)) {
				Log.d("PNAgentCore", "Subscription Pending");
				handleAsyncTaskFailedError(profileData,	AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid);
			} else {
				Log.d("PNAgentCore", "Subscription Success");
			}
		}
	}

	@Override
	public void onSubscriptionFailed(DSSubscriptionResult result, ProfileData profileData) {
		Log.d("PNAgentCore", "onSubscriptionFailed");
		if (result.exception != null) {
			result.exception.printStackTrace();
		}
		if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForResourcesToken;
			handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
		} else {
			// Unlike the other failure handlers, this one does not dismiss the progress indicator
			// before reporting the error.
			handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
		}
	}

	@Override
	public void onSubscriptionCancelled(ProfileData profileData) {
		// Cancellation only logs. It does not dismiss progress or notify the UI.
		Log.e("PNAgentCore", "onSubscriptionCancelled");
	}
}
