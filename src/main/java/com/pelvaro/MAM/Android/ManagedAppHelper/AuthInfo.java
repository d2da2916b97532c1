/*
 * Holds one profile's authentication configuration and the results of each authentication step,
 * and writes step results into the shared ProfileData. loadFromDatabase must run first, because
 * most setters dereference wProfileData, which only it assigns. It loads the profile, sets beacons
 * or a fixed Inside location by profile type, and reads device-management state. The setters then
 * record gateway results, Storefront tokens, resource endpoints and network location, while
 * wAuthResult holds the overall outcome. The constructor sets wAuthResult to NOT_AUTHENTICATED,
 * and the methods change it to other outcomes such as CANCELLED, CREDENTIAL_ERROR or
 * PROFILE_MISSING.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.content.Context;
import android.util.Log;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.networklocation.Beacon;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthResult;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.deliveryservices.endpointservice.DSConfigAndEndpointTaskResult;
import com.pelvaro.client.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.InMemoryProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;

import java.net.URL;
import java.util.ArrayList;

/***
 * Contains authentication information and state
 *
 */
public class AuthInfo {

	private static final String TAG = "AuthInfo";
	//
	// profile configuration
	//
	protected CitrixAuthChallenge wChallenge;
	/**
	 * Name and type are copied from the profile proxy in loadFromDatabase; the type chooses the
	 * beacon handling there.
	 */
	protected String wProfileName;
	protected int wProfileType;
	/**
	 * Both beacon lists are filled only for profile types 3 and 4 and are set to null for type 2.
	 */
	protected ArrayList<Beacon> wInternalBeacons;
	protected ArrayList<Beacon> wExternalBeacons;
	protected String samlTimeStamp;
	protected String samlExpiry;
	protected int samlIv;

	//
	// created internally as part of authentication
	//
	protected ProfileData wProfileData;
	/**
	 * Read from the database for the profile id on every load where the profile proxy exists.
	 */
	protected int wDataAccountId;
	protected byte[] wDataSAMLToken;
	/**
	 * Resource address stored in the database for this profile, separate from the resourcesUrl
	 * that setDSConfigAndEndpoint derives.
	 */
	protected String wResourcesAddress;
	protected String wSTATicket;

	//
	// returned data
	//
	protected MAMAppInfo.AuthResult wAuthResult;
	/**
	 * Starts as NOT_PERFORMED and is not changed by any method here.
	 */
	protected MAMAppInfo.RefreshResult wRefreshResult;
	protected DeviceAndAppStateResult.DeviceState deviceState;
	protected DeviceAndAppStateResult.AppState appState;
	protected long lastDeviceStateCheck;
	/**
	 * -1 means the profile has no device management; loadFromDatabase and logProfileCapabilities
	 * both test for that value.
	 */
	protected int deviceManagementId;

	/***
	 * construction
	 */
	public AuthInfo() {
		// These defaults hold until a load or step result overwrites them, so an object that is
		// never loaded reports NOT_AUTHENTICATED with unknown device and app state.
		wAuthResult = MAMAppInfo.AuthResult.NOT_AUTHENTICATED;
		wRefreshResult = MAMAppInfo.RefreshResult.NOT_PERFORMED;
		deviceState = DeviceAndAppStateResult.DeviceState.Unknown;
		appState = DeviceAndAppStateResult.AppState.Unknown;
		deviceManagementId = -1;

	}

	//
	// configuration setters
	//

	/***
	 * set authentication result
	 * @param result	result to set
	 */
	protected void setAuthResult(MAMAppInfo.AuthResult result) {
		wAuthResult = result;
	}

	/***
	 * set network location
	 * @param networkLocation	network location
	 */
	protected void setNetworkLocation(NetworkLocationDiscoveryResult.NetworkLocation networkLocation) {
		// Requires loadFromDatabase to have set wProfileData first.
		wProfileData.m_dsInfo.networkLocation = networkLocation;
	}

	/**
	 * set Access Gateway configuration
	 * @param ag	access gateway configuration
	 * @return	TRUE if able to continue
	 */
	protected boolean setAGAuthInfo(AgAuthResult ag) {
		// Returns true for success and for a rejected SSL certificate, which is recorded as
		// CANCELLED. It returns false for a null result (CANCELLED), an AG authentication failure
		// (CREDENTIAL_ERROR, stored password nulled) and any other status (GATEWAY_ERROR).
		boolean bOK = false;

		if (null != ag)
		{
			AsyncTaskStatus result = ag.getTaskResult();

			if (result == AsyncTaskStatus.StatusSuccess) {
				// On success the raw result and an AGAuthenticationInfo built from its URL
				// rewriter and cookies are both stored in the profile data for later requests.
				wProfileData.m_agInfo.m_authResult = ag;
				wProfileData.m_dsInfo.agAuthInfo =
						new AGAuthenticationInfo(true, ag.getUrlRewriter(), ag.getCookies());
				setAuthResult(MAMAppInfo.AuthResult.SUCCESSFUL);
				bOK = true;
			}
			else if (result == AsyncTaskStatus.StatusSSLCertificateRejected) {
				setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
				bOK = true;
			}
			else if (result == AsyncTaskStatus.StatusAGAuthenticationFailed) {
				// clear the stored password
				setAuthResult(MAMAppInfo.AuthResult.CREDENTIAL_ERROR);
				// The call still returns false on this branch.
				wProfileData.m_password =	null;
			}
			else {
				setAuthResult(MAMAppInfo.AuthResult.GATEWAY_ERROR);
			}
		}
		else {
			// no result means operation was cancelled
			setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
		}

		return bOK;
	}

