package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.asynctasks.DSContentAppSSOPreLaunchTask;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.asynctasks.DownloadDSICAFileTask;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSContentAppSSOPreLaunchParams;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSDownloadIcaFileParameters;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.pnagent.profiledata.IProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.InMemoryProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;
import com.pelvaro.client.security.SecretKeyEncryptor;
import com.pelvaro.client.softtoken.RSATokenFileBroadcastReceiver;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;
import com.pelvaro.client.vpnutils.VpnServiceUtil;
import com.pelvaro.client.webview.WebViewBaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.List;

public class PNAgentCore implements PNAgentCallbacks.AppLauncher, PNAgentCallbacks.FavoriteChangeListener, PNAgentCallbacks.ShortcutCreationProvider, PNAgentCallbacks.ExitListener, AsyncTaskCallbackInterfaces.DownloadAndParseConfigXmlCallbacks, AsyncTaskCallbackInterfaces.DownloadAndParseAppListCallbacks,
		AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks, AuthenticateAccessGatewayCallbacks, AsyncTaskCallbackInterfaces.PasswordChangeCallbacks, AsyncTaskCallbackInterfaces.StartupInitializationCallbacks, AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks
	  , DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback, DeliveryServicesAsyncTaskCallbackInterfaces.DSIconsCallback, DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadICAFileCallback, DeliveryServicesAsyncTaskCallbackInterfaces.DSContentAppSSOPreLaunchCallback, DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback, DataSAMLtokenGetTaskCallback,VpnServiceCallbacks {


	private static String AndroidReceiverDeviceId = "AndroidReceiver";

	private IProfileDataHandler m_profileDataHandler = InMemoryProfileDataHandler.getInstance();
	private ProfileData m_profileData = null;
	private RSATokenFileBroadcastReceiver m_rsaTokenFileBroadcastReceiver = null;
	private boolean m_disconnectCurrentVPNAndReconnect = false; 

	private boolean m_showDataTaskProgress = false;

	private Activity m_activity;
	private ProfileDatabase m_db;
	private AsyncTaskEventHandler m_asyncTaskEventHandler;


	// Called once the device state check has passed
	public interface IDeviceStateOK {
		void onDeviceStateOK(ProfileData profileData);
	}
	/**
	 * When the profile requires a device state check, it runs first, and the launch continues only
	 * from its success callback. A successful check clears the requirement, so the next launch for
	 * this profile skips it.
	 */
	private void executeDSAppLaunchTask(final ProfileData profileData, final AppLaunchParameters params) {
		// Device State Check logic should be executed only if the device check is required as per the profile data.
		if ( isDeviceCheckRequired(profileData) == true ) {

			try {
				launchDeviceStateCheckTask(profileData,
						profileData.getProfileProxy().getDeviceManagementId(),
						DeviceManagementUtility.getDeviceStateCheckAddress(profileData),
						new IDeviceStateOK() {

							@Override
							public void onDeviceStateOK(
									ProfileData profileData) {

								// Device check passed, no further check needed
								setDeviceCheckRequired(profileData, false);

								// Continue execution
								executeDSAppLaunchTask_onDeviceOK(profileData, params);
							}
						});
			} catch (MalformedURLException e) {
				// A malformed device-state address is reported as a device state check failure,
				// and the launch does not continue.
				e.printStackTrace();
				handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
			}

		} else {
			// skip the check. Continue
			executeDSAppLaunchTask_onDeviceOK(profileData, params);
		}
	}

	private void executeDSAppLaunchTask_onDeviceOK(ProfileData profileData, final AppLaunchParameters params) {

		// A background profile may finish a device check asynchronously, but only the active
		// profile may start a launch.
		if (isProfileDataActive(profileData))
		{
			// Content apps go through the SSO pre-launch task,
			// other apps download an ICA file.
			DSDownloadIcaFileParameters downloadParams;
			if (!params.app.isPublishedContent()) {
				boolean usingSmartCardAuth = profileData.getProfileProxy().isUsingSmartCardAuth();
				// The smart-card flag is copied into params as well as into the download
				// parameters, so later handling of this launch sees the same value.
				params.bUsingSmartCard = usingSmartCardAuth;
				params.bUsingSmartCard = usingSmartCardAuth;
				downloadParams = new DSDownloadIcaFileParameters(
						profileData.m_dsInfo.resourcesUrl,
						profileData.m_dsInfo.resourcesToken.getToken(),
						profileData.m_dsInfo.agAuthInfo,
						AndroidReceiverDeviceId,
						profileData.m_userName,
						profileData.m_password,
						profileData.m_domain,
						params.app,
						params.app.getDSLaunchURL(),
						params.app.getDSResourceDetailURL(),
						params.longCmdLine,
						params.bRespectLongCmdLine,
						params.bFtaAppLaunch,
						params.cdmFtaMountPoint,
						usingSmartCardAuth);
				DelegatingAsyncTask.create(
						new DownloadDSICAFileTask(m_asyncTaskEventHandler, this,
								profileData),
						IAsyncTask.Impl.getTaskLogger("DownloadDSICAFile."))
						.execute(downloadParams);
			} else {
				// Content App SSON call and launch
				DSContentAppSSOPreLaunchParams ssoParams = new DSContentAppSSOPreLaunchParams(
						profileData.m_dsInfo,
						params.app,
						params.app.getPreLaunchServiceURL(),
						params.app.getPublishedContentAddress(),
						params.app.isVPNRequired(),
						m_activity);

				DelegatingAsyncTask.create(new DSContentAppSSOPreLaunchTask(
						m_asyncTaskEventHandler, this, profileData),
						IAsyncTask.Impl
								.getTaskLogger("DSContentAppSSOPreLaunch."))
						.execute(ssoParams);
			}


		}else {
			Log.e("executeDSAppLaunchTask", "Cannot launch app for a profile that is in Background");
		}

	}
	public enum NetworkLocationDetectionReason
	{
		ReasonInitialState,
		ReasonRecalibrate,
	}

	public void unregisterVPNCallbacks() {
		VpnServiceMessenger.instance().removeCallback(this);
	}

	public void unregisterTokenFileBroadcastReceiver() {
		// If the Broadcast receiver is already registered unregister it
		RSATokenFileBroadcastReceiver.unregisterBroadcastReciever(m_rsaTokenFileBroadcastReceiver, m_activity);
	}


	public String getProfileName()
	{
		// This assumes an active profile is set. With m_profileData null, it throws.
		return m_profileData.getProfileProxy().getProfileName();
	}

	public ProfileDatabase getDb()
	{
		return m_db;
	}

	public void setDb(ProfileDatabase value)
	{
		m_db = value;
	}

	/*
     * ProfileData is an object that can be used in multiple ways 
     * ProfileData is used for Active ProfileData and also for Background ProfileData
     * Some parts of the code can only work with Active ProfileData and hence a check has to be made to make sure
     * that we allow active profile data to proceed and not background profile data
     * 
     * Also completion of many async tasks will have profile data object as part of the callbacks executed.
     * So it is important to track if profile data as result of the async task execution is an active profile data
     * or not so that we can block launching any application.
     * 
     * It is important that any call coming into ProfileData while it runs as a background object just updates the profile 
     * data in a way that other parts of the application can read it as needed.
     * Being able to track Active ProfileData using these methods also helps with that. 
     */

	public int getDatabaseRowId() {
		// -1 stands for no active profile.
		return m_profileData != null ? m_profileData.getProfileRowId() : -1;
	}

	public ProfileProxy getProfileProxy() {
		return m_profileData == null ? null : m_profileData.getProfileProxy();
	}

	public PnAgentState getPnAgentState() {
		// With no active profile, the state is StateUndefined rather than null.
		return m_profileData != null ? m_profileData.m_pnAgentState : PnAgentState.StateUndefined;
	}

	@Override
	public void OnVPNEstablished(int profileRowId) {
		Log.v("VPNEstablished", "VPN established for profileId="+profileRowId);

		cancelProgressDialog(m_activity);

		final ProfileData profileData = m_profileDataHandler.getProfile(profileRowId);

        if(profileData != null) {
			profileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Outside;

			if ((profileData.m_agInfo.m_authResult != null)) {
				profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(true,
						profileData.m_agInfo.m_authResult.getUrlRewriter(),
						profileData.m_agInfo.m_authResult.getCookies());

                // Only the active profile continues with the pending operation
                if (isProfileDataActive(profileData) && profileData != null && profileData.getProfileRowId() == profileRowId) {
                    // Only the active profile reaches this switch. A refresh in progress resumes
                    // the app-list download, a pending first launch resumes that app, and any
                    // other state refreshes config and endpoint information.
                    switch (profileData.m_pnAgentState) {
                        case StateRefreshingApplicationList:
                            startApplicationListDownload(profileData);
                            break;
                        case StateAuthnForFirstAppLaunch:
                            if (profileData.m_pendingAppParameters.app != null) {
                                launchApp(profileData, profileData.m_pendingAppParameters.app, profileData.m_pendingAppParameters.cdmFtaMountPoint, profileData.m_pendingAppParameters.longCmdLine);
                            } else {
                                Log.d("PNAgentCore", "OnVPNEstablished : profileData.m_pendingAppParameters.app is null");
                            }
                            break;

                        default:
                            refreshConfigAndEndpointInformation(profileData);
                            break;
                    }
                }

			}
		}
	}

	@Override
	public void OnVPNDisconnected(int profileRowId)
	{
		Log.d("VPNDisconnected","VPN disconnected for profileId="+profileRowId);
		final ProfileData profileData = m_profileDataHandler.getProfile(profileRowId);
        if(profileData != null) {
            // The flag is one-shot and cleared before re-preparing, so a second disconnect
            // callback will not start the VPN service again. OnVPNError also clears it, which
            // means a failed connection cannot leave a reconnect pending.
            if(m_disconnectCurrentVPNAndReconnect) {
                m_disconnectCurrentVPNAndReconnect=false;
                VpnServiceUtil.prepareVpnService(this, m_activity);
            }
            else
                cancelProgressDialog(m_activity);
        }
        else
        {
            Log.d("PNAgentCore", "PNAgentCore:OnVPNDisconnected Proile not known yet, profileId=" + profileRowId);
        }
	}

	@Override
	public void OnVPNError(final int errorCode, int profileRowId) {
		Log.d("OnVPNError","VPN error for profileId="+profileRowId);
		final ProfileData profileData = m_profileDataHandler.getProfile(profileRowId);
		// The reconnect request is dropped on any error, even for a profile the handler does not
		// know, so a later disconnect only cancels the progress dialog.
		m_disconnectCurrentVPNAndReconnect = false;
        cancelProgressDialog(m_activity);	
		if(profileData != null) 	{

			// 7005: VPN certificate error
			if (errorCode == 7005 && isProfileDataActive(profileData))
			{
				// tell the user the certificate is not trusted, then fall back to CVPN
				displayErrorMessage(com.pelvaro.Receiver_Classic.R.string.certNotTrustedDialogTitle, R.string.strAccountServiceInvalidCert, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						fallbackCVPN(profileData);
					}
				}, null);
			}
			else if (profileData.m_agInfo.m_authResult != null) {
				// fallbackCVPN dereferences m_authResult, so it is reached here only after the
				// null check. The certificate-error branch above does not check it.
				fallbackCVPN(profileData);
			}
			else {
				// With no AG auth result there is nothing to fall back with, so only the location
				// is recorded as Outside.
				profileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Outside;
			}

		}
        else
        {
            Log.d("PNAgentCore", "PNAgentCore:OnVPNError Proile not known yet, profileId=" + profileRowId);
        }
	}


	@Override
	public void onVPNInvalidCookie(int profileRowId) {
		Log.d("PNAgentCore","PNAgentCore:onVPNInvalidCookie profileId="+profileRowId);
		cancelProgressDialog(m_activity); //cancel progress dialog box that was displayed during vpn attempt
		final ProfileData profileData = m_profileDataHandler.getProfile(profileRowId);
        if(profileData != null) 	{

		    // Invalidate ProfileData AG Cookies
            profileData.invalidateAGCookies ();

            if(isProfileDataActive(profileData) ) {
                // The stored AG cookies were rejected, so the device check is forced again before
                // AG authentication restarts.
                setDeviceCheckRequired(profileData, true);
				launchDeviceStateCheckAndStartAGAuth(profileData);

            } else {
                Log.d("PNAgentCore", "PNAgentCore:onVPNInvalidCookie Ignoring as this is not the active profile");
            }
        }
        else
        {
            Log.d("PNAgentCore", "PNAgentCore:onVPNInvalidCookie Proile not known yet, profileId=" + profileRowId);
        }

	}


	@Override
	public void onVPNSessionTimeout(int profileRowId) {
		/**
		 * Session timed out on server. VPN triggered a disconnect.
		 */
		Log.d("PNAgentCore", "Session timed out on server. Requesting VPN to disconnect" + "for profileRowId=" + profileRowId);
		cancelProgressDialog(m_activity);

		final ProfileData profileData = m_profileDataHandler.getProfile(profileRowId);
        if(profileData != null) {
            // A server-side session timeout discards the AG session state whether or not this is
            // the active profile.
            clearAgSessionState(profileData);
        }
        else
        {
            Log.d("PNAgentCore", "PNAgentCore:onVPNSessionTimeout Proile not known yet, profileId=" + profileRowId);
        }
	}

	// Does nothing unless profileData is the active profile
	private void fallbackCVPN(ProfileData profileData) {
		if ( isProfileDataActive(profileData)) {
			profileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Outside; // VPN could not be established, continue with CVPN only
			Log.d("PNAgentCore", "failed to establish VPN, starting launchDsConfigAndEndpointTask (CVPN only) for ProfileData="+profileData.toString());
			// The AG result is marked not VPN capable before agAuthInfo is rebuilt, so the
			// refreshed config goes through the rewritten (CVPN) path and not the tunnel.
			// m_authResult must be non-null here.
			profileData.m_agInfo.m_authResult.setVpnCapable(false);
			profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(true, profileData.m_agInfo.m_authResult.getUrlRewriter(), profileData.m_agInfo.m_authResult.getCookies());
			refreshConfigAndEndpointInformation(profileData);
		}
	}


	//Data Services SAML Token
	public void getDataSAMLtoken(ProfileData pd, boolean showProgress) {
		// This flag is stored on the instance, so the most recent request decides whether
		// data-task progress is shown.
		m_showDataTaskProgress = showProgress;
		// profile type 4: AG data service profile
		if ( pd.getProfileProxy().getProfileType() == 4) {
			getDataSamlTokenForAGDS(pd,m_showDataTaskProgress);
		}
		else { // default
			dataGetSSOSAMLToken(pd,m_showDataTaskProgress);
		}
	}

	private void getDataSamlTokenForAGDS(ProfileData profileData, boolean showProgress) {
		profileData.m_pnAgentState = PnAgentState.StateFetchingDataSSO;
		NetworkLocationDiscoveryResult.NetworkLocation location = profileData.m_dsInfo.networkLocation;
		// An uninitialized profile runs initialization first. The token fetch is not resumed from
		// here.
		if (isInitialized(profileData) == true)
		{
			switch (location) {
				case Unknown:
					launchNetworkLocationDiscoveryTask(profileData,NetworkLocationDetectionReason.ReasonInitialState);
					break;
				case Outside:
					//Check if auth exists and use stored profile info
					if (profileData.m_agInfo.m_authResult == null) {
						launchDeviceStateCheckAndStartAGAuth(profileData);
					}
					else if (profileData.m_dsInfo.resourcesUrl == null) {
						profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(true, profileData.m_agInfo.m_authResult.getUrlRewriter(), profileData.m_agInfo.m_authResult.getCookies());
						refreshConfigAndEndpointInformation(profileData);
					}
					else {
						//Both authinfo and config info exist
						dataGetSSOSAMLToken(profileData, showProgress);
					}
					break;
				case Inside:
					if (profileData.m_dsInfo.resourcesUrl == null) {
						launchDeviceStateCheckAndDSConfigEndPointTask(profileData);
					}
					else {
						dataGetSSOSAMLToken(profileData, showProgress);
					}
					break;
				default:
					Log.d("getDataSamlTokenForAGDS", "Unhandled switch case: " + location);
					break;
			}
		}
		else
		{
			launchInitializationTask(profileData);
		}
	}

	private void dataGetSSOSAMLToken(ProfileData profileData, boolean showProgress) {
		// Only looks up the data account; no token is requested here
		int dataAccountId = m_db.getDataAccountIdWithProfileId((int) profileData.getProfileRowId());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (dataAccountId != -1) // Account already exists or previously logged in with data services
			{
			}
		}
	}


	//Data Task Callbacks
	@Override
	public void onDataSAMLtokenGetTaskSucceeded(String requestType,
															DataSAMLtokenGetTaskResult results,
															final ProfileData profileData) {
		Log.d("PNAgentCore", "onDataSAMLtokenGetTaskSucceeded");
		m_asyncTaskEventHandler.dismiss();

		// Update the data access info in the database
		int dataAccountId = m_db.getDataAccountIdWithProfileId((int)profileData.getProfileRowId());

		if (dataAccountId != -1) {
			byte[] samlTokenCypherText = null;
			// The token is encrypted as UTF-8 bytes before it is stored. The IV type is stored
			// alongside it so the ciphertext can be decrypted later. If the encoding is
			// unavailable, nothing is written.
			String samlTokenText = new String(results.m_samlToken);

			try {
				byte[] toEncrypt = samlTokenText.getBytes("UTF-8");
				SecretKeyEncryptor encryptor = SecretKeyEncryptor.getInstance(m_activity);
				samlTokenCypherText = encryptor.getCipherText(toEncrypt);
				// The timestamp and expiry are stored as decimal strings of their long values.
				// Both must be non-null here.
				m_db.updateSSODataAccountCredentialsForXenAppProfile(dataAccountId, (int) profileData.getProfileRowId(), results.m_emailID, requestType, samlTokenCypherText, encryptor.getEncryptionIVType(), String.valueOf(results.m_timeStamp.longValue()), results.m_subdomain, String.valueOf(results.m_samlExpiry.longValue()));

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDataSAMLtokenGetTaskFailed(DataSAMLtokenGetTaskResult results, final ProfileData profileData) {

		Log.e("PNAgentCore", "onDataSAMLtokenGetTaskFailed" + " AsyncStatus for ProfileData " + profileData.toString() + results.asyncTaskResult);

		if (results.exception != null)
			results.exception.printStackTrace();

		// A Storefront challenge is not treated as a failure. The progress handler is left up
		// while re-authentication runs for the data-service token.
		if (results.asyncTaskResult != AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, results.asyncTaskResult);

			// An invalid SAML response also removes the stored data account, so the next request
			// starts without it.
			if (results.asyncTaskResult == AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse)
			{
				int dataAccountId = m_db.getDataAccountIdWithProfileId((int)profileData.getProfileRowId());
				// The account id is not checked against -1 before removal.
				m_db.removeDataAccountWithAccountId(dataAccountId);
			}

		}
		else {
			/**
			 * Storefront cookies possibly expired or destroyed by user. Have to
			 * re-authenticate.
			 */
			profileData.m_dsInfo.authenticationType = StorefrontInformation.AuthenticationType.AuthenticateForDataServiceToken;
			handleStorefrontChallenge(profileData, results.Challenge);

		}

	}


	@Override
	public void onDataSAMLtokenGetTaskCancelled(ProfileData profileData) {

		 // ignore if this is not the active profile data,
		if (isProfileDataActive(profileData)){
			Log.e("PNAgentCore", "onDataSAMLtokenGetTaskCancelled");
			m_asyncTaskEventHandler.dismiss();

		}
	}
	//Data Services callbacks complete

	public ProfileData getProfileData() {
		return m_profileData;
	}

	public void setProfileData(ProfileData pd)
	{
		m_profileData = pd;
	}

	public boolean isProfileDataActive(ProfileData profileData) {
		// Identity comparison is used, not equals, so only the exact object held as m_profileData
		// counts as active. This method always returns false while no profile is set.
		return ( m_profileData != null && ( profileData == m_profileData ) );
	}

	public boolean isAnyProfileLoggedIn() {
		// A login counts if any profile in the handler is logged in, or if the web view still
		// holds cookies.
		return m_profileDataHandler.isAnyProfileLoggedIn() || WebViewBaseActivity.hasCookies() ;
	}

	/**
	 * This returns true only if a running process has exactly this name. It needs m_activity to be
	 * set.
	 */
	private boolean isHDXSessionRunning(String processName) {

		ActivityManager am = (ActivityManager) m_activity.getBaseContext().getSystemService(Activity.ACTIVITY_SERVICE);
		boolean hdxSessionRunning = false;
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo si : list) {
			if (si.processName.equals(processName)) {
				hdxSessionRunning = true;
				break;
			}
		}

		return hdxSessionRunning;
	}
}
