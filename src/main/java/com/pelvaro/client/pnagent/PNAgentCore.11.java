package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.pnagent.profiledata.IProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.InMemoryProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;
import com.pelvaro.client.vpnutils.VpnServiceUtil;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

public class PNAgentCore implements PNAgentCallbacks.AppLauncher, PNAgentCallbacks.FavoriteChangeListener, PNAgentCallbacks.ShortcutCreationProvider, PNAgentCallbacks.ExitListener,
        AsyncTaskCallbackInterfaces.DownloadAndParseConfigXmlCallbacks, AsyncTaskCallbackInterfaces.DownloadAndParseAppListCallbacks,
        AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks, AuthenticateAccessGatewayCallbacks,
        AsyncTaskCallbackInterfaces.PasswordChangeCallbacks,
        AsyncTaskCallbackInterfaces.StartupInitializationCallbacks,
        AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks,
        DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback,
        DeliveryServicesAsyncTaskCallbackInterfaces.DSIconsCallback,
        DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadICAFileCallback,
        DeliveryServicesAsyncTaskCallbackInterfaces.DSContentAppSSOPreLaunchCallback,
        DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback, DataSAMLtokenGetTaskCallback,
        VpnServiceCallbacks {

    private Activity m_activity;
    private Resources m_resources;
    private ProfileDatabase m_db;
    private AsyncTaskEventHandler m_asyncTaskEventHandler;

    private IProfileDataHandler m_profileDataHandler = InMemoryProfileDataHandler.getInstance();

    private ProfileData m_profileData = null;

    private boolean m_disconnectCurrentVPNAndReconnect = false;

    public interface IDeviceStateOK {
        void onDeviceStateOK(ProfileData profileData);
    }

    public static enum NetworkLocationDetectionReason {
        ReasonInitialState, ReasonRecalibrate
    }

    @Override
    public void onFavoriteRemoved(PublishedApplication app) {
        ProfileData profileData = m_profileDataHandler.getProfile(app.getProfileId());
        if (isProfileDataActive(profileData)) {
            switch (profileData.getProfileProxy().getProfileType()) {
                // Profile types 0 and 3 keep favorites only locally, so the row is deleted at
                // once. Types 2 and 4 mark it pending and unsubscribe on the server, with a merge.
                case 0:
                case 3:
                    m_db.removeFavorite(m_activity, app.getRowId());
                    break;
                case 2:
                    m_db.setFavoriteStatus(app.getRowId(), "pendingUnsubscribe"); //$NON-NLS-1$
                    // Sets the device check flag before subscribing, so coreSubsribe runs a device
                    // state check before the server call.
                    setDeviceCheckRequired(profileData, true);
                    // Type 2 always subscribes as Inside. Type 4 uses the network location
                    // discovered for the profile.
                    coreSubsribe(profileData, (int)app.getRowId(), "unsubscribe", "merge", //$NON-NLS-1$ //$NON-NLS-2$
                            NetworkLocationDiscoveryResult.NetworkLocation.Inside);
                    break;
                case 4:
                    m_db.setFavoriteStatus(app.getRowId(), "pendingUnsubscribe"); //$NON-NLS-1$
                    setDeviceCheckRequired(profileData, true);
                    coreSubsribe(profileData, (int)app.getRowId(), "unsubscribe", "merge", //$NON-NLS-1$ //$NON-NLS-2$
                            profileData.m_dsInfo.networkLocation);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Records the pending subscription on the profile before any async step. Tasks launched here,
     * such as initialization or network discovery, can finish later and still find the app, type
     * and mode to use.
     */
    private void coreSubsribe(final ProfileData profileData, final int rowId, final String updateType, final String updateMode,
            NetworkLocationDiscoveryResult.NetworkLocation networkLocation) {
        // The state is set even when initialization or discovery must run first. The callbacks
        // presumably use this state to resume the subscription instead of some other flow.
        profileData.m_pnAgentState = PnAgentState.StateSubscribing;
        profileData.m_pendingSubscriptionAppRowId = rowId;
        profileData.m_pendingSubscriptionType = updateType;
        profileData.m_pendingSubscriptionMode = updateMode;

        // First step is to check the profile configuration and state.
        if (isInitialized(profileData)) {
            // The branch follows the networkLocation argument, but the default case logs
            // profileData.m_dsInfo.networkLocation. These can differ when the caller passes Inside
            // for profile type 2.
            switch (networkLocation) {
                case Unknown:
                    launchNetworkLocationDiscoveryTask(profileData, PNAgentCore.NetworkLocationDetectionReason.ReasonInitialState);
                    break;

                case Outside:
                    // Outside the network a gateway authentication result is needed before the
                    // store can be reached. Without one, the device state check and gateway
                    // authentication run first.
                    if (profileData.m_agInfo.m_authResult == null) {
                        launchDeviceStateCheckAndStartAGAuth(profileData);
                    } else {
                        // We already got the authentication information.
                        if (profileData.m_dsInfo.resourcesUrl == null) {
                            // We do not have the resources path. Need to fetch the resources path first.
                            profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(true, profileData.m_agInfo.m_authResult.getUrlRewriter(),
                                    profileData.m_agInfo.m_authResult.getCookies());

                            refreshConfigAndEndpointInformation(profileData);
                        } else {
                            if (isDeviceCheckRequired(profileData)) {
                                // Launch device state check for DS profiles.
                                try {
                                    launchDeviceStateCheckTask(profileData, profileData.getProfileProxy().getDeviceManagementId(), DeviceManagementUtility
                                            .getDeviceStateCheckAddress(profileData), new IDeviceStateOK() {

                                        @Override
                                        public void onDeviceStateOK(ProfileData profileData) {
                                            // Clear need for this check.
                                            setDeviceCheckRequired(profileData, false);

                                            if (handleApplicationSubscriptionAndWorkflow(profileData.m_pendingSubscriptionAppRowId, m_db, profileData, m_activity,
                                                    m_asyncTaskEventHandler, PNAgentCore.this)) {
                                                // If return code i.e. "subscriptionDenied" is true,
                                                // Call handleAsyncTaskFailedError
                                                handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied);
                                            }
                                        }
                                    });
                                } catch (MalformedURLException e) {

                                    Log.d("coreSubsribe", "Malformed device state check address"); //$NON-NLS-1$

                                    e.printStackTrace();

                                    handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
                                }
                            } else {
                                if (handleApplicationSubscriptionAndWorkflow(profileData.m_pendingSubscriptionAppRowId, m_db, profileData, m_activity,
                                        m_asyncTaskEventHandler, PNAgentCore.this)) {
                                    // If return code i.e. "subscriptionDenied" is true,
                                    // Call handleAsyncTaskFailedError
                                    handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied);
                                }
                            }
                        }
                    }
                    break;

                case Inside:
                    // We can use default authentication information.
                    if (profileData.m_dsInfo.resourcesUrl == null) {
                        launchDeviceStateCheckAndDSConfigEndPointTask(profileData);
                    } else {
                        if (isDeviceCheckRequired(profileData)) {
                            // Launch device state check for DS profiles.
                            try {
                                launchDeviceStateCheckTask(profileData, profileData.getProfileProxy().getDeviceManagementId(), DeviceManagementUtility
                                        .getDeviceStateCheckAddress(profileData), new IDeviceStateOK() {

                                    @Override
                                    public void onDeviceStateOK(ProfileData profileData) {
                                        if (handleApplicationSubscriptionAndWorkflow(profileData.m_pendingSubscriptionAppRowId, m_db, profileData, m_activity,
                                                m_asyncTaskEventHandler, PNAgentCore.this)) {
                                            // If return code i.e. "subscriptionDenied" is true,
                                            // Call handleAsyncTaskFailedError
                                            handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied);
                                        }
                                    }
                                });
                            } catch (MalformedURLException e) {
                                // In the Inside branch a malformed check address does not fail the
                                // subscription; it goes ahead without the device check. In the
                                // Outside branch the same error fails with
                                // StatusErrorDeviceStateCheckFailed.
                                Log.d("coreSubsribe", "Malformed device state check address"); //$NON-NLS-1$

                                e.printStackTrace();

                                if (handleApplicationSubscriptionAndWorkflow(profileData.m_pendingSubscriptionAppRowId, m_db, profileData, m_activity,
                                        m_asyncTaskEventHandler, PNAgentCore.this)) {
                                    // If return code i.e. "subscriptionDenied" is true,
                                    // Call handleAsyncTaskFailedError
                                    handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied);
                                }
                            }
                        } else {
                            if (handleApplicationSubscriptionAndWorkflow(profileData.m_pendingSubscriptionAppRowId, m_db, profileData, m_activity,
                                    m_asyncTaskEventHandler, PNAgentCore.this)) {
                                // If return code i.e. "subscriptionDenied" is true,
                                // Call handleAsyncTaskFailedError
                                handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied);
                            }
                        }
                    }
                    break;
                default:
                    Log.d("coreSubsribe", "Unhandled switch case: " + profileData.m_dsInfo.networkLocation); //$NON-NLS-1$ //$NON-NLS-2$
                    break;
            }
        } else {
            // Perform initialization task first.
            launchInitializationTask(profileData);
        }
    }

    /**
     * Returns true only when workflow is enabled and the stored status is "denied". The progress
     * dialog is then already dismissed, and the caller is expected to report the denial.
     */
    public static boolean handleApplicationSubscriptionAndWorkflow(final int rowId, final ProfileDatabase db, final ProfileData profileData,
            final Activity activity, final AsyncTaskEventHandler asyncTaskEventHandler,
            DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback dSSubscriptionCallback) {

        boolean subscriptionDenied = false;
        // A row id that no longer resolves to an application yields null; nothing is launched and
        // the method returns false, so the caller reports no error.
        PublishedApplication app = PublishedApplication.createFromRowId(db, rowId);

        if (app == null) {
            Log.d("PNAgentCore", "handleApplicationSubscriptionAndWorkflow::Application is null, not launching subscription task."); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            if (!app.isWorkflowEnabled()) {
                // The subscription task reads the row id, type and mode from the pending fields on
                // profileData, not from the rowId argument. Callers must set those fields first,
                // as coreSubsribe does.
                AsyncTaskLauncher.launchDSSubscriptionAsyncTask(profileData, profileData.m_dsInfo, activity, profileData.m_pendingSubscriptionAppRowId,
                        profileData.m_pendingSubscriptionType, profileData.m_pendingSubscriptionMode, asyncTaskEventHandler, dSSubscriptionCallback);
            } else {
                Log.d("PNAgentCore", "handleApplicationSubscriptionAndWorkflow::Workflow enabled"); //$NON-NLS-1$ //$NON-NLS-2$
                String result = app.getSubscriptionStatus();

                // Only a status of "denied", in any letter case, stops the subscription; any other
                // status, including null, still launches the subscription task.
                if ("denied".equalsIgnoreCase(result)) { //$NON-NLS-1$
                    Log.d("PNAgentCore", "handleApplicationSubscriptionAndWorkflow::Workflow denied"); //$NON-NLS-1$ //$NON-NLS-2$
                    asyncTaskEventHandler.dismiss();
                    subscriptionDenied = true;
                } else {
                    Log.d("PNAgentCore", "handleApplicationSubscriptionAndWorkflow::Got Subscription result: " + result); //$NON-NLS-1$ //$NON-NLS-2$
                    AsyncTaskLauncher.launchDSSubscriptionAsyncTask(profileData, profileData.m_dsInfo, activity, profileData.m_pendingSubscriptionAppRowId,
                            profileData.m_pendingSubscriptionType, profileData.m_pendingSubscriptionMode, asyncTaskEventHandler, dSSubscriptionCallback);
                }
            }
        }
        return subscriptionDenied;
    }

    ///
    /// PNAgentCallbacks.AppLauncher
    ///
    @Override
    public void onAppLaunchRequest(PublishedApplication app, String cdmMountPoint, String longCmdLine) {
        ProfileData profileData = m_profileDataHandler.getProfile(app.getProfileId());
        if (isProfileDataActive(profileData)) {
            if (Platform.isConnectedOrConnecting(m_activity)) {
                // A launch or reconnect request always requires a device state check.
                setDeviceCheckRequired(profileData, true);

                if (isInitialized(profileData)) {
                    launchApp(profileData, app, cdmMountPoint, longCmdLine);
                } else {
                    // With initialization pending, the launch arguments are kept on the profile so
                    // the launch can resume after the initialization task completes.
                    profileData.m_pendingAppParameters.app = app;
                    profileData.m_pendingAppParameters.longCmdLine = longCmdLine;
                    profileData.m_pendingAppParameters.cdmFtaMountPoint = cdmMountPoint;
                    // Only a freshly created profile moves to the first-launch authentication
                    // state. A profile already in another state keeps it.
                    if (profileData.m_pnAgentState == PnAgentState.StateCreated) {
                        profileData.m_pnAgentState = PnAgentState.StateAuthnForFirstAppLaunch;
                    }
                    // Perform initialization task and then continue with app launch.
                    launchInitializationTask(profileData);
                }
            } else {
                displayErrorMessage(0, R.string.networkNotAvailableMessage);
            }
        }

    }

    private void launchApp(final ProfileData profileData, PublishedApplication app, String cdmMountPoint, String longCmdLine) {

        profileData.m_pendingAppParameters.app = app;

        // An FTA launch needs both a long command line and a mount point. If either is empty or
        // null the launch is a normal one. bRespectLongCmdLine is not reset here, so an earlier
        // true value stays set.
        if (!TextUtils.isEmpty(longCmdLine) && !TextUtils.isEmpty(cdmMountPoint)) {
            profileData.m_pendingAppParameters.bRespectLongCmdLine = true;
            profileData.m_pendingAppParameters.bFtaAppLaunch = true;
            profileData.m_pendingAppParameters.longCmdLine = longCmdLine;
            profileData.m_pendingAppParameters.cdmFtaMountPoint = cdmMountPoint;
        } else {
            profileData.m_pendingAppParameters.bFtaAppLaunch = false;
        }

        int pnAgentProfileType = profileData.getProfileProxy().getProfileType();

        switch (pnAgentProfileType) {
            case 0:
                if (profileData.m_configXmlParser == null) {
                    profileData.m_pnAgentState = PnAgentState.StateAuthnForFirstAppLaunch;
                    startPNAgentAuthentication(profileData, m_resources.getString(R.string.strEnterPassword), false, false);
                } else {
                    profileData.m_pendingAppParameters.configXmlParser = profileData.m_configXmlParser;
                    executeAppLaunchAsyncTask(profileData, profileData.m_pendingAppParameters);
                }
                break;

            case 2:
                if (profileData.m_dsInfo.resourcesUrl == null) {
                    profileData.m_pnAgentState = PnAgentState.StateAuthnForFirstAppLaunch;
                    launchDeviceStateCheckAndDSConfigEndPointTask(profileData);
                } else {
                    // A type 2 profile with resources already known is always treated as inside
                    // the network.
                    profileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Inside;
                    executeDSAppLaunchTask(profileData, profileData.m_pendingAppParameters);
                }
                break;

            case 3:
                if (profileData.m_agInfo.m_authResult == null || profileData.m_agInfo.m_authResult.getConfigXmlPath() == null
                        || profileData.m_configXmlParser == null) {
                    profileData.m_pnAgentState = PnAgentState.StateAuthnForFirstAppLaunch;
                    startAgAuthentication(profileData);
                } else {
                    // We already got authentication information and have xml parser instance.
                    profileData.m_pendingAppParameters.configXmlParser = profileData.m_configXmlParser;
                    executeAppLaunchAsyncTask(profileData, profileData.m_pendingAppParameters);
                }
                break;

            case 4:
                // The state is set to first-launch authentication for every type 4 launch, even
                // when everything needed is cached and the app launches at once.
                profileData.m_pnAgentState = PnAgentState.StateAuthnForFirstAppLaunch;
                switch (profileData.m_dsInfo.networkLocation) {
                    case Unknown:
                        launchNetworkLocationDiscoveryTask(profileData, PNAgentCore.NetworkLocationDetectionReason.ReasonInitialState);
                        break;

                    case Outside:
                        if (profileData.m_agInfo.m_authResult == null) {
                            launchDeviceStateCheckAndStartAGAuth(profileData);
                        } else {
                            // We already got the authentication information.
                            // Use the VPN service only without smart card auth and when the gateway is VPN capable.
                            boolean bStartVPNService = false;

                            // The VPN service is used only without smart card auth, when the
                            // gateway reports VPN capability, and on API 14 (Ice Cream Sandwich)
                            // or later.
                            if (!profileData.getProfileProxy().isUsingSmartCardAuth() && profileData.m_agInfo.m_authResult.vpnCapable()
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                bStartVPNService = true;
                            }

                            // Double check the connectivity before issuing a request to start VPN service.
                            if (bStartVPNService && !Platform.isConnectedOrConnecting(m_activity)) {
                                bStartVPNService = false;
                                Log.d("PNAgentCore", "Lost connectivity to VPN so not trying to connect"); //$NON-NLS-1$ //$NON-NLS-2$
                            }

                            if (bStartVPNService) {
                                // If the profile is no longer active, nothing further happens on
                                // this path.
                                if (isProfileDataActive(profileData)) {
                                    if (!VpnServiceMessenger.instance().isConnected()) {
                                        // No VPN is connected yet, so the service is prepared
                                        // first. This object is passed as the VpnServiceCallbacks,
                                        // which continue the launch.
                                        VpnServiceUtil.prepareVpnService(this, m_activity);
                                    } else {
                                        if (VpnServiceMessenger.instance().isAnotherProfileConnected(profileData.getProfileRowId())) {
                                            // Set this variable and stop the currently running VPN service.
                                            m_disconnectCurrentVPNAndReconnect = true;
                                            VpnServiceMessenger.instance().stopVPNService();
                                        } else {
                                            // Proceed further.
                                            if (profileData.m_dsInfo.resourcesUrl == null) {
                                                // We do not have the resources path. Need to fetch the resources path first.
                                                profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(true, profileData.m_agInfo.m_authResult
                                                        .getUrlRewriter(), profileData.m_agInfo.m_authResult.getCookies());

                                                refreshConfigAndEndpointInformation(profileData);
                                            } else {
                                                executeDSAppLaunchTask(profileData, profileData.m_pendingAppParameters);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // We do not have the resources path. Need to fetch the resources path first.
                                if (profileData.m_dsInfo.resourcesUrl == null) {
                                    profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(true, profileData.m_agInfo.m_authResult.getUrlRewriter(),
                                            profileData.m_agInfo.m_authResult.getCookies());

                                    refreshConfigAndEndpointInformation(profileData);
                                } else {
                                    executeDSAppLaunchTask(profileData, profileData.m_pendingAppParameters);
                                }
                            }
                        }
                        break;

                    case Inside:
                        // We can use default authentication information.
                        if (profileData.m_dsInfo.resourcesUrl == null) {
                            launchDeviceStateCheckAndDSConfigEndPointTask(profileData);
                        } else {
                            executeDSAppLaunchTask(profileData, profileData.m_pendingAppParameters);
                        }
                        break;

                    default:
                        Log.d("launchApp", "Unhandled switch case: " + profileData.m_dsInfo.networkLocation); //$NON-NLS-1$ //$NON-NLS-2$
                        break;
                }
                break;

            default:
                break;
        }
    }

    ///
    /// PNAgentCallbacks.AppLauncher
    ///
    @Override
    public void onPublishedContentLaunchRequest(PublishedApplication app) {
        if (!PNAgentUtil.launchWebView(m_activity, app.getPublishedContentAddress(), app.getFName(), false)) {
            PNAgentUtil.showToastCore(m_activity, m_activity.getResources().getString(R.string.errorStartingUrl));
        }
    }

    ///
    /// PNAgentCallbacks.ShortcutCreationProvider
    ///
    @Override
    public void createApplicationShortcut(PublishedApplication app) {
        ProfileData profileData = m_profileDataHandler.getProfile(app.getProfileId());
        try {
            if (isProfileDataActive(profileData)) {
                // Shortcuts carry the profile row id and its shortcut cookie. Encoding, URL and
                // null pointer failures all show the same error dialog.
                ShortcutCreationImpl.createApplicationShortcut(app, m_activity, profileData.getProfileRowId(), profileData.m_shortcutCookie);
            }
        } catch (UnsupportedEncodingException e) {
            displayErrorMessage(0, R.string.shortcutNotCreatedErrorMessage, null, null);
        } catch (MalformedURLException e) {
            displayErrorMessage(0, R.string.shortcutNotCreatedErrorMessage, null, null);
        } catch (NullPointerException npe) {
            displayErrorMessage(0, R.string.shortcutNotCreatedErrorMessage, null, null);
        }
    }

    /**
     * Uses the current m_profileData, which must be non-null. The cursor is closed on the normal
     * path.
     */
    public boolean hasFavorites() {
        boolean hasFav = false;
        Cursor favCursor = m_db.getFavoritesForProfile(m_profileData.getProfileRowId(), null);
        if (favCursor.getCount() > 0) {
            hasFav = true;
        }
        favCursor.close();
        return hasFav;
    }

    public void displayErrorMessage(String title, String message, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // Common error message dialog.
        ReceiverAlertHandler.showDialog(m_activity, title, message, clickListener, com.pelvaro.Receiver_Classic.R.string.strOk, null, 0, cancelListener,
                TextUtils.isEmpty(title) ? 0 : android.R.drawable.ic_dialog_alert);
        // Any running progress dialog is dismissed whenever an error dialog is shown.
        m_asyncTaskEventHandler.dismiss();
    }

    public void displayErrorMessage(int titleId, int messageId, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {

        String title = null;
        String message = m_resources.getString(messageId);

        // A title id of 0 means no title, so the dialog has no alert icon.
        if (titleId != 0) // If custom title is passed
        {
            title = m_resources.getString(titleId);
        }

        displayErrorMessage(title, message, clickListener, cancelListener);
    }

    public void displayErrorMessageWithRetryCancel(String title, String message, final DialogInterface.OnClickListener positiveBtnClickListener,
            final DialogInterface.OnClickListener negativeBtnClickListener, final DialogInterface.OnCancelListener cancelListener) {

        // Common error message dialog.
        ReceiverAlertHandler.showDialog(m_activity, title, message, positiveBtnClickListener, R.string.strRetry, negativeBtnClickListener,
                com.pelvaro.Receiver_Classic.R.string.strCancel, cancelListener, TextUtils.isEmpty(title) ? 0 : android.R.drawable.ic_dialog_alert);

        // Dismiss the progress dialog
        m_asyncTaskEventHandler.dismiss();
    }

    public void displayErrorMessageWithRetryCancel(int titleId, int messageId, final DialogInterface.OnClickListener positiveBtnClickListener,
            final DialogInterface.OnClickListener negativeBtnClickListener, final DialogInterface.OnCancelListener cancelListener) {

        String title = null;
        String message = m_resources.getString(messageId);

        // A title id of 0 means no title. The message id must always be a valid string resource.
        if (titleId != 0) { // If custom title is passed
            title = m_resources.getString(titleId);
        }

        displayErrorMessageWithRetryCancel(title, message, positiveBtnClickListener, negativeBtnClickListener, cancelListener);
    }

    /**
     * Refreshes the profile proxy of the current profile data, if there is one.
     */
    public void reloadProfile() {
        if (m_profileData != null && m_profileData.getProfileProxy() != null) {
            m_profileData.getProfileProxy().refresh();
        }
    }

    /**
     * Launches the DS app only if an app launch is still pending; otherwise dismisses the progress dialog.
     */
    private void executeDSAppLaunchTaskIfAppLaunchPending(ProfileData profileData, AppLaunchParameters params) {

        // A null app means no launch is pending, for example when the flow was only a subscription
        // or a refresh. The progress dialog is closed instead.
        if (params.app != null) {
            executeDSAppLaunchTask(profileData, params);
        } else {
            Log.d("PNAgentCore", "executeDSAppLaunchTaskIfAppLaunchPending called with null parameter"); //$NON-NLS-1$ //$NON-NLS-2$
            m_asyncTaskEventHandler.dismiss();
        }
    }

}