	/***
	 * store tokens from Storefront authentication result
	 * @param result	Storefront authentication result
	 * @return			authentication task status
	 */
	protected AsyncTaskStatus setStorefrontAuthInfo(StorefrontAuthResult result) {
		// A null result returns StatusErrorOther and sets CANCELLED; for any non-null result the
		// result's own status is returned, and wAuthResult changes only in the null case.
		AsyncTaskStatus status = AsyncTaskStatus.StatusErrorOther;
		// This empty response is replaced on success and otherwise never used.
		RequestTokenResponse token = new RequestTokenResponse();

		if (result != null) {
			Log.d(TAG, "Storefront result = " + result.status);
			status = result.status;

			if (result.status == AsyncTaskStatus.StatusSuccess) {
				token = result.secondaryToken;
				// The primary token is stored on every success, whatever the authentication type.
				wProfileData.m_dsInfo.primaryToken = result.primaryToken;

				// The secondary token goes to the slot that matches the current request type.
				// Registration and update both fill deviceManagementToken, and a type not listed
				// drops the token.
				switch (this.getDSResourcesAuthenticationType()) {
				case AuthenticateForAccountServiceToken:
					wProfileData.m_dsInfo.accountServiceToken = token;
					break;
				case AuthenticateForDataServiceToken:
					wProfileData.m_dsInfo.dataServiceToken = token;
					break;
				case AuthenticateForDeviceRegistrationToken:
					wProfileData.m_dsInfo.deviceManagementToken = token;
					break;
				case AuthenticateForDeviceUpdateToken:
					wProfileData.m_dsInfo.deviceManagementToken = token;
					break;
				case AuthenticateForPolicyServiceToken:
					wProfileData.m_dsInfo.policyServiceToken = token;
					break;
				case AuthenticateForPrelaunchToken:
					wProfileData.m_dsInfo.preLauchServiceToken = token;
					break;
				case AuthenticateForResourcesToken:
					wProfileData.m_dsInfo.resourcesToken = token;
					break;
				case AuthenticateForSTATicketServiceToken:
					wProfileData.m_dsInfo.staTicketServiceToken = token;
					break;
				default:
					break;
				}
			}
		}
		else {
			setAuthResult(MAMAppInfo.AuthResult.CANCELLED);
		}

		return status;
	}


	/***
	 * set DS Endpoints and Configuration
	 * @param result	result of calling StoreFront API
	 */
	@SuppressWarnings("deprecation")
	protected void setDSConfigAndEndpoint(DSConfigAndEndpointTaskResult result) {
		// Older values are cleared first, so a null result or parser leaves resourcesUrl null and
		// agAuthInfo as a fresh default AGAuthenticationInfo.
		URL resourceURL = null;

		wProfileData.m_dsInfo.resourcesUrl = null;
		wProfileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo();

		if ((result != null) && (result.endpointParser != null)) {
			Endpoint agResources = result.endpointParser.getResourcesAutoProvisionEndpoint();
			Endpoint dsResources = result.endpointParser.getResourcesEndpoint();

			// The auto-provision endpoint wins when it has a URL; the plain resources endpoint is
			// used only as a fallback, and with neither URL resourcesUrl stays null.
			if ((agResources != null) && (agResources.endpointUrl != null)) {
				resourceURL = agResources.endpointUrl;
			}
			else if ((dsResources != null) && (dsResources.endpointUrl != null)) {
				resourceURL = dsResources.endpointUrl;
			}

			if (resourceURL != null) {
				wProfileData.m_dsInfo.resourcesUrl = resourceURL.toString();
			}

			// Set from the result even when no endpoint URL was found.
			wProfileData.m_dsInfo.agAuthInfo = result.agInfo;
		}
	}

	/***
	 * return type of authentication
	 * @return		matching type
	 */
	protected StorefrontInformation.AuthenticationType getDSResourcesAuthenticationType() {
		return wProfileData.m_dsInfo.authenticationType;
	}

