package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.AccessGateway;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.gui.ReceiverConfigManager;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.parameters.PasswordChangeParameters;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.pelvaro.client.softtoken.RSAUtil;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import java.util.Arrays;

public class PNAgentCore implements PNAgentCallbacks.AppLauncher, PNAgentCallbacks.FavoriteChangeListener,
		PNAgentCallbacks.ShortcutCreationProvider, PNAgentCallbacks.ExitListener,
		AsyncTaskCallbackInterfaces.DownloadAndParseConfigXmlCallbacks,
		AsyncTaskCallbackInterfaces.DownloadAndParseAppListCallbacks,
		AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks,
		AuthenticateAccessGatewayCallbacks,
		AsyncTaskCallbackInterfaces.PasswordChangeCallbacks, AsyncTaskCallbackInterfaces.StartupInitializationCallbacks,
		AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSIconsCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadICAFileCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSContentAppSSOPreLaunchCallback,
		DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback,
		DataSAMLtokenGetTaskCallback, VpnServiceCallbacks {
	private RSAPasscodeGenerator m_rsaPasscodeGenerator = null;
	private Activity m_activity;
	private AsyncTaskEventHandler m_asyncTaskEventHandler;
	private Resources m_resources;
	private PNAgentCallbacks.PNAgentUpdateUI m_pnAgentUpdateUI;
	private ProfileDatabase m_db;

	/**
	 * Shows the change-password dialog for the profile's user. On matching entries it launches the
	 * change task; on a mismatch it shows an error and reopens this dialog.
	 */
	private void displayChangePasswordDialog(ProfileData profileData) {
		final PNAgentCore core = this;
		final ProfileData profileDataRef = profileData;

		CredentialsGatherer.collectChangePasswordInformation(profileData.m_userName,
				m_resources.getString(R.string.passwordChangeDlgTitle),
				m_activity, new CredentialsGathererInterface.ChangePasswordInformationCallback() {
					@Override
					public void onPositiveButton(char[] oldPassword, char[] newPassword, char[] newPasswordConfirmation) {
						// Arrays.equals compares length and every char, so the new password must
						// be typed identically twice. Two null arrays also count as equal.
						if (Arrays.equals(newPassword, newPasswordConfirmation)) {
							final PasswordChangeParameters params = new PasswordChangeParameters(oldPassword, newPassword);
							// The task receives the arrays inside params before they are zeroed
							// below. Whatever the task reads later depends on whether
							// PasswordChangeParameters kept its own copies.
							AsyncTaskLauncher.launchChangePasswordTask(params, m_asyncTaskEventHandler, core, profileDataRef);

							/** Fill the old and new password fields with null values. */
							Arrays.fill(oldPassword, '\0');
							Arrays.fill(newPassword, '\0');
							Arrays.fill(newPasswordConfirmation, '\0');
						} else {
							// The progress handler is dismissed before the error shows. Both the
							// OK button and cancelling that error reopen the change-password
							// dialog, so the user loops until the passwords match or the dialog
							// itself is cancelled.
							m_asyncTaskEventHandler.dismiss();
							displayPasswordsDoNotMatchError();
						}
					}

					private void displayPasswordsDoNotMatchError() {
						/** Display a dialog notifying the user that the new passwords do not match */
						final DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								displayChangePasswordDialog(profileDataRef);
							}
						};
						final DialogInterface.OnCancelListener cancelListner = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								displayChangePasswordDialog(profileDataRef);
							}
						};
						ReceiverAlertHandler.showDialog(m_activity,
								R.string.passwordError, R.string.newPasswordMismatchMessage,
								positiveBtnListener, com.pelvaro.Receiver_Classic.R.string.strOk, null, 0,
								cancelListner, android.R.drawable.ic_dialog_alert);
					}

					@Override
					public void onCancel() {
						// Every credential dialog in this class ends a cancel the same way:
						// dismiss the async progress handler, then tell the UI the operation was
						// cancelled.
						m_asyncTaskEventHandler.dismiss();
						m_pnAgentUpdateUI.onCancelled();
					}
				});
	}

	/**
	 * Converts the PIN to an RSA Passcode using the RSA soft token and
	 * remembers the entered PIN in the profile.
	 *
	 * @param profileData   Profile data.
	 * @param rsaPasscode The array containing the RSA Passcode, or the RSA PIN
	 * @return Returns the RSA Passcode
	 */
	private char[] handlePinToPasscodeConversion(ProfileData profileData,
												 char[] rsaPasscode) {
		// The error strings are resolved up front so that RSAUtil can report a failed conversion
		// itself.
		Resources resource = m_activity.getResources();
		String errTitle = resource.getString(R.string.strRSAErrorTitle);
		String errMsg = resource.getString(R.string.strRSAErrorMessage);

		// The PIN is remembered on the profile as a String before conversion. Unlike the char
		// arrays elsewhere, it cannot be zeroed afterwards.
		profileData.m_currentRSAPin = new String(rsaPasscode);
		return RSAUtil.handlePinToPasscodeConversion(m_rsaPasscodeGenerator,
				rsaPasscode, errTitle, errMsg, m_activity);
	}

	// ////////////////////////////////////////////////////
	// //////////////GATHERRSAPASSCODE//////////////////////

	/**
	 * Method to determine if the username and domain have to be collected
	 * together with the other credentials.
	 *
	 * @param username The username.
	 * @param domain   The domain.
	 * @return Returns {@code true} if the username or the domain is missing.
	 * Returns {@code false} otherwise.
	 */
	private static boolean isCollectingUsernameAndDomainRequired(String username, String domain) {
		boolean bCollectingUsernameAndDomainRequired = false;

		// TextUtils.isEmpty treats null and "" alike. Either a missing username or a missing
		// domain forces collecting both together.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(domain)) {
			bCollectingUsernameAndDomainRequired = true;
		}

		return bCollectingUsernameAndDomainRequired;
	}

	/**
	 * This method collects the RSA passcode and launches the
	 * gateway authentication task
	 *
	 * @param profileData         Profile data.
	 * @param message           The dialog title
	 */
	private void gatherRsaPasscode(final ProfileData profileData,
								   String message) {
		final String positiveButtonText = m_resources
				.getString(R.string.strConnect);
		final String negativeButtonText = m_resources
				.getString(com.pelvaro.Receiver_Classic.R.string.strCancel);

		final String securityTokenHint;
		// The PIN hint appears only when a soft-token generator exists and the profile uses the
		// soft token. Otherwise the dialog shows no hint.
		if (m_rsaPasscodeGenerator != null && profileData.getProfileProxy().isUsingRSASoftToken()) {
			securityTokenHint = m_resources.getString(R.string.hintRSAPin);
		} else {
			securityTokenHint = null;
		}

		// The token dialog collects username and domain as well when either is missing from the
		// profile.
		if (isCollectingUsernameAndDomainRequired(profileData.m_userName, profileData.m_domain)) {
			final CredentialsGathererInterface.UsernameDomainSecurityTokenCallback callback = new CredentialsGathererInterface.UsernameDomainSecurityTokenCallback() {
				@Override
				public void onPositiveButton(String userName, String domain, char[] securityToken) {
					// Username or domain changes are handed to handleUsernameDomainChange while
					// the profile still holds the old values, so it can compare old with new. The
					// profile is updated only after that call.
					PNAgentUtil.handleUsernameDomainChange(userName, profileData.m_userName, domain, profileData.m_domain,
							m_db, profileData.getProfileProxy(), profileData.getProfileRowId());

					profileData.m_userName = userName;
					profileData.m_domain = domain;

					onSecurityTokenCollected_gatherRsaPasscode(profileData, securityToken);
				}

				@Override
				public void onCancel() {
					m_asyncTaskEventHandler.dismiss();
					m_pnAgentUpdateUI.onCancelled();
				}
			};

			// true is passed for the flag that gatherRsaPasscodePassword exposes as
			// bAutoShowKeyboard.
			CredentialsGatherer.collectUserNameDomainSecurityToken(message,
					m_activity, securityTokenHint, positiveButtonText, negativeButtonText, true, callback);
		} else {
			final String usernameDomainDisplay;
			if (ReceiverConfigManager.getConfig().GetMultiDomain()) {
				if (profileData.m_userName.contains("@"))
					usernameDomainDisplay = profileData.m_userName;
				else
					usernameDomainDisplay = profileData.m_domain.concat("\\").concat(profileData.m_userName);
			} else {
				usernameDomainDisplay = profileData.m_domain.concat("\\").concat(profileData.m_userName);
			}

			final CredentialsGathererInterface.RsaPasscodeCallback callback = new CredentialsGathererInterface.RsaPasscodeCallback() {
				@Override
				public void onPositiveButton(char[] securityToken) {
					onSecurityTokenCollected_gatherRsaPasscode(profileData, securityToken);
				}

				@Override
				public void onCancel() {
					m_asyncTaskEventHandler.dismiss();
					m_pnAgentUpdateUI.onCancelled();
				}
			};

			CredentialsGatherer.collectRsaPasscode(message, usernameDomainDisplay, securityTokenHint, m_activity,
					positiveButtonText, negativeButtonText, true, callback);
		}
	}

	/**
	 * Method called once the security token has been collected.
	 *
	 * @param profileData                            Profile data.
	 * @param securityToken A character array containing the security token
	 *                      entered by the user.
	 */
	private void onSecurityTokenCollected_gatherRsaPasscode(ProfileData profileData, char[] securityToken) {
		/** Tokenize the passcode entered if needed. */
		if (profileData.getProfileProxy().isUsingRSASoftToken()) {
			// For soft-token profiles the user types a PIN, and this swaps it for the generated
			// passcode before anything is stored or sent.
			securityToken = handlePinToPasscodeConversion(
					profileData, securityToken);
		}
		if (profileData.m_SecurityPasscode != null) {
			Arrays.fill(profileData.m_SecurityPasscode, '\0');
		}
		// The profile keeps its own copy of the passcode, so the caller's array can be zeroed
		// straight after. Any passcode held from an earlier attempt is zeroed first, so a retry
		// leaves no earlier secret in memory.
		profileData.m_SecurityPasscode = (char[]) securityToken.clone();
		Arrays.fill(securityToken, '\0');

		// Profile type 4 builds the gateway against m_defaultGateway and asks for cookies and URL
		// rewrite mode. All other types use m_serverAddress and fetch the config XML. The same
		// split appears wherever the gateway is created in this class.
		if (profileData.getProfileProxy().getProfileType() == 4) {
			profileData.m_agInfo.m_gateway = AccessGateway.createInstance(
					profileData.m_agInfo.m_agType,
					profileData.m_agInfo.m_agAuthMode,
					getAccessGatewayAuthData(profileData),
					profileData.m_defaultGateway);
			launchGatewayAuthTask(profileData, AccessGateway.AuthenticationTarget.GetCookiesAndUrlRewriteMode);
		} else {
			profileData.m_agInfo.m_gateway = AccessGateway
					.createInstance(profileData.m_agInfo.m_agType,
							profileData.m_agInfo.m_agAuthMode,
							getAccessGatewayAuthData(profileData),
							profileData.m_serverAddress);
			launchGatewayAuthTask(profileData, AccessGateway.AuthenticationTarget.GetConfigXml);
		}
	}

	// ////////////////////////////////////////////////////
	// ///////////STARTPNAGENTAUTHENTICATION///////////////

	/**
	 * Starts the PNAgent authentication process
	 *
	 * @param profileData             Profile data.
	 * @param message               The title used when prompting the user
	 *                              for credentials.
	 * @param bUseAccessGateway     Whether the receiver uses access gateway
	 * @param bForceShow <code>true</code> to force showing of login dialog, or
	 *                              <code>false</code> to use the user's previously saved username
	 *                              and password.
	 */
	private void startPNAgentAuthentication(final ProfileData profileData, final String message,
											final boolean bUseAccessGateway, boolean bForceShow) {
		String positiveButtonText = m_resources
				.getString(R.string.strConnect);
		String negativeButtonText = m_resources
				.getString(com.pelvaro.Receiver_Classic.R.string.strCancel);
		char[] passwordRef = profileData.m_password;
		boolean bUsingSmartCardAuth = profileData.getProfileProxy().isUsingSmartCardAuth();
		Log.d("startPNAgentAuthentication for ProfileData =" + profileData.toString(), "using smartcard = " + bUsingSmartCardAuth);
		// Prompt for credentials when the password is missing or the prompt is
		// forced, unless smartcard authentication is used
		if ((passwordRef == null || bForceShow) && !bUsingSmartCardAuth) {
			if (isCollectingUsernameAndDomainRequired(profileData.m_userName,
					profileData.m_domain)) {
				final CredentialsGathererInterface.UsernamePasswordDomainCallback callback = new CredentialsGathererInterface.UsernamePasswordDomainCallback() {
					@Override
					public void onPositiveButton(String userName, char[] password, String domain) {
						PNAgentUtil.handleUsernameDomainChange(userName, profileData.m_userName, domain,
								profileData.m_domain, m_db, getProfileProxy(), profileData.getProfileRowId());

						profileData.m_userName = userName;
						profileData.m_domain = domain;
						onPasswordCollected_startPNAgentAuthentication(profileData, password, bUseAccessGateway);
					}

					@Override
					public void onCancel() {
						m_asyncTaskEventHandler.dismiss();
						m_pnAgentUpdateUI.onCancelled();
					}
				};

				CredentialsGatherer.collectUsernamePasswordDomain(message, m_activity,
						positiveButtonText, negativeButtonText, callback);
			} else {
				final String usernameDomainDisplay;
				if (ReceiverConfigManager.getConfig().GetMultiDomain() && profileData.m_userName.contains("@")) {
					usernameDomainDisplay = profileData.m_userName;
				} else {
					usernameDomainDisplay = profileData.m_domain.concat("\\").concat(profileData.m_userName);
				}

				final CredentialsGathererInterface.PasswordCallback callback = new CredentialsGathererInterface.PasswordCallback() {
					@Override
					public void onCancel() {
						m_asyncTaskEventHandler.dismiss();
						m_pnAgentUpdateUI.onCancelled();
					}

					@Override
					public void onPositiveButton(char[] password) {
						onPasswordCollected_startPNAgentAuthentication(profileData, password, bUseAccessGateway);
					}
				};

				// The password prompt never offers a hint and passes false for the flag that
				// gatherRsaPasscodePassword exposes as bAutoShowKeyboard.
				CredentialsGatherer.collectPassword(message, usernameDomainDisplay, null, m_activity,
						positiveButtonText, negativeButtonText, false, callback);
			}
		} else {
			onPasswordKnown_startPNAgentAuthentication(profileData, bUseAccessGateway);
		}
	}

	/**
	 * Runs once a password is available, or straight away for smartcard profiles, and starts
	 * either gateway authentication or the config XML download.
	 */
	private void onPasswordKnown_startPNAgentAuthentication(
			ProfileData profileData, boolean bUseAccessGateway) {
		if (bUseAccessGateway) {
			if (profileData.getProfileProxy().getProfileType() == 4) {
				profileData.m_agInfo.m_gateway = AccessGateway
						.createInstance(profileData.m_agInfo.m_agType,
								profileData.m_agInfo.m_agAuthMode,
								getAccessGatewayAuthData(profileData),
								profileData.m_defaultGateway);
				launchGatewayAuthTask(profileData, AccessGateway.AuthenticationTarget.GetCookiesAndUrlRewriteMode);
			} else {
				profileData.m_agInfo.m_gateway = AccessGateway
						.createInstance(profileData.m_agInfo.m_agType,
								profileData.m_agInfo.m_agAuthMode,
								getAccessGatewayAuthData(profileData),
								profileData.m_serverAddress);
				launchGatewayAuthTask(profileData, AccessGateway.AuthenticationTarget.GetConfigXml);
			}
		} else {
			// Without a gateway, the config XML download starts only in these states. Any other
			// state is logged and nothing is launched, so the flow stops without a callback to the
			// UI.
			switch (profileData.m_pnAgentState) {
				case StateDownloadingApplicationList:
				case StateRefreshingApplicationList:
				case StateAuthnForFirstAppLaunch:
				case StateDownloadedApplicationList:
				case StateLaunchingHomescreenShortcut:
					AsyncTaskLauncher
							.launchDownloadAndParseConfigXmlTask(
									profileData, m_asyncTaskEventHandler, this);
					break;
				default:
					Log.d("startPNAgentAuthentication",
							"Unhandled switch case: " + profileData.m_pnAgentState);
					break;
			}
		}
	}

	/**
	 * Stores a newly entered password on the profile and continues authentication.
	 */
	private void onPasswordCollected_startPNAgentAuthentication(
			ProfileData profileData, char[] password, boolean bUseAccessGateway) {
		// The old password is zeroed before handlePasswordChange sees it. That call therefore
		// receives a zero-filled array in place of the previous password.
		if (profileData.m_password != null) {
			Arrays.fill(profileData.m_password, '\0');
		}
		PNAgentUtil.handlePasswordChange(password, profileData.m_password,
				m_activity, m_db, profileData.getProfileProxy(),
				profileData.getProfileRowId());
		// The profile stores a clone, and the array handed back by the dialog is wiped. Callers
		// must not reuse that array after this call.
		profileData.m_password = (char[]) password.clone();
		Arrays.fill(password, '\0');

		onPasswordKnown_startPNAgentAuthentication(profileData,
				bUseAccessGateway);
	}

	// ////////////////////////////////////////////////////
	// //////////////GATHERRSAPASSCODEPASSWORD//////////////////////

	/**
	 * this method is used to collect the RSA Passcode with Password
	 *
	 * @param profileData         Profile data.
	 * @param message           The dialog title
	 * @param bAutoShowKeyboard Flag passed on to the credentials dialog
	 * @param bDisplayPassword  Whether the password is collected together with
	 *                          the username, domain and security token
	 */
	private void gatherRsaPasscodePassword(final ProfileData profileData,
										   String message, final boolean bAutoShowKeyboard, final boolean bDisplayPassword) {
		String password = null;
		// A stored account password is looked up only for profile types 3 and 0. For other types
		// password stays null, which forces the combined username/password/domain/token dialog
		// when bDisplayPassword is set.
		if (profileData.getProfileProxy().getProfileType() == 3 || profileData.getProfileProxy().getProfileType() == 0) {
			password = PNAgentUtil.getAccountPassword(profileData.m_password, m_db, profileData.getProfileRowId(), m_activity);
		}

		final String positiveButtonText = m_resources
				.getString(R.string.strConnect);
		final String negativeButtonText = m_resources
				.getString(com.pelvaro.Receiver_Classic.R.string.strCancel);

		final String securityTokenHint;
		if (m_rsaPasscodeGenerator != null && profileData.getProfileProxy().isUsingRSASoftToken()) {
			securityTokenHint = m_resources.getString(R.string.hintRSAPin);
		} else {
			securityTokenHint = null;
		}

		if (isCollectingUsernameAndDomainRequired(profileData.m_userName, profileData.m_domain)) {
			// The password is prompted for only when the caller asks for it and none is stored.
			// Otherwise only username, domain and token are collected, and the existing m_password
			// is used.
			if (bDisplayPassword && password == null) {
				final CredentialsGathererInterface.UsernamePasswordDomainSecurityTokenCallback callback = new CredentialsGathererInterface.UsernamePasswordDomainSecurityTokenCallback() {
					@Override
					public void onPositiveButton(String userName, char[] password, String domain, char[] securityToken) {
						PNAgentUtil.handleUsernameDomainChange(userName, profileData.m_userName, domain, profileData.m_domain,
								m_db, getProfileProxy(), profileData.getProfileRowId());

						profileData.m_userName = userName;
						profileData.m_domain = domain;
						onPasswordSecurityTokenCollected_gatherRsaPasscodePassword(profileData, password, securityToken);
					}

					@Override
					public void onCancel() {
						m_asyncTaskEventHandler.dismiss();
						m_pnAgentUpdateUI.onCancelled();
					}
				};

				CredentialsGatherer.collectUserNamePasswordDomainSecurityToken(message, m_activity, securityTokenHint,
						positiveButtonText, negativeButtonText, bAutoShowKeyboard, callback);
			} else {
				final CredentialsGathererInterface.UsernameDomainSecurityTokenCallback callback = new CredentialsGathererInterface.UsernameDomainSecurityTokenCallback() {
					@Override
					public void onPositiveButton(String userName, String domain, char[] securityToken) {
						PNAgentUtil.handleUsernameDomainChange(userName, profileData.m_userName, domain, profileData.m_domain,
								m_db, getProfileProxy(), profileData.getProfileRowId());

						profileData.m_userName = userName;
						profileData.m_domain = domain;
						onSecurityTokenCollected_gatherRsaPasscodePassword(profileData, securityToken);
					}

					@Override
					public void onCancel() {
						m_asyncTaskEventHandler.dismiss();
						m_pnAgentUpdateUI.onCancelled();
					}
				};

				CredentialsGatherer.collectUserNameDomainSecurityToken(message, m_activity, securityTokenHint,
						positiveButtonText, negativeButtonText, bAutoShowKeyboard, callback);
			}
		} else {
			final String usernameDomainDisplay;
			if (ReceiverConfigManager.getConfig().GetMultiDomain()) {
				if (profileData.m_userName.contains("@"))
					usernameDomainDisplay = profileData.m_userName;
				else
					usernameDomainDisplay = profileData.m_domain.concat("\\").concat(profileData.m_userName);
			} else {
				usernameDomainDisplay = profileData.m_domain.concat("\\").concat(profileData.m_userName);
			}

			final CredentialsGathererInterface.RsaPasswordPasscodeCallback callback = new CredentialsGathererInterface.RsaPasswordPasscodeCallback() {
				@Override
				public void onPositiveButton(char[] password, char[] securityToken) {
					onPasswordSecurityTokenCollected_gatherRsaPasscodePassword(profileData, password, securityToken);
				}

				@Override
				public void onCancel() {
					m_asyncTaskEventHandler.dismiss();
					m_pnAgentUpdateUI.onCancelled();
				}
			};

			// The stored password, if any, is passed into the dialog, so the user may keep or
			// replace it.
			CredentialsGatherer.collectRsaPasswordPasscode(message, usernameDomainDisplay, securityTokenHint, password, m_activity,
					positiveButtonText, negativeButtonText, bAutoShowKeyboard, callback);
		}
	}

	/**
	 * Method called once the password and security token have been collected.
	 *
	 * @param profileData                            Profile data.
	 * @param password      A character array containing the password entered by the
	 *                      user.
	 * @param securityToken A character array containing the security token
	 *                      entered by the user.
	 */

	private void onPasswordSecurityTokenCollected_gatherRsaPasscodePassword(
			ProfileData profileData, char[] password, char[] securityToken) {
		if (profileData.m_password != null) {
			Arrays.fill(profileData.m_password, '\0');
		}
		PNAgentUtil.handlePasswordChange(password, profileData.m_password,
				m_activity, m_db, profileData.getProfileProxy(),
				profileData.getProfileRowId());
		// The profile keeps a clone of the password. The dialog's array is passed on here without
		// being zeroed.
		profileData.m_password = (char[]) password.clone();

		// Token handling continues here and launches gateway authentication once a token exists.
		onSecurityTokenCollected_gatherRsaPasscodePassword(profileData, securityToken);
	}

	/**
	 * Method called once the security token has been collected.
	 *
	 * @param profileData                            Profile data.
	 * @param securityToken A character array containing the security token
	 *                      entered by the user.
	 */
	private void onSecurityTokenCollected_gatherRsaPasscodePassword(ProfileData profileData, char[] securityToken) {
		/** Tokenize the passcode entered if needed. */
		if (profileData.getProfileProxy().isUsingRSASoftToken()) {
			securityToken = handlePinToPasscodeConversion(profileData, securityToken);
		}

		// A null token means the PIN-to-passcode conversion produced no passcode. The flow is then
		// ended the same way as a user cancel: the progress handler is dismissed and the UI is
		// told.
		if (securityToken != null) {
			if (profileData.m_SecurityPasscode != null) {
				Arrays.fill(profileData.m_SecurityPasscode, '\0');
			}
			profileData.m_SecurityPasscode = (char[]) securityToken.clone();

			if (profileData.getProfileProxy().getProfileType() == 4) {
				profileData.m_agInfo.m_gateway = AccessGateway
						.createInstance(profileData.m_agInfo.m_agType,
								profileData.m_agInfo.m_agAuthMode,
								getAccessGatewayAuthData(profileData),
								profileData.m_defaultGateway);
				launchGatewayAuthTask(profileData, AccessGateway.AuthenticationTarget.GetCookiesAndUrlRewriteMode);
			} else {
				profileData.m_agInfo.m_gateway = AccessGateway
						.createInstance(profileData.m_agInfo.m_agType,
								profileData.m_agInfo.m_agAuthMode,
								getAccessGatewayAuthData(profileData),
								profileData.m_serverAddress);
				launchGatewayAuthTask(profileData, AccessGateway.AuthenticationTarget.GetConfigXml);
			}

			// The token is zeroed only after the gateway task is launched, because
			// getAccessGatewayAuthData reads the profile's own copy rather than this array.
			Arrays.fill(securityToken, '\0');
		} else {
			m_asyncTaskEventHandler.dismiss();
			m_pnAgentUpdateUI.onCancelled();
		}
	}
	// ////////////////////////////////////////////////////
	// //////////////END//////////////////////
}
