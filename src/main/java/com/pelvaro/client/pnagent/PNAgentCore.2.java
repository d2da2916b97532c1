package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.networklocation.Beacon;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscovery;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.pnagent.profiledata.IProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.InMemoryProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.softtoken.IRefreshRSASoftoken;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.pelvaro.client.softtoken.RSATokenFileBroadcastReceiver;
import com.pelvaro.client.softtoken.RSAUtil;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;
import com.pelvaro.client.vpnutils.VpnServiceUtil;
import com.pelvaro.client.webview.WebViewBaseActivity;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

public class PNAgentCore implements PNAgentCallbacks.AppLauncher,
        PNAgentCallbacks.FavoriteChangeListener, PNAgentCallbacks.ShortcutCreationProvider, PNAgentCallbacks.ExitListener,
        AsyncTaskCallbackInterfaces.DownloadAndParseConfigXmlCallbacks, AsyncTaskCallbackInterfaces.DownloadAndParseAppListCallbacks,
        AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks,
        AuthenticateAccessGatewayCallbacks, AsyncTaskCallbackInterfaces.PasswordChangeCallbacks, AsyncTaskCallbackInterfaces.StartupInitializationCallbacks,
        AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks,
        DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback, DeliveryServicesAsyncTaskCallbackInterfaces.DSIconsCallback,
        DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadICAFileCallback, DeliveryServicesAsyncTaskCallbackInterfaces.DSContentAppSSOPreLaunchCallback,
        DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback,
        DataSAMLtokenGetTaskCallback, VpnServiceCallbacks
{
    private ProfileData m_profileData = null;

    private boolean m_disconnectCurrentVPNAndReconnect = false;
    private AsyncTaskEventHandler m_asyncTaskEventHandler;
    private PNAgentBackplane m_backplane;

    private IProfileDataHandler m_profileDataHandler = InMemoryProfileDataHandler.getInstance();

    private RSAPasscodeGenerator m_rsaPasscodeGenerator = null;
    private RSATokenFileBroadcastReceiver m_rsaTokenFileBroadcastReceiver = null;
    private Activity m_activity;
    private ProfileDatabase m_db;
    private Resources m_resources;
    private PNAgentCallbacks.PNAgentUpdateUI m_pnAgentUpdateUI;

    public interface IDeviceStateOK
    {
        void onDeviceStateOK(ProfileData profileData);
    }

    public enum NetworkLocationDetectionReason
    {
        ReasonInitialState,
        ReasonRecalibrate
    }

    private void getAndDisplayApplist(ProfileData profileData)
    {
        // Register RSA soft token broadcast receiver, if not already registered.
        if (m_rsaTokenFileBroadcastReceiver == null)
        {
            m_rsaTokenFileBroadcastReceiver = new RSATokenFileBroadcastReceiver(new IRefreshRSASoftoken()
            {
                @Override
                public void refreshRSASoftoken()
                {
                    // Refresh the RSA SoftToken Object, when the SoftToken file changes.
                    m_rsaPasscodeGenerator = RSAUtil.createPasscodeGenerator(m_activity);
                }
            });
            RSATokenFileBroadcastReceiver.registerBroadcastReciever(m_rsaTokenFileBroadcastReceiver, m_activity);
        }

        // A cached app list is loaded without checking the network and is marked as the last
        // successful login before it is shown.
        if (profileData.getProfileProxy().isAppListCached())
        {
            // We can download the application list from the disk cache.
            Context context = m_activity.getApplicationContext();
            PNAgentUtil.setLastSuccessfulProfileLogin(context, profileData.getProfileRowId());
            // We need the config.xml URL if it was not fetched from the server.
            if (profileData.m_configXmlUrl == null && profileData.getProfileProxy().getProfileType() != 2
                    && profileData.getProfileProxy().getProfileType() != 4)
            {
                profileData.m_configXmlUrl = PNAgentUtil.buildConfigXmlUrl(profileData.m_serverAddress, "/citrix/pnagent/config.xml");
            }
            // Launch the download from disk.
            onDownloadAndParseAppListSuccess(profileData);
        }
        else
        {
            // The application list is not cached, we need to authenticate to the server before downloading the application list.
            if (Platform.isConnectedOrConnecting(m_activity))
            {
                if (isInitialized(profileData))
                {
                    startApplicationListDownload(profileData);
                }
                else
                {
                    launchInitializationTask(profileData);
                }
            }
            else
            {
                displayErrorMessage(0, R.string.networkNotAvailableMessage);
            }
        }
    }

    /**
     * Start downloading the application list. The authentication method, if any, is determined by
     * examining m_configXmlParser.
     */
    private void startApplicationListDownload(ProfileData profileData)
    {
        switch (profileData.getProfileProxy().getProfileType())
        {
        case 0:
            if (profileData.m_configXmlParser == null)
            {
                // Didn't cache config.xml. So perform authentication and download config.xml
                if (profileData.m_configXmlUrl == null)
                {
                    profileData.m_configXmlUrl = PNAgentUtil.buildConfigXmlUrl(profileData.m_serverAddress, "/citrix/pnagent/config.xml");
                }

                // buildConfigXmlUrl may still give null here, for example for an unusable server
                // address. That case is reported as a fatal network error instead of trying to
                // authenticate.
                if (profileData.m_configXmlUrl != null)
                {
                    startPNAgentAuthentication(profileData, m_resources.getString(R.string.strEnterPassword), false, false);

                    // We are about to authenticate, so we are past first time configuration here. So set the flag in DB.
                    m_db.setConfigurationCompleted(profileData.getProfileRowId(), true);
                }
                else
                {
                    displayFatalError(com.pelvaro.Receiver_Classic.R.string.strErrorReportTitle, R.string.strPnAgentNetworkErrorMessage);
                }
            }
            else
            {
                AsyncTaskLauncher.launchDownloadAndParseConfigXmlTask(profileData, m_asyncTaskEventHandler, this);
            }
            break;
        case 3:
            // Check if profileData already has an auth result, if not start authentication
            if (profileData.m_agInfo.m_authResult != null)
            {
                // With an auth result but no config.xml path, an already cached parser is used to
                // reload config. Otherwise the stored auth result is replayed as if authentication
                // had just succeeded.
                if (null == profileData.m_agInfo.m_authResult.getConfigXmlPath() && null != profileData.m_configXmlParser)
                {
                    AsyncTaskLauncher.launchDownloadAndParseConfigXmlTask(profileData, m_asyncTaskEventHandler, this);
                }
                else
                {
                    onAuthenticateAccessGatewayTaskSuccess(profileData.m_agInfo.m_authResult, profileData);
                }
            }
            else
            {
                startAgAuthentication(profileData);
            }
            break;
        case 2:
            if (profileData.m_dsInfo.resourcesUrl == null)
            {
                // Check the device state and then download the config
                launchDeviceStateCheckAndDSConfigEndPointTask(profileData);
            }
            else
            {
                // Device state is OK, download resources
                profileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Inside;
                AsyncTaskLauncher.launchGetResourcesDeliveryServicesTask(profileData, m_db, m_activity, m_asyncTaskEventHandler, profileData.m_dsInfo.resourcesUrl, this);
            }
            break;
        case 4:
            if (profileData.m_dsInfo.networkLocation == NetworkLocationDiscoveryResult.NetworkLocation.Unknown)
            {
                launchNetworkLocationDiscoveryTask(profileData, NetworkLocationDetectionReason.ReasonInitialState);
            }
            else if (profileData.m_dsInfo.networkLocation == NetworkLocationDiscoveryResult.NetworkLocation.Inside)
            {
                if (profileData.m_dsInfo.resourcesUrl == null)
                {
                    // Check the device state and then download the config
                    launchDeviceStateCheckAndDSConfigEndPointTask(profileData);
                }
                else
                {
                    // Device state is OK, download resources
                    AsyncTaskLauncher.launchGetResourcesDeliveryServicesTask(profileData, m_db, m_activity, m_asyncTaskEventHandler, profileData.m_dsInfo.resourcesUrl, this);
                }
            }
            else if (profileData.m_dsInfo.networkLocation == NetworkLocationDiscoveryResult.NetworkLocation.Outside)
            {
                if (profileData.m_agInfo.m_authResult == null)
                {
                    launchDeviceStateCheckAndStartAGAuth(profileData);
                }
                else
                {// New authResult is available, check if VPN is required or not
                    // A VPN tunnel is used only when the profile does not use smart-card auth, the
                    // gateway result says it is VPN capable, and the device runs API level 14 or
                    // higher. Otherwise the else branch continues without VPN.
                    if (profileData.getProfileProxy().isUsingSmartCardAuth() == false && profileData.m_agInfo.m_authResult.vpnCapable() == true && Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        // An inactive profile stops here without any further step, so no VPN is
                        // started for a profile the user has switched away from.
                        if (isProfileDataActive(profileData) == true)
                        {
                            // VPN tunnel is required, so check if service is already running or not
                            if (VpnServiceMessenger.instance().isConnected() == false)
                            {
                                // VPN service is not running, so prepare and start it
                                VpnServiceUtil.prepareVpnService(this, m_activity);
                            }
                            else
                            {
                                // Only one profile can hold the VPN. When another profile is
                                // connected, its service is stopped and the flag records that a
                                // reconnect for this profile must follow once the stop completes.
                                if (VpnServiceMessenger.instance().isAnotherProfileConnected(profileData.getProfileRowId()) == true)
                                {
                                    // Another profile is already connected. So ask service to disconnect and then re-start new service.
                                    m_disconnectCurrentVPNAndReconnect = true;
                                    VpnServiceMessenger.instance().stopVPNService();
                                }
                                else
                                {
                                    // VPN for this profile is already in connected state.
                                    if (profileData.m_dsInfo.resourcesUrl == null) // VPN tunnel is ready, but store information not available, so get store information
                                    {
                                        // Store endpoints are fetched through the gateway, so the
                                        // rewriter and cookies from the gateway auth result are
                                        // packed into agAuthInfo first.
                                        profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(true, profileData.m_agInfo.m_authResult.getUrlRewriter(), profileData.m_agInfo.m_authResult.getCookies());
                                        refreshConfigAndEndpointInformation(profileData);
                                    }
                                    else
                                    {
                                        AsyncTaskLauncher.launchGetResourcesDeliveryServicesTask(profileData, m_db, m_activity, m_asyncTaskEventHandler, profileData.m_dsInfo.resourcesUrl,
                                                this);
                                    }
                                }
                            }
                        } // Check if current profile is active, end of if
                    }
                    else
                    { // VPN not required, so proceed normally
                        if (profileData.getProfileProxy().isUsingSmartCardAuth())
                        {
                            // Disable VPN for Smart Card auth
                            profileData.m_agInfo.m_authResult.setVpnCapable(false);
                        }
                        if (profileData.m_dsInfo.resourcesUrl == null) // Store information not available, so get store information
                        {
                            profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(true, profileData.m_agInfo.m_authResult.getUrlRewriter(), profileData.m_agInfo.m_authResult.getCookies());
                            refreshConfigAndEndpointInformation(profileData);
                        }
                        else
                        {
                            AsyncTaskLauncher.launchGetResourcesDeliveryServicesTask(profileData, m_db, m_activity, m_asyncTaskEventHandler, profileData.m_dsInfo.resourcesUrl, this);
                        }
                    }
                }
            }
            else
            {
                Log.d("startApplicationListDownload", "Unhandled switch case: " + profileData.m_dsInfo.networkLocation);
            }
            break;
        }
    }

    public void refreshApplicationList(final ProfileData profileData)
    {
        if (Platform.isConnectedOrConnecting(m_activity))
        {
            // The state is set to refreshing before any branch runs, including the initialization
            // path.
            profileData.m_pnAgentState = PnAgentState.StateRefreshingApplicationList;
            if (isInitialized(profileData))
            {
                // Check if device check is required or not
                if (isDeviceCheckRequired(profileData) == true)
                {
                    try
                    {
                        URL deviceCheckServiceAddress = DeviceManagementUtility.getDeviceStateCheckAddress(profileData);
                        launchDeviceStateCheckTask(profileData, profileData.getProfileProxy().getDeviceManagementId(), deviceCheckServiceAddress, new IDeviceStateOK()
                        {
                            @Override
                            public void onDeviceStateOK(ProfileData profileData)
                            {
                                // The flag is cleared only after a successful device check, so a
                                // failed check is run again on the next refresh.
                                setDeviceCheckRequired(profileData, false);
                                startApplicationListDownload(profileData);
                            }
                        });
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                        Log.e("refreshApplicationList", "Malformed device check service address");
                        handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
                    }
                }
                else
                {
                    startApplicationListDownload(profileData);
                }
            }
            else
            {
                launchInitializationTask(profileData);
            }
        }
        else
        {
            displayErrorMessage(0, R.string.networkNotAvailableMessage);
        }
    }

    /**
     * Display a dialog asking the user to refresh the application list.
     */
    private void promptForApplicationListRefresh(final ProfileData profileData, int messageId)
    {
        // The dialog is shown only for the active profile, so a prompt from a background profile's
        // task is dropped and only logged.
        if (isProfileDataActive(profileData))
        {
            ReceiverAlertHandler.showDialog(m_activity, 0, messageId,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            refreshApplicationList(profileData);
                        }
                    }, R.string.strRefresh, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    //intentionally left blank
                }
            }, com.pelvaro.Receiver_Classic.R.string.strCancel, null, 0);
        }
        else
        {
            Log.d("PNAgentCore", "profile is not active");
        }
    }

    /**
     * Determine the network location to determine from where the connection will be established. Currently this method does beacon processing.
     *
     * @param reason Why is this method being called
     */
    private void launchNetworkLocationDiscoveryTask(final ProfileData profileData, final NetworkLocationDetectionReason reason)
    {
        NetworkLocationDiscovery.NetworkLocationCallback callback = new NetworkLocationDiscovery.NetworkLocationCallback()
        {
            @Override
            public void onLocationDetectionSucceeded(NetworkLocationDiscoveryResult result, ProfileData profileData)
            {
                Log.d("PNAgentCore", "onLocationDetectionSucceeded called");
                // The detected location is written to the database before the reason check, so it
                // is stored even when the workflow stops because the location is unchanged.
                m_db.setMAMNetworkLocation(profileData.getProfileRowId(), result.newLocation.name());
                // An initial detection always proceeds. A recalibration proceeds only when the
                // location actually changed; otherwise the else branch dismisses the progress UI
                // and shows an error.
                if (reason == NetworkLocationDetectionReason.ReasonInitialState || (reason == NetworkLocationDetectionReason.ReasonRecalibrate && result.newLocation
                        != result.previousLocation))
                {
                    Log.d("PNAgentCore", "onLocationDetectionSucceeded - New location = " + result.newLocation + " for ProfileData = " + profileData.toString());
                    profileData.m_dsInfo.networkLocation = result.newLocation;
                    switch (result.newLocation)
                    {
                    case Outside:
                        if (profileData.m_agInfo.m_authResult == null)
                        {
                            // The profile cursor is read without checking moveToFirst, so the
                            // profile row must exist. If no gateway row matches, the stored auth
                            // mode and edition are left as they were and authentication still
                            // starts.
                            Cursor cur = m_db.getProfile(profileData.getProfileRowId());
                            cur.moveToFirst();

                            int gatewayId = cur.getInt(cur.getColumnIndex("DefaultGatewayId"));
                            Cursor gatewayItem = m_db.getGatewayCursor(gatewayId);
                            if (gatewayItem.moveToFirst())
                            {
                                int auth = gatewayItem.getInt(gatewayItem.getColumnIndex("GatewayAuth"));
                                int edition = gatewayItem.getInt(gatewayItem.getColumnIndex("GatewayEdition"));
                                profileData.m_agInfo.m_agAuthMode = auth;
                                profileData.m_agInfo.m_agType = edition;
                            }
                            cur.close();
                            gatewayItem.close();
                            launchDeviceStateCheckAndStartAGAuth(profileData);
                        }
                        else
                        {
                            onAuthenticateAccessGatewayTaskSuccess(profileData.m_agInfo.m_authResult, profileData);
                        }
                        break;
                    case Inside:
                        // On recalibration the old gateway session info is replaced with a fresh
                        // object, so cookies and the URL rewriter from an earlier Outside session
                        // are not reused inside. On an initial detection the existing agAuthInfo
                        // must be non-null, because bUsingAG is set on it next.
                        if (reason == NetworkLocationDetectionReason.ReasonRecalibrate)
                        {
                            profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo();
                        }
                        profileData.m_dsInfo.agAuthInfo.bUsingAG = false;
                        // Check the device state and then download the config
                        launchDeviceStateCheckAndDSConfigEndPointTask(profileData);
                        break;
                    // Each terminal branch dismisses the async task progress before showing the
                    // error, so no progress dialog is left on screen.
                    case PayWall:
                        m_asyncTaskEventHandler.dismiss();
                        displayErrorMessage(0, R.string.strErrorReportMessage);
                        break;
                    default:
                        Log.d("PNAgentCore", "onLocationDetectionSucceeded - Unhandled switch case: " + result.newLocation + " for ProfileData =" + profileData.toString());
                        break;
                    }
                }
                else
                {
                    Log.d("PNAgentCore", "onLocationDetectionSucceeded - New location = " + result.newLocation + " which is same as existing location - unable to continue");
                    m_asyncTaskEventHandler.dismiss();
                    displayErrorMessage(0, R.string.strErrorReportMessage);
                }
            }

            @Override
            public void onLocationDetectionFailed(NetworkLocationDiscoveryResult result, ProfileData profileData)
            {
                Log.e("PNAgentCore", "onLocationDetectionFailed");
                m_asyncTaskEventHandler.dismiss();
                displayErrorMessage(0, R.string.strErrorReportMessage);
            }

            @Override
            public void onLocationDetectionCancelled(ProfileData profileData)
            {
                Log.e("PNAgentCore", "onLocationDetectionCancelled");
                m_asyncTaskEventHandler.dismiss();
                m_pnAgentUpdateUI.onCancelled();
            }
        };

        // The VPN shortcut reads the smart-card flag from m_profileData, not from the profileData
        // argument, so m_profileData must be non-null here and is assumed to be the profile being
        // discovered.
        if (m_profileData.getProfileProxy().isUsingSmartCardAuth() == false && VpnServiceMessenger.instance().isConnected())
        { // If already connected to VPN Service, then mark network location as outside and continue workflow
            Log.d("PNAgentCore", "NetworkLocationDiscoveryTask over vpn, returning outside");
            // While this profile's VPN tunnel is up, beacon probes would travel through it, so
            // discovery is skipped and the result is forced to Outside. previousLocation keeps the
            // old value so a recalibration from Outside to Outside is reported as unchanged and
            // stops.
            NetworkLocationDiscoveryResult result = new NetworkLocationDiscoveryResult();
            result.previousLocation = profileData.m_dsInfo.networkLocation;
            result.newLocation = NetworkLocationDiscoveryResult.NetworkLocation.Outside;
            callback.onLocationDetectionSucceeded(result, profileData);
        }
        else
        {
            ArrayList<Beacon> internalList = new ArrayList<Beacon>();
            ArrayList<Beacon> externalList = new ArrayList<Beacon>();
            StoreFrontUtilities.getBeacons(m_db, profileData.getProfileRowId(), profileData.m_serverAddress, profileData.m_defaultGateway, internalList, externalList);

            // Probe connection timeout, then read timeout (extended when recalibrating), in milliseconds
            NetworkLocationDiscovery.determineNetworkLocationUsingBeacons(profileData, internalList, externalList, profileData.m_dsInfo.networkLocation,
                    5000,
                    reason == NetworkLocationDetectionReason.ReasonRecalibrate ? 10000 : 5000,
                    m_asyncTaskEventHandler, callback);
        }
    }

    /**
     * This function marks the current profile as non-active but does not remove it from the profiles data. Any currently active profile
     * needs to be terminated and made in-active. It cancels any async tasks associated with the profile
     */
    public void markCurrentProfileNonActive()
    {
        // This marks the current profile inactive. Smart-card profiles keep their VPN state and
        // profile data; only the listener and tasks are released.
        Log.d("PNAgentCore", "markCurrentProfileNonActive called for profileData=" + ((m_profileData == null) ? "null" : m_profileData.toString()));
        m_backplane.removeFavoriteChangeListener(this);
        m_asyncTaskEventHandler.cancel();
        if (m_profileData != null)
        {
            if (m_profileData.getProfileProxy().isUsingSmartCardAuth() == false)
            {
                if (isVPNCapable(m_profileData) == true)
                    disconnectVPN(m_profileData);
                clearProfileData();
            }
        }
    }

    /**
     * This function removes the passed in profileData from the cached in memory data it maintains and releases any data held by the profileData object.
     *
     * @param profileData profileData object to be removed from the profiles data and whose state needs to be cleaned up.
     */
    public void logoff(ProfileData profileData)
    {
        Log.d("PNAgentCore", "logoff called for profileData=" + ((profileData == null) ? "null" : profileData.toString()));
        if (profileData != null)
        {
            // Listeners and running tasks belong to the active profile only, so they are torn down
            // only when the active profile is logged off.
            if (isProfileDataActive(profileData)) // Check if current profile is active
            {
                m_backplane.removeFavoriteChangeListener(this);
                m_asyncTaskEventHandler.cancel();
            }

            disconnectVPN(profileData);

            if (profileData.getProfileProxy() != null)
            {
                switch (profileData.getProfileProxy().getProfileType())
                {
                case 2:
                case 4:
                    // A server logout is sent only when a primary token exists. Tokens are then
                    // cleared locally and gateway cookies are invalidated; without a token only
                    // local state is cleared.
                    if ((profileData.m_dsInfo.primaryToken != null) && (profileData.m_dsInfo.primaryToken.getToken() != null))
                    {
                        AsyncTaskLauncher.LaunchDeliveryServicesLogoutTask(profileData.m_httpClient, profileData.m_dsInfo.storeAddress, profileData.m_dsInfo.agAuthInfo,
                                profileData.m_dsInfo.primaryToken, profileData.m_agInfo.m_gateway, profileData.m_agInfo.m_authResult);
                        profileData.m_dsInfo.clearTokens(m_db, profileData.getProfileRowId());
                        profileData.invalidateAGCookies();
                    }
                    else
                    {
                        profileData.m_dsInfo.clearTokens(m_db, profileData.getProfileRowId());
                        clearAgSessionState(profileData);
                    }
                    break;
                case 3:
                    clearAgSessionState(profileData);
                    break;
                }
            }

            // The order matters: the profile is told it is logged off while it is still held, then
            // it is removed from the in-memory handler.
            profileData.onProfileLoggedOff(m_db);

            m_profileDataHandler.deleteProfile(profileData.getProfileRowId());
            clearProfileData();
            // Web view cookies are cleared for the gateway host when there is one, otherwise for
            // the server address, but never for both.
            if (profileData.m_agInfo != null && profileData.m_agInfo.m_gateway != null)
            {
                // Clear the cookie of the Gateway Address and not the server.
                deleteWebViewCookiesForHost(profileData.m_agInfo.m_gateway.getAdress());
            }
            else if (profileData.m_serverAddress != null)
            {
                // Store Address, in case GW address is null, we are trying to clear cookie of the store.
                deleteWebViewCookiesForHost(profileData.m_serverAddress);
            }
        } // End if profileData != null
    }

    /**
     * This function logs off all profiles and deletes them from memory as well as the cookies from the cookie store.
     */
    public void logoffAllProfiles()
    {
        Log.d("PNAgentCore", "logging off all profiles and deleting them");
        // Each profile is logged off in turn, and then the current profile data is cleared once
        // more even if the list was empty.
        Collection<ProfileData> profilesList = m_profileDataHandler.getProfilesList();
        for (ProfileData singleProfileData : profilesList)
        {
            logoff(singleProfileData);
        }
        clearProfileData();

        // Clear the internal storage cache for the webview
        WebViewBaseActivity.clearCache();
    }
}
