package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.devicemanagement.DevicePropertiesDto;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.DSDeviceRegistrationTask;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.DSDeviceUpdateTask;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceRegistrationTaskResult;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceUpdateTaskResult;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.DownloadIcaFileAndLaunchEngineTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.contenthandlers.IConfigXmlParser;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;
import com.pelvaro.client.vpnutils.VpnServiceUtil;
import java.security.NoSuchAlgorithmException;

/**
 * Implementation of the core business logic of the application.
 */
public class PNAgentCore implements PNAgentCallbacks.AppLauncher,
		PNAgentCallbacks.FavoriteChangeListener,
		PNAgentCallbacks.ShortcutCreationProvider,
		PNAgentCallbacks.ExitListener,
		
		// download config, app list, download ica, authenticate ag, password change, startup initialization
		AsyncTaskCallbackInterfaces.DownloadAndParseConfigXmlCallbacks,
		AsyncTaskCallbackInterfaces.DownloadAndParseAppListCallbacks,
		AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks,
		AuthenticateAccessGatewayCallbacks,
		AsyncTaskCallbackInterfaces.PasswordChangeCallbacks, 
		AsyncTaskCallbackInterfaces.StartupInitializationCallbacks,
		AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks,
		
		// ds download resources, icons, download ica, prelaunch for content SSO, subscription, data SAML token.
		DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSIconsCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadICAFileCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSContentAppSSOPreLaunchCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback,
		DataSAMLtokenGetTaskCallback,
		VpnServiceCallbacks {

	private boolean m_disconnectCurrentVPNAndReconnect = false;
	private Activity m_activity;
	private AsyncTaskEventHandler m_asyncTaskEventHandler;
	private PNAgentCallbacks.PNAgentUpdateUI m_pnAgentUpdateUI;
	private ProfileDatabase m_db;
	private PNAgentBackplane m_backplane;

	private void launchDeviceRegistrationTask(final ProfileData profileData) {
		int rowId = profileData.getProfileProxy().getDeviceManagementId();
		String hashedDT = m_db.getDeviceToken(rowId);
		// A token is hashed and stored only the first time; later registrations reuse the stored
		// hash so the server keeps seeing the same token for this row.
		if (hashedDT == null) {
			try {
				hashedDT = DeviceManagementUtility.getHashedDeviceTokenForDeviceManagement(
						m_activity,
						profileData.m_dsInfo.deviceMgmtInfo.deviceManagementEndpointAddress);
				// The hash is stored before the task starts, so the token persists even if
				// registration then fails or is cancelled.
				m_db.addDeviceToken(rowId, hashedDT);
				launchDeviceRegistrationTaskWithToken(profileData,hashedDT);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				Log.e("PNAgentCore","Failed hashing the device token");
				// Hashing failure ends the flow here; no registration task is launched.
				handleAsyncTaskFailedError(profileData,AsyncTaskStatus.StatusErrorDeviceRegistrationTokenHashingFailed);
			}
		}
		else
		{
			// existing device registration token
			launchDeviceRegistrationTaskWithToken(profileData,hashedDT);
		}		
	}
	
	private void launchDeviceRegistrationTaskWithToken(final ProfileData profileData, String hashedDT) {
		AsyncTaskLauncher.launchDSDeviceRegistrationAsyncTask(
				profileData,
				hashedDT,
				m_asyncTaskEventHandler,
				new DSDeviceRegistrationTask.DSDeviceRegistrationTaskCallback(){
					@Override
					public void onDeviceRegistrationSucceeded(
							ProfileData pd,
							DSDeviceRegistrationTaskResult result) {
						int rowID = pd.getProfileProxy().getDeviceManagementId();
						// The device id is stored in the database and also set on the in-memory
						// profile data, so the current flow and later runs both see it.
						m_db.addDeviceId(rowID,result.deviceID);
						pd.m_dsInfo.deviceMgmtInfo.deviceId = result.deviceID;
						DevicePropertiesDto d = result.deviceProperties;
						m_db.updateDeviceRegistrationDetails(rowID,
								d.getName(), d.getType(), d.getModel(),
								d.getOsVersion(), d.getMobileIdentity());
						
						onServiceRecordMergeAndDeviceRegistrationCompleted(pd);
					}
					
					@Override
					public void onDeviceRegistrationFailedOrCancelled(
							ProfileData pd,
							DSDeviceRegistrationTaskResult result) {
						
						// A challenge sends the flow to storefront authentication tagged with the
						// device registration token type, so it can resume registration
						// afterwards.
						if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
							pd.m_dsInfo.authenticationType = StorefrontInformation.AuthenticationType.AuthenticateForDeviceRegistrationToken;
							handleStorefrontChallenge(pd, CitrixAuthChallenge.ensureNonNull(result.Challenge));
						}
						else
						{
							// On any other outcome the store information is cleared so stale data
							// is not reused; user cancellation dismisses the progress but shows no
							// error.
							pd.m_dsInfo.clearStoreInformation();
							m_asyncTaskEventHandler.dismiss();
							if (result.asyncTaskResult != AsyncTaskStatus.StatusUserCancelled)
								handleAsyncTaskFailedError(pd, result.asyncTaskResult);
						}
					}
		});
	}
	
	private void launchDeviceUpdate(final ProfileData profileData) {
		int rowId = profileData.getProfileProxy().getDeviceManagementId();
		String devID = m_db.getDeviceId(rowId);
		
		final String currentOSVersion = StoreFrontUtilities.getCurrentOSVersion();
		DevicePropertiesDto currDevProperties = new DevicePropertiesDto(null, null, null,
				currentOSVersion,null);
		
		AsyncTaskLauncher.launchDSDeviceUpdateAsyncTask(
				profileData,
				devID,
				currDevProperties,
				m_asyncTaskEventHandler,
				new DSDeviceUpdateTask.DSDeviceUpdateTaskCallback() {
					@Override
					public void onDeviceUpdateSucceeded(ProfileData pd,
							DSDeviceUpdateTaskResult result) {
						int rowId = pd.getProfileProxy().getDeviceManagementId();
						// The stored OS version is written only after the server accepts the
						// update, so a failed update is retried on a later run.
						m_db.updateDeviceOSVersion(rowId, currentOSVersion);
						onServiceRecordMergeAndDeviceRegistrationCompleted(pd);
					}
					@Override
					public void onDeviceUpdateFailedOrCancelled(ProfileData pd,
							DSDeviceUpdateTaskResult result) {

						// A challenge is not a failure: the auth type records which step asked for
						// it, so the device update can resume once the challenge is answered.
						if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
							pd.m_dsInfo.authenticationType = StorefrontInformation.AuthenticationType.AuthenticateForDeviceUpdateToken;
							handleStorefrontChallenge(pd, CitrixAuthChallenge.ensureNonNull(result.Challenge));
						} else {
							m_asyncTaskEventHandler.dismiss();
							// A device the server does not know is not reported as an error; it
							// falls back to a full registration. Every other failure clears the
							// store information before the error is shown.
							if (result.asyncTaskResult != AsyncTaskStatus.StatusUserCancelled)
								if (result.asyncTaskResult == AsyncTaskStatus.StatusErrorDeviceUpdateDeviceNotFound){
									// need to register the device
									launchDeviceRegistrationTask(pd);
								}
								else
								{
									pd.m_dsInfo.clearStoreInformation();
									handleAsyncTaskFailedError(pd, result.asyncTaskResult);
								}
						}
					}
				});
	}
	
	/**
	 * Resumes whatever the profile was doing before the service record merge and device
	 * registration began, chosen by its current state.
	 */
	private void onServiceRecordMergeAndDeviceRegistrationCompleted(ProfileData pd) {
		switch (pd.m_pnAgentState) {
		case StateDownloadingApplicationList:
		case StateRefreshingApplicationList:
			startApplicationListDownload(pd);
			
			break;
		case StateAuthnForFirstAppLaunch:
		case StateDownloadedApplicationList:
		case StateLaunchingHomescreenShortcut:
			// With no pending app there is nothing to launch, so only the progress display is
			// dismissed.
			if (pd.m_pendingAppParameters.app != null) {
				launchApp(pd, pd.m_pendingAppParameters.app,
						pd.m_pendingAppParameters.cdmFtaMountPoint,
						pd.m_pendingAppParameters.longCmdLine);
			}else{
				m_asyncTaskEventHandler.dismiss();
			}
			break;
			
		case StateSubscribing:
			// Only profile type 4 uses the discovered network location; every other type
			// subscribes as if inside the network.
			if (pd.getProfileProxy().getProfileType() == 4) {				
				coreSubsribe(pd,
						pd.m_pendingSubscriptionAppRowId,
						pd.m_pendingSubscriptionType,
						pd.m_pendingSubscriptionMode,
						pd.m_dsInfo.networkLocation);
			} else {
				coreSubsribe(pd,
						pd.m_pendingSubscriptionAppRowId,
						pd.m_pendingSubscriptionType,
						pd.m_pendingSubscriptionMode,
						NetworkLocationDiscoveryResult.NetworkLocation.Inside);
			}
			break;
		case StateFetchingDataSSO:
			getDataSAMLtoken(pd,m_showDataTaskProgress);
			break;
		default:
			Log.d("launchMergeStoreInformationTask", "Unhandled switch case: " + pd.m_pnAgentState);
			break;
		}
	}
	
	private boolean m_showDataTaskProgress = false;
	
	private void executeAppLaunchAsyncTask(ProfileData profileData,
			AppLaunchParameters params) {
		// Launches only for the active profile; for any other the request is logged and dropped.
		if(isProfileDataActive(profileData)){
			params.agInfo = profileData.m_agInfo;
			params.userName = profileData.m_userName;
			params.password = profileData.m_password;
			params.domain = profileData.m_domain;
			params.bUsingSmartCard = profileData.getProfileProxy()
					.isUsingSmartCardAuth();
			
			DelegatingAsyncTask.create(
					new DownloadIcaFileAndLaunchEngineTask(
							m_asyncTaskEventHandler, this,profileData),
					IAsyncTask.Impl.getTaskLogger("PNAgentCore.DownloadIcaFileAndLaunchEngine."))
					.execute(new AppLaunchParameters[]{params});	
		}else{
			Log.v("executeAppLaunchAsyncTask", "Cannot launch app because account is not visible");
		}
	}

	@Override
	public void onDownloadAndParseConfigXmlTaskSuccess(
			IConfigXmlParser configXmlHandler, ProfileData profileData) {
		profileData.m_configXmlParser = configXmlHandler;

		if (profileData.getProfileProxy().isUsingSmartCardAuth())
			profileData.m_scContext.cachePINAndCertificateData();

		PNAgentUtil.setAccountPasswordSavePolicy(
				m_activity.getApplicationContext(), m_db, profileData);

		switch (profileData.m_pnAgentState) {
		case StateDownloadingApplicationList:
		case StateRefreshingApplicationList: {
			boolean bUsingSmartCardAuth = profileData.getProfileProxy()
					.isUsingSmartCardAuth();

			// Smart card logins use no password; otherwise an empty
			// password is passed when none is set
			char[] passwd = "".toCharArray();
			if ((!bUsingSmartCardAuth) && (profileData.m_password != null))
				passwd = profileData.m_password;
			AsyncTaskLauncher.launchGetResourcesPNAgentTask(profileData,
					passwd, m_db, bUsingSmartCardAuth, m_asyncTaskEventHandler,
					this);
			break;
		}
		// The first app launch is recorded as having the app list already, then continues into the
		// launch below.
		case StateAuthnForFirstAppLaunch:
			profileData.m_pnAgentState = PnAgentState.StateDownloadedApplicationList;
			// fall through
		case StateDownloadedApplicationList:
		case StateLaunchingHomescreenShortcut:
			// The log line reads the pending app and the launch URL, so both must be set in these
			// states.
			Log.v("onDownloadAndParseConfigXmlTaskSuccess",
					"launch - appname="
							+ profileData.m_pendingAppParameters.app.getInName()
							+ " launchurl="
							+ profileData.m_configXmlParser.getLaunchURL()
									.toExternalForm());
			profileData.m_pendingAppParameters.configXmlParser = profileData.m_configXmlParser;
			executeAppLaunchAsyncTask(profileData,
					profileData.m_pendingAppParameters);
			break;
		default:
			Log.d("onDownloadAndParseConfigXmlTaskSuccess",
					"Unhandled switch case: " + profileData.m_pnAgentState);
		}
	}
	
	@Override
	public void onDownloadAndParseConfigXmlTaskFailure(
			IConfigXmlParser configXmlHandler, AsyncTaskStatus taskResult,
			ProfileData profileData) {
		if(isProfileDataActive(profileData)){
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, taskResult);
		}
	}

	@Override
	public void onDownloadAndParseConfigXmlTaskCancelled(
			ProfileData profileData) {
		if(isProfileDataActive(profileData)){
			m_pnAgentUpdateUI.onCancelled();
		}
	}

	@Override
	public void onDownloadAndParseAppListSuccess(ProfileData profileData) {
		// The cached app data is marked readable and the proxy refreshed even when the profile is
		// not active; only the UI updates depend on it being active.
		m_db.setSafeToReadCachedAppData(profileData.getProfileRowId(), true);
		//Refresh the account proxy before using it
		profileData.getProfileProxy().refresh();
		if(isProfileDataActive(profileData)){
			m_asyncTaskEventHandler.dismiss();
			m_pnAgentUpdateUI.onSuccess();
			m_backplane.notifyAppListAvailable();
		}
		

		// update PIN cache
		if (profileData.getProfileProxy().isUsingSmartCardAuth())
			profileData.m_scContext.cachePINAndCertificateData();

		PNAgentUtil.setLastSuccessfulProfileLogin(
				m_activity.getApplicationContext(),
				profileData.getProfileRowId());

		// The state is set last, after the UI and login bookkeeping above, so it changes whether
		// or not the profile is active.
		profileData.m_pnAgentState = PnAgentState.StateDownloadedApplicationList;
	}

	@Override
	public void onDownloadAndParseAppListFailure(AsyncTaskStatus taskResult,
			ProfileData profileData) {
		if(isProfileDataActive(profileData)){
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, taskResult);
		}
	}

	@Override
	public void onDownloadAndParseAppListCancelled(ProfileData profileData) {
		if(isProfileDataActive(profileData)){
			m_pnAgentUpdateUI.onCancelled();
		}
	}

	@Override
	public void onDownloadIcaFileAndLaunchEngineTaskSuccess(String icaFileName,
			ProfileData profileData) {
		m_asyncTaskEventHandler.dismiss();
		if (profileData.getProfileProxy().isUsingSmartCardAuth()) {
			profileData.m_scContext.cachePINAndCertificateData();
		}
		EngineLauncher.launchEngineForApplication(icaFileName,
				profileData.m_pendingAppParameters.app,
				profileData.m_uriStringForAppLaunch, m_activity);

		// A launch from a homescreen shortcut has no further UI to show, so the activity closes
		// after the engine starts, and also on cancel.
		if (profileData.m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut) {
			m_activity.finish();
		}
	}

	@Override
	public void onDownloadIcaFileAndLaunchEngineTaskFailure(
			AsyncTaskStatus taskResult, ProfileData profileData) {
		m_asyncTaskEventHandler.dismiss();
		handleAsyncTaskFailedError(profileData, taskResult);
	}

	@Override
	public void onDownloadIcaFileAndLaunchEngineTaskCancelled(
			ProfileData profileData) {
		if (profileData.m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut) {
			m_activity.finish();
		}
	}

	@Override
	public void onAuthenticateAccessGatewayTaskSuccess(AgAuthResult authResult,
			ProfileData profileData) {
		Log.d("PNAgentCore",
				"onAuthenticateAccessGatewayTaskSuccess called for profile :"
						+ profileData.toString());
		profileData.m_agInfo.m_authResult = authResult;
		// The VPN path is taken only for password logins on a VPN-capable gateway and an OS of Ice
		// Cream Sandwich or later.
		if (!profileData.getProfileProxy().isUsingSmartCardAuth()
				&& profileData.m_agInfo.m_authResult.vpnCapable()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			// For the active profile, a VPN that is already connected is stopped first, and this
			// flag asks for a reconnect once it stops.
			if(isProfileDataActive(profileData)){
				if (!VpnServiceMessenger.instance().isConnected()) {
					VpnServiceUtil.prepareVpnService(this, m_activity);
				} else {
					m_disconnectCurrentVPNAndReconnect = true;
					VpnServiceMessenger.instance().stopVPNService();
				}
			}else{
				// For an inactive profile the gateway info is kept for later use; type 3 profiles
				// do not use it.
				if(profileData.getProfileProxy().getProfileType()!=3)
				profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(true,
						authResult.getUrlRewriter(), authResult.getCookies());
			}
		} else {
			switch (profileData.m_pnAgentState) {
			case StateDownloadingApplicationList:
			case StateRefreshingApplicationList:
			case StateAuthnForFirstAppLaunch:
			case StateLaunchingHomescreenShortcut: {
				// Type 3 profiles get their config XML path from the gateway result and download
				// it. Other types store the gateway info and refresh the store endpoints.
				if (profileData.getProfileProxy().getProfileType() == 3) {
					profileData.m_configXmlUrl = authResult.getConfigXmlPath();
					AsyncTaskLauncher.launchDownloadAndParseConfigXmlTask(
							profileData, m_asyncTaskEventHandler, this);
				} else {
					profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(
							true, authResult.getUrlRewriter(),
							authResult.getCookies());
					refreshConfigAndEndpointInformation(profileData);
				}
				break;
			}
			case StateDownloadedApplicationList: {
				// The app list is already downloaded, so type 3 launches the pending app straight
				// away using the parser it already has.
				if (profileData.getProfileProxy().getProfileType() == 3) {
					profileData.m_pendingAppParameters.configXmlParser = profileData.m_configXmlParser;
					Log.v("PNAgentCore", "onAuthenticateAccessGatewayTaskComplete: Starting application "
									+ profileData.m_pendingAppParameters.configXmlParser
									.getLaunchURL().toExternalForm());
					executeAppLaunchAsyncTask(profileData,
							profileData.m_pendingAppParameters);
				} else {
					profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(
							true, authResult.getUrlRewriter(),
							authResult.getCookies());
					refreshConfigAndEndpointInformation(profileData);
				}
				break;
			}
			case StateSubscribing:
				profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(
						true, authResult.getUrlRewriter(),
						authResult.getCookies());
				refreshConfigAndEndpointInformation(profileData);
				break;
			case StateFetchingDataSSO:
				getDataSAMLtoken(profileData,m_showDataTaskProgress);
				break;
			default:
				Log.d("onAuthenticateAccessGatewayTaskSuccess",
						"Unhandled switch case: " + profileData.m_pnAgentState);
				break;
			}
		}
	}

	@Override
	public void onAuthenticateAccessGatewayTaskFailure(AgAuthResult authResult,
			ProfileData profileData) {
		Log.d("PNAgentCore",
				"onAuthenticateAccessGatewayTaskFailure called for profile :"
						+ profileData.toString());
		// The failure status comes from the gateway result itself, not from a separate argument.
		final AsyncTaskStatus taskResult = authResult.getTaskResult();
		m_asyncTaskEventHandler.dismiss();
		handleAsyncTaskFailedError(profileData, taskResult);
	}

	@Override
	public void onAuthenticateAccessGatewayTaskCancelled(
			ProfileData profileData) {
		Log.d("PNAgentCore",
				"onAuthenticateAccessGatewayTaskCancelled called for profile :"
						+ profileData.toString());
		m_pnAgentUpdateUI.onCancelled();
	}

	@Override
	public void onPasswordChangeTaskCancelled(ProfileData profileData) {
		m_pnAgentUpdateUI.onCancelled();
	}
}
