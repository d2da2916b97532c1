package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.smartcard.ISmartCardVendor;
import com.pelvaro.client.smartcard.SmartCardReaderPairingHandler;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;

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
                        VpnServiceCallbacks {

    public enum NetworkLocationDetectionReason {
    	ReasonInitialState,
    	ReasonRecalibrate
    }

    private Activity m_activity;
    private Resources m_resources;
    private ProfileDatabase m_db;
    private PNAgentCallbacks.PNAgentUpdateUI m_pnAgentUpdateUI;
    private AsyncTaskEventHandler m_asyncTaskEventHandler;

	/**
	 * Maps a failed async task status to a user-facing reaction: a message, a retry prompt,
	 * re-authentication, a relaunch, or smart card pairing. Network-related statuses are handled
	 * before the switch, so none of them reach the switch's cases.
	 */
	public void handleAsyncTaskFailedError(ProfileData profileData, AsyncTaskStatus taskResult) {
		if (PNAgentUtil.isNetworkRelatedError(taskResult)) {
			if (!Platform.isConnectedOrConnecting(m_activity)) {
				displayErrorMessage
					(
						0,
						R.string.networkNotAvailableMessage
					);
			} else {

				// Only reached when the device reports a connection, so the failure is attributed
				// to the server path rather than to local connectivity. Profile type 4 re-runs
				// network location discovery instead of showing an error.
				int profileType = profileData.getProfileProxy().getProfileType();
				// For storefront behind a gateway, retry the network location detection
				if (profileType == 4)
				{
					Log.d("PNAgentCore", "Received network related error with storefront and ag - network location might have changed");
					// Recalibrate, not the initial state, so discovery treats this as a possible
					// change of location (inside versus outside the gateway) and the retry goes
					// down the path it picks.
					launchNetworkLocationDiscoveryTask(profileData, NetworkLocationDetectionReason.ReasonRecalibrate);
				}
				else
				{
					displayErrorMessage
						(
							0,
							R.string.strPnAgentNetworkErrorMessage
						);
				}
			}
		} else {

			switch (taskResult) {
				case StatusUserCancelled:
					m_pnAgentUpdateUI.onCancelled();
					break;

				case StatusSSLCertificateRejected:
					// Dismisses the task progress before cancelling, so no progress dialog is left
					// behind the cancelled state.
					m_asyncTaskEventHandler.dismiss();
					m_pnAgentUpdateUI.onCancelled();
					break;

				case StatusSSLException:
					m_asyncTaskEventHandler.dismiss();

					displayErrorMessage
					(
						0,
						R.string.strErrorReportMessage
					);
					break;
				case StatusSSLHandshakeFailure:
					m_asyncTaskEventHandler.dismiss();

					displayErrorMessage
					(
						0,
						com.pelvaro.Receiver_Classic.R.string.strErrorTLSHandshakeFailureErrorMessage
					);
				break;

				// A set of status codes map to this error

				case StatusNoConfigurationFile:
				case StatusErrorInvalidDiscoveryDocument:

				case StatusErrorOther:
					displayErrorMessage
						(
							0,
							R.string.strPnAgent500OtherErrorMessage
						);
					break;

				case StatusInvalidICAFileReceived:
				{
					int profileType = profileData.getProfileProxy().getProfileType();
					// Types 3 and 4 send an invalid ICA file down the gateway authentication
					// failure path. Other types report a plain launch failure.
					if ((profileType == 3) ||
					    (profileType == 4))
						// Gateway profiles treat an invalid ICA file as a gateway authentication failure
						handleGatewayAuthenticationFailure(profileData);
					else
						displayErrorMessage
						(
							0,
							R.string.AppLauchFailureMessage
						);
				}
				break;

				case StatusErrorUnexpectedICAFileResponse:
					displayErrorMessage
					(
						0,
						R.string.AppLauchFailureMessage
					);
					break;

				case StatusBadCredentials:
					// With smart card auth the credentials come from the card, so re-prompting for
					// a password would not help. Only the message is shown.
					if(profileData.getProfileProxy().isUsingSmartCardAuth()) {
						// With smart card authentication the user is not re-prompted for credentials
						displayErrorMessage
							(
								0,
								R.string.NFuseFailedCredentialsErrorTitle
							);
					} else {
						// Restarts authentication with the failed-credentials title as the prompt
						// message, so the user can enter the password again.
						startPNAgentAuthentication(
								profileData,
								m_resources.getString(R.string.NFuseFailedCredentialsErrorTitle),
								false,
								true);
					}
					break;

				case StatusErrorUnexpectedServiceRecordResponse:
					displayErrorMessage
						(
							0,
							R.string.strUnexpectedServiceRecordResponse
						);
					break;

				case StatusErrorInvalidServiceRecord:
					displayErrorMessage
						(
							0,
							R.string.cannotConfigureReceiverFromSR
						);
					break;

				case StatusErrorInvalidAccountRecord:
					displayErrorMessage
					(
						0,
						R.string.strInvalidAccountRecord
					);
					break;

				case StatusUnableToConnect:
					displayErrorMessage
						(
							0,
							R.string.unableToConnectMessage
						);
					break;

				case StatusDesktopUnavailable:
					displayErrorMessage
						(
							0,
							R.string.desktopUnavailableError
						);
					break;

				case StatusAGAuthenticationFailed:
					handleGatewayAuthenticationFailure(profileData);
					break;

				case StatusAGRSAPasscodeError:
					displayErrorMessage
					(
						0,
						R.string.strRSAErrorMessage
					);
					break;

				case StatusAGNewPinRequired:
					displayErrorMessage
					(
						0,
						R.string.newPinRequiredErrorMessage
					);
					break;

				case StatusAGNextTokencodeRequired:
					displayErrorMessage
					(
						0,
						R.string.nextTokencodeRequiredErrorMessage
					);
					break;

				case StatusAGPreAuthEnabled:
					displayErrorMessage
						(
							0,
							R.string.gatewayPreAuthErrorMessage
						);
					break;

				case StatusAGUnexpectedResponse:
					displayErrorMessage
						(
							0,
							R.string.failedAgAuthGenericMsg
						);
					break;

				case StatusNotLicensed:
					displayErrorMessage
						(
							0,
							R.string.serverNotLicensedError
						);
					break;

				case StatusResourceUnavailable:
					retryCancelError(profileData, 0, R.string.strPnAgent500ResourceUnavailableMessage);
					break;

				case StatusOperationInProgress:
					displayErrorMessage
						(
							0,
							R.string.strPnAgent500OperationInProgressMessage
						);
					break;

				case StatusApplicationRemoved:
					// A refresh is offered only for a profile that has a stored row (row id other
					// than -1) and is not launching from a home screen shortcut. Every other case
					// gets a message with no refresh option.
					if ((-1L != profileData.getProfileRowId()) &&
						(profileData.m_pnAgentState != PnAgentState.StateLaunchingHomescreenShortcut)) {

						promptForApplicationListRefresh(profileData, R.string.strPnAgent500ApplicationRemovedMessage);
					} else {
						displayErrorMessage
							(
								0,
								R.string.strPnAgent500ApplicationRemovedNoRefreshMessage
							);
					}
					break;

				case StatusActiveSessionLimitReached:
					displayErrorMessage
						(
							0,
							R.string.strPnAgent500SessionLimitReachedMessage
						);
					break;

				case StatusAccountDisabled:
					displayErrorMessage
						(
							0,
							R.string.NFuseAccountDisabledMessage
						);
					break;

				case StatusAccountLockedOut:
					displayErrorMessage
						(
							0,
							R.string.NFuseAccountLockedOutMessage
						);
					break;

				case StatusCredentialsExpired:
					// Password change is offered only when the parsed config allows it.
					// m_configXmlParser must be non-null by the time this status is reported.
					if (profileData.m_configXmlParser.isPasswordChangeAllowed()) {
						startPasswordChangeProcessing(profileData);
					} else {
						displayErrorMessage
							(
								0,
								R.string.NFuseCredentialsExpiredMessage
							);
					}
					break;

				case StatusCredentialsMustChange:
					displayErrorMessage
						(
							0,
							R.string.NFuseMustChangeCredentialsMessage
						);
					break;

				case StatusNoAvailableWorkstation:
					displayErrorMessage
						(
							0,
							R.string.NFuseNoWorkstationMessage
						);
					break;

				case StatusSubscriptionFailed:
					promptForApplicationListRefresh(profileData, R.string.subscriptionFailed);
					break;

				case StatusInstallAppToRegisterWithReceiver:
					displayErrorMessage
					(
						0,
						R.string.strInstallAppToRegisterWithReceiver
					);
					break;

				case StatusInvalidLogonHours:
					displayErrorMessage
						(
							0,
							R.string.NFuseInvalidLogonHoursMessage
						);
					break;

				case StatusPNAgentResponseUnauthorized:
					displayErrorMessage
						(
							0,
							R.string.strPnAgentResponseUnauthorized
						);
					break;

				case StatusPNAgentResponseForbidden:
					displayErrorMessage
						(
							0,
							R.string.strPnAgentResponseForbidden
						);
					break;

				case StatusWorkstationConnectionRefused:
					displayErrorMessage
						(
							0,
							R.string.strPnAgent500WorkstationConnectionRefusedMessage
						);
					break;

				case StatusWorkstationInMaintenance:
					displayErrorMessage
						(
							0,
							R.string.strPnAgent500WorkstationInMaintenanceMessage
						);
					break;

				case StatusDSAuthFailed:
					displayErrorMessage
					(
					    0,
					    R.string.strDSAuthFailed
					);
                    break;

				case StatusErrorEncryption:
					displayErrorMessage
					(
						0,
						R.string.strEncryptionErrorBeforeInstall
					);
					break;

				case StatusErrorDeviceBadState:
				{
					displayErrorMessage
					(
						0,
						R.string.dmDeviceRegistrationFailed
					);
				}
				break;

				case StatusErrorInvalidAGCookie:
				{
					// To trigger Authentication, reset the agInfo's auth result and password.
					profileData.m_agInfo.m_authResult = null;
					profileData.m_password = null;
					Log.e("PNAgentCore", "StatusErrorInvalidAGCookie Suspected AGEE Cookie expired. Prompt for Re-Authentication.");
					// Retries the launch that failed, using the parameters stored in
					// m_pendingAppParameters. That field must still hold the failed request when
					// this status arrives.
					launchApp(profileData, profileData.m_pendingAppParameters.app,
							profileData.m_pendingAppParameters.cdmFtaMountPoint, profileData.m_pendingAppParameters.longCmdLine);
				}
				break;

				case StatusDataSSOInvalidSAMLResponse:
				{
					displayErrorMessage
					(
						0,
						R.string.strFmdSSOLoginFailure
					);
				}
				break;

				case StatusErrorUnAuthorizedTokenResponse:
				{
					// Tokens are cleared both in memory and in the profile database row before the
					// retry. Otherwise the relaunch would present the same stale token and loop
					// back into this case.
					profileData.m_dsInfo.clearTokens(m_db, profileData.getProfileRowId());
					Log.e("PNAgentCore", "StatusErrorUnAuthorizedTokenResponse." +
							"Suspected Stale Token.Clearing token and retrying ");
					launchApp(profileData, profileData.m_pendingAppParameters.app,
							profileData.m_pendingAppParameters.cdmFtaMountPoint, profileData.m_pendingAppParameters.longCmdLine);
				}
				break;

				case StatusErrorResourceDisabled:
				{
					displayErrorMessage
					(
						0,
						R.string.strResourceDisabled
					);
				}
				break;

				case StatusErrorResourceSubscriptionStatusInvalid:
				{
					displayErrorMessage
					(
						0,
						R.string.strResourceSubscriptionStatusInvalid
					);
				}
				break;

				case StatusErrorResourceSubscriptionStatusDenied:
				{
					displayErrorMessage
					(
						0,
						R.string.strResourceSubscriptionStatusDenied
					);
				}
				break;

				case StatusErrorDeviceCheckUnexpectedResponse:
				case StatusErrorDeviceCheckAddressNotFound:
				case StatusErrorDeviceStateCheckFailed:
				{
					displayErrorMessage
					(
						0,
						R.string.dmDeviceCheckFailed
					);
				}
				break;

				case StatusErrorDeviceRegistrationFailed :
				case StatusErrorDeviceRegistrationTokenHashingFailed :
				case StatusErrorDeviceRegistrationBadRequest :
				case StatusErrorDeviceRegistrationIDNotReceived :
				case StatusErrorDeviceRegistrationDeviceNameNotReceived :
				case StatusErrorDeviceRegistrationUnexpectedResponse :
				case StatusErrorDeviceRegistrationAddressNotFound :
				{
					displayErrorMessage
					(
						0,
						R.string.dmDeviceRegistrationFailed
					);
				}
				break;

				case StatusErrorDeviceManagementDBInvalidState:
				{
					displayErrorMessage
					(
						0,
						R.string.dmDeviceManagementDBInvalidState
					);
				}
				break;

				case StatusErrorDeviceUpdateFailed:
				case StatusErrorDeviceUpdateUnexpectedResponse:
				case StatusErrorDeviceUpdateBadRequest:
				{
					displayErrorMessage
					(
						0,
						R.string.dmDeviceUpdateFailed
					);
				}
				break;

				case StatusErrorDeviceStatusLocked :
				{
					handleDeviceLock(profileData);
				}
				break;

				case StatusErrorDeviceStatusWiped :
				{
					handleDeviceWipe(profileData);
				}
				break;

				case StatusErrorInternalServerError:
				{
					displayErrorMessage(0, R.string.strNetScalerConfigurationError);
				}
				break;

				case StatusErrorSmartCardUserAbort:
					m_pnAgentUpdateUI.onCancelled();
					break;

				// No dialog is shown and onCancelled is not called, so the UI is left in its
				// current state.
				case StatusErrorSmartCardBluetoothIsOff:
					break;

				case StatusErrorSmartCardPCSCServiceNotFound:
					displayErrorMessage
					(
						0,
						R.string.scPcscServiceNotFound
					);
					break;

				case StatusErrorSmartCardNoBaiCardPaired:
					startBluetoothDevicePairingHandler(profileData);
					break;

				case StatusErrorSmartCardInUseByAnotherApp:
					displayErrorMessage
					(
						0,
						R.string.scInUseByAnotherApp
					);
					break;

				case StatusErrorSmartCardFailedToConnect:
					displayErrorMessage
					(
						0,
						R.string.scFailedToConnect
					);
					break;

				case StatusErrorSmartCardInitializationTimedOut:
					displayErrorMessage
					(
						0,
						R.string.scInitTimedOut
					);
					break;

				case StatusErrorSmartCardInitializationFailed:
					displayErrorMessage
					(
						0,
						R.string.scInitFailed
					);
					break;

				case StatusErrorSmartCardFailedToLoadAnyCerts:
					displayErrorMessage
					(
						0,
						R.string.scFailedToLoadCerts
					);
					break;

				case StatusErrorSmartCardPINIncorrect:
					// Cached smart card data is dropped before the message for PIN and handshake
					// failures, so the next attempt reads fresh state from the card instead of
					// reusing the rejected values.
					profileData.m_scContext.clearScCachedData();
					displayErrorMessage
						(
							0,
							R.string.scPINIncorrect
						);
					break;

				case StatusErrorSmartCardPINLocked:
					profileData.m_scContext.clearScCachedData();
					displayErrorMessage
						(
							0,
							R.string.scPINLocked
						);
					break;

				case StatusErrorSmartCardPINExpired:
					profileData.m_scContext.clearScCachedData();
					displayErrorMessage
						(
							0,
							R.string.scPINExpired
						);
					break;

				case StatusErrorSmartCardHandshakeFailure:
					profileData.m_scContext.clearScCachedData();
					displayErrorMessage
						(
							0,
							R.string.scHandshakeFailure
						);
					break;

				case StatusErrorSmartCardNoBaiCardFoundForPairing:
					displayErrorMessage
						(
							0,
							R.string.scNoBaiCardFoundForPairing
						);
					break;

				case StatusErrorSmartCardIOExceptionWhenPairing:
					displayErrorMessage
						(
							0,
							R.string.scIOErrorWhenPairing
						);
					break;

				case StatusErrorSmartCardFailedPairing:
					displayErrorMessage
						(
							0,
							R.string.scFailedPairing
						);
					break;

				case StatusErrorSmartCardNoBluetoothSupport:
					displayErrorMessage
						(
							0,
							R.string.scNoBluetoothSupport
						);
					break;

                case StatusErrorMAMInvalidApkFile:
                    displayErrorMessage
                    (
                            0,
                            R.string.mam_error_invalidapk
                    );
                    break;

				// Any status not listed falls back to the generic network error message.
				default:
					displayErrorMessage
						(
							0,
							R.string.strPnAgentNetworkErrorMessage
						);
					break;
			}
		}
	}

	/**
	 * Asks the user to pair a smart card reader. Starting pairing happens only from the dialog's
	 * positive button, and cancelling the dialog marks the operation as cancelled.
	 */
	private void startBluetoothDevicePairingHandler(final ProfileData profileData){
		DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SmartCardReaderPairingHandler handler = new SmartCardReaderPairingHandler(m_activity,m_asyncTaskEventHandler,
						new SmartCardReaderPairingHandler.SmartCardReaderPairingHandlerCallback() {
							@Override
							public void onNoCardReaderPaired(AsyncTaskStatus status) {
								// If pairing fails, the progress is dismissed and the UI cancelled
								// first. The pairing status is then fed back through
								// handleAsyncTaskFailedError, so it gets its own message.
								m_asyncTaskEventHandler.dismiss();
								m_pnAgentUpdateUI.onCancelled();
								handleAsyncTaskFailedError(profileData, status);
							}

							@Override
							public void onCardReaderPaired() {

                                // The smart card context must be initialized with the profile's
                                // host common name and a disconnect callback before the startup
                                // initialization task runs.
                                profileData.m_scContext.initializeScContext(
                                        profileData.getProfileProxy().isUsingSmartCardAuth(),
                                        profileData.m_scVendor,
                                        PNAgentUtil.getHostCommonName(profileData.getProfileProxy().getAddress()),
                                        m_activity,
                                        new ISmartCardVendor.SmartCardStatusChangeCallback() {
                                            @Override
                                            public void onDisconnected() {
                                                onSCardDisconnect(profileData);
                                            }
                                        });


								AsyncTaskLauncher.launchSmartcardStartupInitializationAsyncTask
									(
										profileData,
										m_activity,
										m_asyncTaskEventHandler,
										PNAgentCore.this
									);
							}
						});
				handler.startPairing();
			}
		};
		DialogInterface.OnCancelListener cancelListner = new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				m_pnAgentUpdateUI.onCancelled();
			}
		};
		displayErrorMessage(R.string.scPairSmartCardReaderTitle,R.string.scPairSmartCardReaderMessage,
				positiveBtnListener, cancelListner);
	}

    /**
     * A titleId of 0 means the dialog has no title. The title string stays null instead of being
     * looked up as a resource.
     */
    public void retryCancelError(ProfileData profileData, int titleId, int messageId) {
        String errorTitle = null;
        if(titleId != 0) {
            errorTitle = m_resources.getString(titleId);
        }
        retryCancelError(profileData, errorTitle, m_resources.getString(messageId));
    }
	public void retryCancelError(final ProfileData profileData, String errorTitle, String errorMessage) {
    	DialogInterface.OnClickListener negativeBtnListner = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				m_pnAgentUpdateUI.onCancelled();
			}
		};

        final PNAgentCore core = this;
        DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Types 2 and 4 restart from the device state check and the configuration
				// endpoint. Other types choose between re-downloading config.xml and relaunching
				// the pending app.
				int profileType = profileData.getProfileProxy().getProfileType();
				if (profileType == 2 ||
					profileType == 4)
				{
                    launchDeviceStateCheckAndDSConfigEndPointTask(profileData);
				}
				else
				{
					// Config.xml is fetched again while the app list is being downloaded or
					// refreshed, during first-launch authentication, or for a shortcut launch with
					// no parsed config yet. In every other state the config is assumed present and
					// the pending app launch is retried directly.
					if ((profileData.m_pnAgentState == PnAgentState.StateDownloadingApplicationList)
                            || (profileData.m_pnAgentState == PnAgentState.StateAuthnForFirstAppLaunch)
                            || (profileData.m_pnAgentState == PnAgentState.StateRefreshingApplicationList)
                            || ((profileData.m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut) && (profileData.m_configXmlParser == null)))
                    {
						AsyncTaskLauncher.launchDownloadAndParseConfigXmlTask
	                    	(
								profileData,
	                    		m_asyncTaskEventHandler,
	                    		(AsyncTaskCallbackInterfaces.DownloadAndParseConfigXmlCallbacks) core
	                    	);
					} else {
						executeAppLaunchAsyncTask(profileData, profileData.m_pendingAppParameters);
					}
				}
			}
		};

        DialogInterface.OnCancelListener cancelListner = new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				m_pnAgentUpdateUI.onCancelled();
			}
		};
		displayErrorMessageWithRetryCancel(errorTitle, errorMessage, positiveBtnListener, negativeBtnListner, cancelListner);

	}

	/**
	 * Lets the user choose a password change after credentials have expired. Declining dismisses
	 * the task progress and then cancels, in that order.
	 */
	private void startPasswordChangeProcessing(final ProfileData profileData) {
		DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				displayChangePasswordDialog(profileData);
			}
		};

		DialogInterface.OnClickListener negativeBtnListner = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				m_asyncTaskEventHandler.dismiss();
				m_pnAgentUpdateUI.onCancelled();
			}
		};

		// Only a positive and a negative button are passed. The trailing null and 0 supply no
		// third button.
		ReceiverAlertHandler.showDialog(
			m_activity,
			R.string.passwordExpired, R.string.promptForPasswordChange,
			positiveBtnListener, R.string.yes,
			negativeBtnListner, R.string.no,
				null, 0);
	}
}
