package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthResult;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthenticator;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.gui.ReceiverConfigManager;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PNAgentCore implements
    PNAgentCallbacks.AppLauncher, PNAgentCallbacks.FavoriteChangeListener,
    PNAgentCallbacks.ShortcutCreationProvider, PNAgentCallbacks.ExitListener,
    AsyncTaskCallbackInterfaces.DownloadAndParseConfigXmlCallbacks,
    AsyncTaskCallbackInterfaces.DownloadAndParseAppListCallbacks,
    AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks, AuthenticateAccessGatewayCallbacks,
    AsyncTaskCallbackInterfaces.PasswordChangeCallbacks, AsyncTaskCallbackInterfaces.StartupInitializationCallbacks,
    AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks,
    DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback,
    DeliveryServicesAsyncTaskCallbackInterfaces.DSIconsCallback,
    DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadICAFileCallback,
    DeliveryServicesAsyncTaskCallbackInterfaces.DSContentAppSSOPreLaunchCallback,
    DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback, DataSAMLtokenGetTaskCallback, VpnServiceCallbacks
{
    /** Application context */
    private Activity m_activity;

    /** Database object */
    private ProfileDatabase m_db;

    /** UI update handler */
    private PNAgentCallbacks.PNAgentUpdateUI m_pnAgentUpdateUI;

    private AsyncTaskEventHandler m_asyncTaskEventHandler;

    private boolean m_showDataTaskProgress = false;

    public interface IDeviceStateOK
    {
        public void onDeviceStateOK(ProfileData profileData);
    }

    private void handleStorefrontChallenge(final ProfileData profileData, final CitrixAuthChallenge authChallenge)
    {
        Log.d("PNAgentCore", "handleStorefrontChallenge for ProfileData = " + profileData.toString() + " Entry reason = "
            + authChallenge.getReason());

        String reason = authChallenge.getReason();

        // These three reasons mean there is no usable token yet, so authentication is retried
        // directly. The progress indicator stays up and stored tokens are kept.
        if ("notoken".equals(reason) || // No token exists, user has not logged on yet
            "invalidtoken".equals(reason) || // Corrupt token, force user to log on again
            "expired".equals(reason)) // Token has expired, need to prompt user for credentials
        {
            authenticateWithStorefrontUsingChallenge(profileData, authChallenge);
            return;
        }

        m_asyncTaskEventHandler.dismiss();

        // Every reason past this point drops the stored tokens for this profile, so the next
        // request cannot reuse a token the server rejected.
        profileData.m_dsInfo.clearTokens(m_db, profileData.getProfileRowId());

        if ("badaccount".equals(reason))
        {
            displayErrorMessage(0, R.string.strErrorReportMessage);
        }
        else if ("badpassword".equals(reason))
        {
            // Clear the bad password, including the copy saved in the profile
            if (profileData.m_password != null)
            {
                // Overwrite the characters before dropping the reference, so the rejected password
                // does not stay readable in the array. A row id of -1 means the profile has no
                // database row to update.
                Arrays.fill(profileData.m_password, '0');
                profileData.m_password = null;
                if (profileData.getProfileRowId() != -1)
                {
                    m_db.setPassword(profileData.getProfileRowId(), null, 0);
                }
            }
            // After a bad password, the device state check runs again before the retry. A
            // rejection leads to the check and a new login instead of a silent resend.
            setDeviceCheckRequired(profileData, true);
            authenticateWithStorefrontUsingChallenge(profileData, authChallenge);
        }
        else if ("invalidAudience".equals(reason))
        {
            displayErrorMessage(0, R.string.dataAuthGeneralError);
        }
        else
        {
            // Unknown reasons get the same handling as a bad password, without wiping the
            // password: check the device again, then retry.
            setDeviceCheckRequired(profileData, true);
            authenticateWithStorefrontUsingChallenge(profileData, authChallenge);
        }
    }

    private void authenticateWithStorefrontUsingChallenge(ProfileData profileData, CitrixAuthChallenge authChallenge)
    {
        // When a check is required, authentication is deferred until the device state callback
        // reports OK. The flag is cleared first, so a later challenge in the same session skips
        // the check.
        if (isDeviceCheckRequired(profileData))
        {
            try
            {
                launchDeviceStateCheckTask(profileData, profileData.getProfileProxy().getDeviceManagementId(), DeviceManagementUtility.getDeviceStateCheckAddress(profileData), new IDeviceStateOK()
                {

                    @Override
                    public void onDeviceStateOK(ProfileData profileData)
                    {
                        setDeviceCheckRequired(profileData, false);
                        authenticateWithStorefrontUsingChallenge_onDeviceOK(profileData, authChallenge);
                    }

                });
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();

                // If the check address cannot be built, the flow ends as a failed device state
                // check. No authentication request is sent.
                handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
            }
        }
        else
        {
            authenticateWithStorefrontUsingChallenge_onDeviceOK(profileData, authChallenge);
        }
    }

    private void authenticateWithStorefrontUsingChallenge_onDeviceOK(final ProfileData profileData, final CitrixAuthChallenge authChallenge)
    {
        Map<String, String> storefrontAuthHeaders = new HashMap<String, String>();
        if (!(TextUtils.isEmpty(profileData.m_userName)))
        {
            if (!(TextUtils.isEmpty(profileData.m_domain)) &&
                    (!(ReceiverConfigManager.getConfig().GetMultiDomain()) || !profileData.m_userName.contains("@")))
            {
                storefrontAuthHeaders.put("username", profileData.m_domain.concat("\\").concat(profileData.m_userName));
            }
            else
            {
                storefrontAuthHeaders.put("username", profileData.m_userName); 
            }
        }
        if (profileData.m_password != null)
        {
            // The password is copied into an immutable String for the header map. This copy cannot
            // be wiped the way the char array can.
            storefrontAuthHeaders.put("password", new String(profileData.m_password));
        }

        StorefrontAuthenticator.authenticateWithStorefront(profileData, profileData.m_httpClient, authChallenge, storefrontAuthHeaders, m_activity, m_asyncTaskEventHandler, new StorefrontAuthenticator.StorefrontAuthCallback()
        {

            @Override
            public void onStorefrontAuthSucceeded(ProfileData profileData, StorefrontAuthResult authResult)
            {
                Log.d("PNAgentCore", "onStorefrontAuthSucceeded for ProfileData =" + profileData.toString());

                // The primary token is always stored. The secondary token's meaning depends on
                // which service asked for authentication, as the switch below shows.
                profileData.m_dsInfo.primaryToken = authResult.primaryToken;

                switch (profileData.m_dsInfo.authenticationType)
                {
                    case AuthenticateForResourcesToken:
                        Log.d("PNAgentCore", "Received resources service logon token");

                        profileData.m_dsInfo.resourcesToken = authResult.secondaryToken; // Resource token by default

                        // Check if valid resources logon token was retrieved
                        if (profileData.m_dsInfo.resourcesToken != null)
                        {
                            // Update profile data if password was changed
                            if (authResult.credentialChangeInfo != null && authResult.credentialChangeInfo.bPasswordChanged && authResult.credentialChangeInfo.newPassword != null)
                            {
                                // When saving is allowed, the new password goes through the shared
                                // password-change handling with the profile. Otherwise only the
                                // in-memory copy is replaced.
                                if (profileData.getProfileProxy().isPasswordSaveAllowed())
                                {
                                    Log.d("PNAgentCore", "Password changed detected");
                                    PNAgentUtil.handlePasswordChange(authResult.credentialChangeInfo.newPassword.toCharArray(), profileData.m_password, m_activity, m_db, profileData.getProfileProxy(), profileData.getProfileRowId());
                                }
                                else
                                {
                                    // Wipe the old password and keep the new one in memory only
                                    Arrays.fill(profileData.m_password, '0');
                                    profileData.m_password = authResult.credentialChangeInfo.newPassword.toCharArray();
                                }

                            }

                            // The state decides how to resume. The two app-list states replay a
                            // pending launch and settle on StateDownloadedApplicationList.
                            // Shortcut launches keep their state. Subscribing resumes the
                            // subscription. Any other state downloads the resource list.
                            switch (profileData.m_pnAgentState)
                            {
                                case StateAuthnForFirstAppLaunch:
                                case StateDownloadedApplicationList:
                                    profileData.m_pnAgentState = PnAgentState.StateDownloadedApplicationList;
                                    executeDSAppLaunchTaskIfAppLaunchPending(profileData, profileData.m_pendingAppParameters);
                                    break;
                                case StateLaunchingHomescreenShortcut:
                                    executeDSAppLaunchTaskIfAppLaunchPending(profileData, profileData.m_pendingAppParameters);
                                    break;
                                case StateSubscribing:
                                    m_asyncTaskEventHandler.dismiss();

                                    // Continue with the operations, if the profileData object is still active.
                                    if (isProfileDataActive(profileData) && handleApplicationSubscriptionAndWorkflow(profileData.m_pendingSubscriptionAppRowId, m_db, profileData, m_activity, m_asyncTaskEventHandler, PNAgentCore.this))
                                    {
                                        // Since handleApplicationSubscription is failed, display error message and handle old state.
                                        handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied);
                                    }

                                    profileData.m_pnAgentState = PnAgentState.StateDownloadedApplicationList;

                                    break;
                                default:
                                    AsyncTaskLauncher.launchGetResourcesDeliveryServicesTask(profileData, m_db, m_activity, m_asyncTaskEventHandler, profileData.m_dsInfo.resourcesUrl, PNAgentCore.this);
                            }
                        }
                        break;

                    case AuthenticateForPrelaunchToken:
                        Log.d("PNAgentCore", "Received prelaunch service logon token");

                        // The prelaunch token goes into its own field, so the resources token
                        // obtained earlier stays valid.
                        profileData.m_dsInfo.preLauchServiceToken = authResult.secondaryToken; // Prelaunch token
                        executeDSAppLaunchTaskIfAppLaunchPending(profileData, profileData.m_pendingAppParameters);
                        break;

                    case AuthenticateForDataServiceToken:
                        // This branch ignores the secondary token. The SAML token request runs
                        // with the stored primary token and the progress flag in this object.
                        getDataSAMLtoken(profileData, m_showDataTaskProgress);
                        break;

                    case AuthenticateForDeviceRegistrationToken:
                        profileData.m_dsInfo.deviceManagementToken = authResult.secondaryToken; // Device Registration
                                                                                                // token
                        launchDeviceRegistrationTask(profileData);
                        break;

                    case AuthenticateForDeviceUpdateToken:
                        profileData.m_dsInfo.deviceManagementToken = authResult.secondaryToken;
                        launchDeviceUpdate(profileData);
                        break;
                    case AuthenticateForPolicyServiceToken:
                        executeDSAppLaunchTaskIfAppLaunchPending(profileData, profileData.m_pendingAppParameters);
                        break;
                    case AuthenticateForAccountServiceToken:
                        profileData.m_dsInfo.accountServiceToken = authResult.secondaryToken;
                        // The account service token is needed before config and endpoint
                        // information can be refreshed, so the refresh is chained here.
                        refreshConfigAndEndpointInformation(profileData);
                        break;
                    case AuthenticateForSTATicketServiceToken:
                        m_asyncTaskEventHandler.dismiss();
                        break;
                    // Unknown authentication types only dismiss progress, so the UI is not left
                    // waiting.
                    default:
                        Log.d("onStorefrontAuthSucceeded", "Unhandled switch case: " + profileData.m_dsInfo.authenticationType);
                        m_asyncTaskEventHandler.dismiss();
                        break;
                }

            }

            @Override
            public void onStorefrontAuthFailed(ProfileData profileData, StorefrontAuthResult authResult)
            {
                Log.e("PNAgentCore", "onAuthenticationStepFailed ProfileData =" + profileData.toString() + " Async result = " + authResult.status);
                switch (profileData.m_dsInfo.authenticationType)
                {
                    // Only a failed device registration clears the stored store information. The
                    // listed types fall through to the default and change nothing.
                    case AuthenticateForDeviceRegistrationToken:
                        profileData.m_dsInfo.clearStoreInformation();
                        break;
                    case AuthenticateForResourcesToken:
                    case AuthenticateForDataServiceToken:

                    case AuthenticateForPrelaunchToken:
                    case AuthenticateForPolicyServiceToken:
                    case AuthenticateForDeviceUpdateToken:
                       //Do nothing;
                    default:
                        break;
                }

                // All failures dismiss progress before the error is shown, whatever the
                // authentication type.
                m_asyncTaskEventHandler.dismiss();
                handleAsyncTaskFailedError(profileData, authResult.status);

            }

            @Override
            public void onStorefrontAuthCancelled(ProfileData profileData)
            {
                Log.e("PNAgentCore", "onAuthenticationStepCancelled for ProfileData =" + profileData.toString());
                // A cancelled subscription returns to the app-list state, so the next subscription
                // attempt does not see a stale StateSubscribing. Other states are kept.
                if(profileData.m_pnAgentState == PnAgentState.StateSubscribing){
                    profileData.m_pnAgentState = PnAgentState.StateDownloadedApplicationList;
                }
                m_asyncTaskEventHandler.dismiss();
                // Cancellation is passed to the UI rather than reported as an error.
                m_pnAgentUpdateUI.onCancelled();
            }

        }, false);

    }

}