	/***
	 * load network location from authentication information
	 * @param params	authentication parameters
	 */
	protected void loadNetworkLocation(MAMAuthInfo params) {
		// Matches the stored string against the enum constant names; a null or unmatched value
		// falls through to Unknown, because equals returns false for it. The name Paywall maps to
		// PayWall.
		if (MAMAppInfo.NetworkLocation.Outside.name().equals(params.networkLocation)) {
			wProfileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Outside;
		}
		else if (MAMAppInfo.NetworkLocation.Inside.name().equals(params.networkLocation)) {
			wProfileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Inside;
		}
		else if (MAMAppInfo.NetworkLocation.Paywall.name().equals(params.networkLocation)) {
			wProfileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.PayWall;
		}
		else if (MAMAppInfo.NetworkLocation.Found.name().equals(params.networkLocation)) {
			wProfileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Found;
		}
		else {
			wProfileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Unknown;
		}		
	}

	//
	// profile database support
	//

	/***
	 * load profile from ManagedAppHelper database
	 * @param context		app context
	 * @param profileId		profile to load
	 * @return				TRUE if able to continue
	 */
	public boolean loadFromDatabase(Context context, int profileId) {
		// Stays true only when the profile loads with a proxy and has a supported type; every
		// failure also records its reason in wAuthResult.
		boolean bOKToContinue = true;

		ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(context);

		try {
			// If this throws, wProfileData keeps whatever it held before; the failure is reported
			// as PROFILE_MISSING by the else branch below.
			wProfileData = InMemoryProfileDataHandler.getProfile(context, db, profileId);
		} catch (InvalidProfileException e) {
			e.printStackTrace();
			bOKToContinue = false;
		}

		if (bOKToContinue && (wProfileData.getProfileProxy() != null)) {
			ProfileProxy profileProxy = wProfileData.getProfileProxy();

			wProfileName = profileProxy.getProfileName();
			wProfileType = profileProxy.getProfileType();
			wResourcesAddress = db.getResourceAddress(profileId);

			// Types 3 and 4 fill the beacon lists from the database, using the profile address and
			// default gateway.
			if ((wProfileType == 4)
					|| (wProfileType == 3)) {
				wInternalBeacons = new ArrayList<Beacon>();
				wExternalBeacons = new ArrayList<Beacon>();
				StoreFrontUtilities.getBeacons(db, profileId, profileProxy.getAddress(),
						wProfileData.m_defaultGateway, wInternalBeacons, wExternalBeacons);
			}
			else if (wProfileType == 2) {
				// no beacons supported on legacy profiles
				wProfileData.m_defaultGateway = null;
				wInternalBeacons = null;
				wExternalBeacons = null;
				// With no beacons to probe, type 2 profiles are fixed to the Inside location and
				// their default gateway is cleared.
				wProfileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Inside;
			}
			else {
				// unknown profiles not supported
				wAuthResult = MAMAppInfo.AuthResult.PROFILE_INVALID;
				bOKToContinue = false;
			}

			// Read for any type once the proxy exists, including the unsupported-type branch.
			wDataAccountId = db.getDataAccountIdWithProfileId(profileId);
		}
		else {
			wAuthResult = MAMAppInfo.AuthResult.PROFILE_MISSING;
			bOKToContinue = false;
		}

		if (bOKToContinue && (wProfileData.getProfileProxy() != null)) {
			deviceManagementId = wProfileData.getProfileProxy().getDeviceManagementId();
			// Last check time and last known device state are loaded only when device management
			// is configured; otherwise deviceState keeps its default.
			if (deviceManagementId != -1) {
				lastDeviceStateCheck = db.getDeviceLastCheckTime(deviceManagementId);
				deviceState = DeviceAndAppStateResult.DeviceState.fromInt(db.getLastKnownDeviceState(profileId));
			}
		}

		// The database is released on every path that does not throw, including the failure paths.
		ProfileDatabase.releaseProfileDatabase(db);

		// Capabilities are logged only after a successful load, since the logging reads
		// wProfileData.
		if (true == bOKToContinue) {
			logProfileCapabilities();
		}

		return bOKToContinue;
	}


	/***
	 * log profile capabilities
	 */
	private void logProfileCapabilities() {
		// Missing capabilities are logged at error level but do not change the load result.
		if (deviceManagementId == -1) {
			// no device management
			Log.e(TAG, "*** Profile does not support device management");
		}

		if (!wProfileData.m_dsInfo.isSTATicketServiceConfigured()) {
			// no STA ticket service
			Log.e(TAG, "*** Profile does not support STA Ticket Service");
		}

		if (!wProfileData.m_dsInfo.isPolicyServiceConfigured()) {
			// no Policy Service
			Log.e(TAG, "*** Profile does not support Policy Service");			
		}

		if (wProfileData.isLoggedIn()) {
			Log.d(TAG, "*** Profile currently logged in");
		}
		else {
			Log.d(TAG, "*** Profile currently logged out");						
		}
	}
}
