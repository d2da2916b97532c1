package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.AccessGateway;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.DSDeviceStateCheckTask;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceStateCheckTaskResult;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.pnagent.profiledata.IProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.InMemoryProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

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
			VpnServiceCallbacks
{		
	private IProfileDataHandler m_profileDataHandler = InMemoryProfileDataHandler.getInstance();
	private ProfileData m_profileData = null;
	private AsyncTaskEventHandler m_asyncTaskEventHandler;
	private PNAgentBackplane m_backplane;
	private Activity m_activity;
	private Handler m_handler = new Handler();
	private RSAPasscodeGenerator m_rsaPasscodeGenerator = null; 
	private GatewayUserInputCallbackHandler m_pinTokencodeCallback; 
	private Resources m_resources; 
	private ProfileDatabase m_db;
	
	
	private PNAgentCallbacks.EditProfileListenerInterface m_editProfileListenerInterface = new PNAgentCallbacks.EditProfileListenerInterface() {
		@Override
		public void onEditProfileComplete() {
			reloadProfile();
		}
	};
	
	/**
	 * The removed profile is looked up by id and logged off.
	 */
	private PNAgentCallbacks.ProfileRemovedListener m_profileRemovedListener = new PNAgentCallbacks.ProfileRemovedListener() {
		@Override
		public void onProfileRemoved(int profileID) {
			ProfileData profileData = m_profileDataHandler.getProfile (profileID);					
			logoff(profileData);
		}
	};
	
	
	/**
	 * The state is read before logoff, because logoff may reset the profile. The fresh profile
	 * gets the old PnAgentState back, and it becomes the current profile only if the old one was
	 * active.
	 */
	public void resetProfileDataOnDeviceWipeOrLock(ProfileData profileData) {
		try {
			boolean isProfileActive = this.isProfileDataActive(profileData);
			PnAgentState oldPnAgentState = profileData.m_pnAgentState;
			logoff(profileData);
			ProfileData newProfileData = loadProfile(profileData.getProfileRowId(), true, null);
			newProfileData.m_pnAgentState = oldPnAgentState;
			if (isProfileActive) {
				this.setProfileData(newProfileData);
			}
		} catch (InvalidProfileException e) {
			displayFatalError(R.string.strDatabaseErrorTitle, R.string.strDatabaseErrorMessage);
			e.printStackTrace();
		}
	}
		
	public void saveProfile(ProfileData profileData) {
		m_profileDataHandler.updateProfile(profileData);
	}
	
	private void clearProfileData() {
		m_profileData = null;
	}
	private void clearAgSessionState(ProfileData profileData) {
		profileData.clearAGSessionState(m_activity, m_handler);
	}
	
	private void disconnectVPN(ProfileData profileData) {
		// The VPN is stopped only when this profile is the one the VPN service reports as
		// connected, so other profiles' connections are left alone.
		if ((profileData != null) && (profileData.isVPNCapabale())) {
			if (profileData.getProfileRowId() == VpnServiceMessenger.instance().profileConnected()) {
				VpnServiceMessenger.instance().stopVPNService();
			}
		}

	}
	
	private boolean isVPNCapable(ProfileData profileData) {
		return ((profileData != null) && (profileData.isVPNCapabale()));
	}
		
	
	/**
	 * The backplane's listeners are registered again here, so its callbacks reach this instance
	 * after resume.
	 */
	public void onResume() {
		// Reset the backplane's callbacks to ensure the backplane
		// communicates with us.
		m_backplane.setAppLauncher(this);
		m_backplane.setShortcutCreationProvider(this);
		m_backplane.setFavoritesProvider(this);
		m_backplane.setExitListener(this);		
		m_backplane.setPreferencesChangedListener(m_preferencesChangedListener);
		m_backplane.setAppListRefresher(m_appListRefresher);
		m_backplane.setEditProfileListener(m_editProfileListenerInterface);
		m_backplane.setProfileRemovedListener(m_profileRemovedListener);
	}
	
	
	/**
	 * Any SecurID error while setting up the soft token is sent to
	 * onAuthenticateAccessGatewayTaskFailure instead of being thrown. PIN problems map to
	 * StatusAGAuthenticationFailed and all other token errors to StatusAGRSAPasscodeError.
	 */
	private void launchGatewayAuthTask(ProfileData profileData, AccessGateway.AuthenticationTarget stopPoint) {
		
        boolean bError = true;
        AsyncTaskStatus errorResult = AsyncTaskStatus.StatusAGRSAPasscodeError;
        
        try 
        {
                                
	        //Set up the RSA passcode generator.
	        if (profileData.getProfileProxy().isUsingRSASoftToken())
	        {
	        		m_pinTokencodeCallback.storeRSASoftTokenGenerator(profileData.m_currentRSAPin, m_rsaPasscodeGenerator);
	        }
	        
				AsyncTaskLauncher.launchAccessGatewayAuthenticateTask(profileData, this.m_activity, this.m_handler, stopPoint, m_asyncTaskEventHandler, this, m_pinTokencodeCallback);
				// This is reached only when both the token setup and the launch return without a
				// SecurID exception. Otherwise the failure path below runs.
				bError = false;
		} catch (InvalidPinException e) {
				e.printStackTrace();
				errorResult = AsyncTaskStatus.StatusAGAuthenticationFailed;
		} catch (InvalidPinLengthException e) {
				e.printStackTrace();
				errorResult = AsyncTaskStatus.StatusAGAuthenticationFailed;
		} catch (InvalidParameterException e) {
				e.printStackTrace();
				errorResult = AsyncTaskStatus.StatusAGRSAPasscodeError;
		} catch (ExpiredTokenException e) {
				e.printStackTrace();
				errorResult = AsyncTaskStatus.StatusAGRSAPasscodeError;
		} catch (SecurIDLibException e) {
				e.printStackTrace();
				errorResult = AsyncTaskStatus.StatusAGRSAPasscodeError;
		}
        
        if (bError) {
	        AgAuthResult authres = new AgAuthResultEntEdition();
	        authres.setTaskResult(errorResult);
	        this.onAuthenticateAccessGatewayTaskFailure(authres, profileData);
        }
	}

	/**
	 * A device state check runs first only when the profile has a device management id other than
	 * -1. If there is no endpoint address or it is malformed, the config refresh goes ahead
	 * without the check instead of failing.
	 */
	private void launchDeviceStateCheckAndDSConfigEndPointTask(final ProfileData profileData)
	{
		final int deviceManagementId = profileData.getProfileProxy().getDeviceManagementId();
		if(deviceManagementId != -1 )
		{
			// Get the SERVICE address
			String deviceManagementEndpointAddress = m_db.getDeviceManagementEndpointAddress(deviceManagementId);
			if(deviceManagementEndpointAddress != null) {
				try {					
					URL deviceCheckAdress = DeviceManagementUtility.getDSDeviceStateCheckAddress(deviceManagementEndpointAddress);	
					
					launchDeviceStateCheckTask(profileData, deviceManagementId, deviceCheckAdress, new IDeviceStateOK() {					
						@Override
						public void onDeviceStateOK(ProfileData innerProfileData) {
							// The device check flag is cleared only after an OK state, so a failed
							// or cancelled check leaves it set.
							PNAgentCore.setDeviceCheckRequired(innerProfileData, false);
							refreshConfigAndEndpointInformation(innerProfileData);					
						}					
					});									
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.d("launchDeviceStateCheckAndDSConfigEndPointTask", "Malformed device check address: " + deviceManagementEndpointAddress);
					refreshConfigAndEndpointInformation(profileData);
				}
			}
			else
			{
				Log.d("launchDeviceStateCheckAndDSConfigEndPointTask", "Could not build device check address as there was no device registration address");
				refreshConfigAndEndpointInformation(profileData);
			}
			
		}
		else
			refreshConfigAndEndpointInformation(profileData);
	}

	/**
	 * This works like launchDeviceStateCheckAndDSConfigEndPointTask, but the check address comes
	 * from the default gateway and the follow-up step is gateway authentication. A malformed
	 * gateway address skips the check.
	 */
	private void launchDeviceStateCheckAndStartAGAuth(final ProfileData profileData)
	{
		final int deviceManagementId = profileData.getProfileProxy().getDeviceManagementId();
		if(deviceManagementId != -1 )
		{
			try {
				URL deviceCheckAdress = DeviceManagementUtility.getAGDeviceStateCheckAddress(profileData.m_defaultGateway);	
			
				launchDeviceStateCheckTask(profileData, deviceManagementId, deviceCheckAdress, new IDeviceStateOK() {					
					@Override
					public void onDeviceStateOK(ProfileData innerProfileData) {
						PNAgentCore.setDeviceCheckRequired(innerProfileData, false);
						PNAgentCore.this.startAgAuthentication(innerProfileData);
					}					
				});									
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.d("launchDeviceStateCheckAndStartAGAuth", "Malformed device check service address: " + profileData.m_defaultGateway);
				startAgAuthentication(profileData);
			}
			
		}
		else
			startAgAuthentication(profileData);
	}

	public interface IDeviceStateOK {
		public void onDeviceStateOK(ProfileData profileData);
	}
	/**
	 * Runs at most one device state check: the DB DeviceId is used first, then the stored
	 * DeviceToken, and only when both are null is the registration token hashed and saved. Any DB
	 * gap maps to StatusErrorDeviceManagementDBInvalidState instead of an exception.
	 */
	private void launchDeviceStateCheckTask(final ProfileData profileData, int deviceManagementId, final URL deviceStateCheckAddress, final IDeviceStateOK deviceStateCallback)
	{
		if(deviceManagementId != -1 )
		{
			final int fDeviceManagementId = deviceManagementId;
			Cursor cursor = m_db.getDeviceManagementDetailsWithColumns(deviceManagementId, 
					new String[]{"DeviceId", 
								 "DeviceToken",
								 "DeviceManagementEndpointAddress"});
							
			if(cursor.moveToFirst())
			{							
				DSDeviceStateCheckTask.DSDeviceStateCheckTaskCallback deviceStateCheckCallback = new DSDeviceStateCheckTask.DSDeviceStateCheckTaskCallback(){

					@Override
					public void onDeviceStateCheckSucceeded(ProfileData innerProfileData, DSDeviceStateCheckTaskResult result) {
						// The reported state is saved before branching, so it is kept even when
						// the state is Wipe, Lock or Unknown.
						m_db.setDeviceState(fDeviceManagementId, result.deviceState.ordinal());
						switch (result.deviceState) {
							case Wipe:
								m_asyncTaskEventHandler.dismiss();
								handleDeviceWipe(innerProfileData);
								break;
							case Lock:
								m_asyncTaskEventHandler.dismiss();
								handleDeviceLock(innerProfileData);
								break;
							case OK:
								// Only the OK branch resets the app lock state and goes on through
								// deviceStateCallback; every other branch dismisses the progress
								// UI and stops the flow.
								m_db.setMAMAppLockState(innerProfileData.getProfileRowId(), DeviceAndAppStateResult.DeviceState.OK.ordinal());
								deviceStateCallback.onDeviceStateOK(innerProfileData);
								break;
							case Unknown:
								m_asyncTaskEventHandler.dismiss();
								handleAsyncTaskFailedError(innerProfileData, AsyncTaskStatus.StatusErrorDeviceBadState);
								break;
						}	
						
					}
					
					@Override
					public void onDeviceStateCheckFailedOrCancelled(ProfileData innerProfileData, DSDeviceStateCheckTaskResult result) {
						m_asyncTaskEventHandler.dismiss();
						// A user cancel only dismisses the progress UI; any other failure status
						// is shown as an error.
						if(result.asyncTaskResult != AsyncTaskStatus.StatusUserCancelled) 
							handleAsyncTaskFailedError(innerProfileData, result.asyncTaskResult); 			
					} 
				};
				
				// Check if the DB has the DeviceId
				String deviceId = cursor.getString(cursor.getColumnIndex("DeviceId"));
				if(deviceId != null)
				{
					profileData.m_dsInfo.deviceMgmtInfo.deviceId = deviceId;
					AsyncTaskLauncher.launchDSDeviceStateCheckWithDeviceIdAsyncTask(profileData, deviceStateCheckAddress, deviceId, m_asyncTaskEventHandler, deviceStateCheckCallback);					
				}
				else
				{
					// Check the hashed token in the DB
					String deviceToken = cursor.getString(cursor.getColumnIndex("DeviceToken"));
					if(deviceToken != null)
					{
						AsyncTaskLauncher.launchDSDeviceStateCheckWithTokenAsyncTask(profileData, deviceStateCheckAddress, deviceToken, m_asyncTaskEventHandler, deviceStateCheckCallback);
					}
					else
					{
						// hash the REGISTRATION TOKEN
						try {
							// The in-memory endpoint address wins over the DB column. An empty DB
							// value is turned into a MalformedURLException so it gets the same
							// DB-invalid-state error as a bad URL.
							URL deviceManagementEndpointAddress = profileData.m_dsInfo.deviceMgmtInfo.deviceManagementEndpointAddress;
							if(deviceManagementEndpointAddress == null)
							{
								// Get the ADDRESS		
								String deviceManagementEndpointAddressString = cursor.getString(cursor.getColumnIndex("DeviceManagementEndpointAddress"));
								if(!TextUtils.isEmpty(deviceManagementEndpointAddressString))
									deviceManagementEndpointAddress = new URL(deviceManagementEndpointAddressString);
								else
									throw new MalformedURLException("Device management service endpoint address not found");
							}
							deviceToken = DeviceManagementUtility.getHashedDeviceTokenForDeviceManagement(m_activity, deviceManagementEndpointAddress);							
							// The hashed token is stored before the check starts, so later checks
							// take the DeviceToken branch and skip hashing.
							m_db.addDeviceToken(deviceManagementId, deviceToken);
							AsyncTaskLauncher.launchDSDeviceStateCheckWithTokenAsyncTask(profileData, deviceStateCheckAddress, deviceToken, m_asyncTaskEventHandler, deviceStateCheckCallback);
						} catch (MalformedURLException e) {
							e.printStackTrace();
							handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceManagementDBInvalidState);
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
							Log.e("PNAgentCore", "Failed hashing the device token");
							handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceRegistrationTokenHashingFailed);							
						}
					}
				}
			}
			else
				handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceManagementDBInvalidState);
			
			// The cursor is closed on both the found and not-found paths. The launched tasks get
			// plain strings, not the cursor.
			cursor.close();
		}
		else
			handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceManagementDBInvalidState);
	}

	private void handleDeviceLock(ProfileData profileData) {
		Log.d("handleDeviceLock", "Entry");
		try {
			ArrayList<String> lockedAccountNamesList = DeviceManagementUtility.handleDeviceLock(m_activity, profileData.getProfileRowId(), m_db);
			Log.d("handleDeviceLock", "Number of accounts locked: " + lockedAccountNamesList.size());
			displayMessage(null, m_resources.getString(R.string.dmDeviceIsLocked));
		} catch (ProfileNotManagedException e) {
			Log.d("handleDeviceLock", "Could not find profile details to lock the device");
			displayErrorMessage(0, R.string.dmDeviceLockFailed);
		}
	}
	
	/**
	 * The wipe path shows the same dmDeviceIsLocked message as the lock path. Only the failure
	 * message differs.
	 */
	private void handleDeviceWipe(ProfileData profileData) {
		Log.d("handleDeviceWipe", "Entry");
		try {
			ArrayList<String> wipedAccountNamesList = DeviceManagementUtility.handleDeviceWipe(m_activity, profileData.getProfileRowId(), m_db);
			Log.d("handleDeviceWipe", "Number of accounts wiped: " + wipedAccountNamesList.size());
			displayMessage(null, m_resources.getString(R.string.dmDeviceIsLocked));
		} catch (ProfileNotManagedException e) {
			Log.d("handleDeviceWipe", "Could not find profile details to wipe the device");
			displayErrorMessage(0, R.string.dmDeviceWipeFailed);
		}
	}
	

}
