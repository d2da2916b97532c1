/*
 * Adds an account from a delivery-services account service. It finds the service either by DNS
 * lookup of an email domain or from an address the user gives, authenticates to an AG when the
 * service sits behind one, discovers the SF account service through that AG, and downloads the
 * account record. Each step runs as an async task, and the callback of one step, on this class or
 * on an anonymous class, starts the next. So a detection or create method must run first, followed
 * by startAccountRecordDownload with the user's credentials. Every step reads and writes one
 * shared ProfileData and the detection and discovery result fields. An SF challenge during the
 * download leads to SF authentication, preceded by smart card initialization when a smart card was
 * requested, and then the download is tried again.
 */
package com.pelvaro.client.deliveryservices.accountservices;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.AccessGateway;
import com.pelvaro.client.authmanager.accessgateway.AccessGateway.AuthenticationTarget;
import com.pelvaro.client.authmanager.accessgateway.AccessGatewayInformation;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthnData;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgDomainOnlyAuthnData;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgRsaDomainAuthnData;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthResult;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthenticator;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthenticator.StorefrontAuthCallback;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.AGAccountServiceDiscoveryTask;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.AGAccountServiceDiscoveryTaskCallback;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.DSAccountServiceDetectionTask;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.DSAccountServiceDetectionTaskCallback;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.DSDownloadAccountRecordCallback;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.DSDownloadAccountRecordTask;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.params.DSAccountServiceDetectionParams;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.params.DSDownloadAccountRecordParams;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.AGAccountServiceDiscoveryResult;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSAccountServiceDetectionResult;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSAccountServiceDetectionResult.AccountServiceType;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSDownloadAccountRecordResult;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSDownloadAccountRecordTaskResult;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.gui.ReceiverConfigManager;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.httputilities.UserAgentHelper;
import com.pelvaro.client.pnagent.AsyncTaskLauncher;
import com.pelvaro.client.pnagent.PNAgentUtil;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask.Impl;
import com.pelvaro.client.pnagent.asynctasks.results.StartupSmartcardInitializationTaskResult;
import com.pelvaro.client.pnagent.contenthandlers.PatternMatcher;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.smartcard.ISmartCardVendor;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements skeleton code for getting an account record from a delivery services account service.
 * The caller should use callbacks supplied by the DSAccountServicesHandlerCallback class to
 * keep the logic flowing.
 *
 */
public class DSAccountServicesHandler implements AGAccountServiceDiscoveryTaskCallback,
        DSDownloadAccountRecordCallback,
        AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks,
        AuthenticateAccessGatewayCallbacks {

    /**
     * Log tag used by most of the log calls in this class.
     */
    private static final String TAG = "DSAccountServicesHandler";
    
    /**
     * The activity and handler are passed to the launched tasks and the smart card context, and
     * the activity also hosts every error dialog.
     */
    private final Activity m_activity;
    private final Handler m_handler;

    /**
     * Shared progress UI for every task this class launches; callbacks dismiss it when a step ends
     * and onSCardDisconnect cancels it.
     */
    private final AsyncTaskEventHandler m_asyncTaskEventHandler;
    /**
     * Receives the detection prompts and the final success, failure or cancellation of the whole
     * flow.
     */
    private final DSAccountServicesHandlerCallback m_completionCallback;
    /**
     * Handed to the AG authenticate task so it can ask the user for more input, and given the RSA
     * soft-token generator before each AG authentication.
     */
    private final GatewayUserInputCallbackHandler m_gatewayUserInputHandler;
    /**
     * Stays null until storeRSASoftTokenGenerator is called; launchAGAuthenticateAsyncTask
     * forwards it only when it is non-null.
     */
    private RSAPasscodeGenerator m_rsaPasscodeGenerator = null;
    
    /**
     * Set by onAGAccountServiceDiscoverySucceeded, and read only on the AG branch of
     * launchDownloadAccountRecordTask.
     */
    private AGAccountServiceDiscoveryResult m_agAccountServiceDiscoveryResult;
    /**
     * Set by the detection callback or by one of the create methods; startAccountRecordDownload
     * switches on its type, so it must be set before that call.
     */
    private DSAccountServiceDetectionResult m_accountServiceDetectionResult;
    /**
     * Kept only so it can be copied into the success and discovery-failure results.
     */
    private String m_description;
    /**
     * The single profile every step shares; isProfileDataActive compares callers' profiles with
     * this exact instance, not by value.
     */
    private final ProfileData m_profileData = new ProfileData(-100, null);
    /**
     * Set only by createAccountFromAGAccountService, where it makes a missing AG account discovery
     * fail silently instead of showing a dialog.
     */
    private boolean m_bCreatingAccountFromAGAddress = false;
    /**
     * Chosen by the caller; when true, AG session state is cleared after a successful download
     * that went through an AG.
     */
    private boolean m_bClearAGSessionState = false;

    /**
     * Whether the current flow uses a smart card; set from startAccountRecordDownload and by smart
     * card success, and reset on smart card failure, cancel or disconnect.
     */
    private boolean m_bSmartcard = false;
    /**
     * Marks that smart card initialization was started from an SF challenge, so its success
     * resumes SF authentication rather than AG authentication.
     */
    private boolean m_bsmartcardlaunchfromSF = false;
    /**
     * HTTP client used for discovery, download and SF authentication; replaced by the client that
     * smart card initialization returns.
     */
    private HttpClientHelper.IExtendedHttpClient m_httpClient;
    /**
     * Once true, a later SF challenge goes straight to SF authentication instead of starting smart
     * card initialization again.
     */
    private boolean m_bSmartcardInitialized = false;
    /**
     * SF challenge result kept while smart card initialization runs, so
     * HandleSFDownloadRecordFailure can answer it afterwards.
     */
    private DSDownloadAccountRecordTaskResult resultforSF = null;

    /**
    * Creates an instance of the DSAccountServicesHandler class.
    *
    * @param asycTaskEventHandler An instance of the AsyncTaskEventHandler class. This is required to
    *        listen to progress and progress status for all the asynctasks that will be launched by this class.
    * @param hostActivity Instance of the host activity.
    * @param completionCallback Instance of the DSAccountServicesHandlerCallback class. Callbacks from the class
    *        will have success or failure statuses.
     * @param handler - Hosting activity handler
     * @param bClearAGSessionState - Should this class clear the ProfileData AG session state at the appropriate time.
     * @param gatewayUserInputHandler - An instance of GatewayUserInputCallbackHandler.  This is required
     *                                  to handle requests by the Access Gateway authentication manager
     *                                  for the user to supply additional input required for authentication purposes.
    *
    */
    public DSAccountServicesHandler(AsyncTaskEventHandler asycTaskEventHandler,
    	            Activity hostActivity,
    	            Handler handler,
    	            HttpClientHelper.IExtendedHttpClient httpClient,
    	            boolean bClearAGSessionState,
            GatewayUserInputCallbackHandler gatewayUserInputHandler,
    	            DSAccountServicesHandlerCallback completionCallback) {
        // Only stores references; no network work starts until a detection, create or download
        // method is called.
        m_completionCallback = completionCallback;
        m_activity = hostActivity;
        m_handler = handler;
        m_asyncTaskEventHandler = asycTaskEventHandler;
        m_gatewayUserInputHandler = gatewayUserInputHandler;
        // Fresh info objects are created up front so later steps can assign their fields without
        // null checks; the SF download reads agAuthInfo.bUsingAG from this object even when no AG
        // was used.
        m_profileData.m_dsInfo = new StorefrontInformation();
        m_profileData.m_agInfo = new AccessGatewayInformation();
        m_profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo();
        m_bClearAGSessionState = bClearAGSessionState;
        // On API level 14 and above the user-agent helper is set up with VPN capability before any
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	UserAgentHelper.instantiateWithVpnCapablity();
        }
        
        // The same client is stored on the profile and in the field so both start out with it.
        m_profileData.m_httpClient = m_httpClient = httpClient;
    }
    
    /**
     * Launches the process to detect the server type of an account service. The server type will be either a SF server or a AG server.
     * The completion callback is notified when this process is completed successfully or fails.
     *
     * @param emailAddress
     */
    public void startServerTypeDetection(String emailAddress) {
    	// The DNS lookup itself is done by the detection task; this method only validates the
    	// address and extracts its domain.
    	Log.d(TAG, "Fetch account service address from DNS server using domain part of the given email address.");
    	
        // An empty or non-matching address throws at once, before any task or progress UI is
        // started.
        if (TextUtils.isEmpty(emailAddress) || !new PatternMatcher().isEmailAddress(emailAddress)) {
            throw new IllegalArgumentException("Invalid email address");
        }
        // indexOf finds the first at-sign, so everything after it becomes the domain, including
        // any later at-signs.
        String domain = emailAddress.substring(emailAddress.indexOf('@') + 1);

        DSAccountServiceDetectionTask detectionTask = new DSAccountServiceDetectionTask(
                m_asyncTaskEventHandler,
                new DSAccountServiceDetectionTaskCallback() {

                    @Override
                    public void onAccountServiceDetectionSucceeded(
                            DSAccountServiceDetectionResult result) {
                    	// Each outcome dismisses the progress UI before reporting.
                    	m_asyncTaskEventHandler.dismiss();
                    	// Saved so that startAccountRecordDownload knows the type, address and
                    	// auth mode the caller is about to supply credentials for.
                    	m_accountServiceDetectionResult = result;
                    	DSAccountServiceDetectionResult.AccountServiceType accountServiceType = result.accountServiceType;
                    	
                    	// An SF service is passed false because its address cannot be changed by
                    	// the user.
                    	if (accountServiceType == AccountServiceType.SF_ACCOUNT_SERVICE) {
                        	m_completionCallback.onDomainOnlyAccountDetected(DSAccountServicesHandler.this, false/*cannot ask account service address for an SF server*/);
                    	} else if (accountServiceType == AccountServiceType.AG_ACCOUNT_SERVICE) {
                    		// Auth type 1 is domain only and 3 is RSA plus domain; no other value
                    		// sends any callback.
                    		int gatewayAuthType = result.agAccountServiceAuthType;
                    		if (gatewayAuthType == 1) {
                            	m_completionCallback.onDomainOnlyAccountDetected(DSAccountServicesHandler.this, true/*prompt for account service address for AG Domain Auth*/);
                    		} else if (gatewayAuthType == 3) {
                            	m_completionCallback.onDomainRsaAccountDetected(DSAccountServicesHandler.this);
                    		}
                    	}
                    }

                    @Override
                    public void onAccountServiceDetectionFailed(
                    		DSAccountServiceDetectionResult result) {
                    	m_asyncTaskEventHandler.dismiss();
                    	// The detection failure is repackaged as a download result so that
                    	// handleAsyncTaskFailedError can pick the message and report it.
                    	DSDownloadAccountRecordResult descResult = new DSDownloadAccountRecordResult();
                    	descResult.asyncTaskResult = result.asyncTaskResult;
                    	descResult.exception = result.exception;
                    	handleAsyncTaskFailedError(descResult);
                    }

                    @Override
                    public void onAccountServiceDetectionCancelled() {
                    	// Cancelling detection is reported the same way as cancelling the
                    	// download.
                    	m_asyncTaskEventHandler.dismiss();
                    	m_completionCallback.onDownloadAccountRecordCancelled();
                    }
                });
    	
        // The task runs off the UI thread with the extracted domain as its only parameter.
        DelegatingAsyncTask.create(detectionTask, Impl.getTaskLogger("DSAccountServiceDetection.")).execute(new DSAccountServiceDetectionParams(domain));
    }
    
    /**
     * Stores the account service address and assumes the that server at the address is a SF server.
     * The caller should follow up with the startAccountRecordDownload() method to initiate downloading 
     * the account record.
     * @param the SF account service address
     * @throws MalformedURLException 
     */
    public void createAccountFromSFAccountService(URL sfAccountServiceAddress) throws MalformedURLException {
    	// Replaces any earlier detection result, so the most recent create or detection call
    	// decides what the next download targets.
    	m_accountServiceDetectionResult = new DSAccountServiceDetectionResult();
    	URL sfAccountServiceAddressUrl = sfAccountServiceAddress;
    	// An address with only a scheme and host has an empty path, so it is rebuilt with the same
    	// scheme, host and port plus the fixed account path. getPort returns -1 when no port was
    	// given, which keeps the default port. A path of just a slash is not empty and is kept as
    	// it is.
    	if (TextUtils.isEmpty(sfAccountServiceAddress.getPath())) {
			sfAccountServiceAddressUrl = new URL(sfAccountServiceAddress.getProtocol(),
													sfAccountServiceAddress.getHost(),
													sfAccountServiceAddress.getPort(),
													"/Citrix/Roaming/accounts" /*account path*/);
    	}
    	
    	m_accountServiceDetectionResult.accountServiceAddress = sfAccountServiceAddressUrl;
    	m_accountServiceDetectionResult.accountServiceType = AccountServiceType.SF_ACCOUNT_SERVICE;
    	// Reports through the same callback as DNS detection of an SF service, so the caller
    	// handles both in one place.
    	m_completionCallback.onDomainOnlyAccountDetected(DSAccountServicesHandler.this, false/*cannot ask account service address for an SF server*/);
    }
    
    /**
     * Stores the account service address and assumes the that server at the address is an AG server.
     * The caller should follow up with the startAccountRecordDownload() method to initiate downloading 
     * the account record.
     * @param the AG account service address.
     * @param the AG auth mode. The handled values are 1 (domain only) and 3 (RSA and domain).
     * @throws MalformedURLException 
     */
    public void createAccountFromAGAccountService(String agAccountServiceAddress, int agAuthMode) throws MalformedURLException {
    	// The flag is set before the URL is parsed, so it stays true even if parsing throws.
    	m_bCreatingAccountFromAGAddress = true;
    	m_accountServiceDetectionResult = new DSAccountServiceDetectionResult();
    	// The string is used as the account service address exactly as given;
    	// MalformedURLException propagates to the caller.
    	m_accountServiceDetectionResult.accountServiceAddress = new URL(agAccountServiceAddress);
    	m_accountServiceDetectionResult.accountServiceType = AccountServiceType.AG_ACCOUNT_SERVICE;
    	m_accountServiceDetectionResult.agAccountServiceAuthType = agAuthMode;
    	
    	// Mirrors the detection callback: mode 1 prompts for domain credentials and mode 3 prompts
    	// for RSA plus domain; other modes notify nothing.
    	if (agAuthMode == 1) {
        	m_completionCallback.onDomainOnlyAccountDetected(this, true/*prompt for account service address for AG Domain Auth*/);
    	} else if (agAuthMode == 3) {
        	m_completionCallback.onDomainRsaAccountDetected(this);
    	}
    }

    /**
     * Downloads the account record (same as account description) from the stored account service address.
     * The completion callback is notified of the success or failure of the download.
     * The username, password and domain are stored in the profile data and passed on to the other
     * classes involved in getting the account record.
     */
    public void startAccountRecordDownload(String description, String username, String password, String domain, String rsaPasscode, boolean bUseSmartcard) {
    	// Credentials are stored on the shared profile because the AG, discovery, SF challenge and
    	// result-building steps all read them from there.
    	m_description = description;
    	m_profileData.m_userName = username;
    	m_profileData.m_domain = domain;
    	// The password is held as a char array; the result builders turn it back into a String.
    	m_profileData.m_password = password.toCharArray();
        m_bSmartcard = bUseSmartcard;

        // Requires a prior detection or create call, because the type comes from
        // m_accountServiceDetectionResult.
        switch (m_accountServiceDetectionResult.accountServiceType) {
        case SF_ACCOUNT_SERVICE:
    		// An SF service is downloaded directly; if it answers with a challenge,
    		// onDownloadAccountRecordFailed handles the authentication.
    		launchDownloadAccountRecordTask();	// There's no need to access AG
    		break;
        case AG_ACCOUNT_SERVICE:
        {    
        	AgAuthnData agAuthnData;

            // The RSA data takes the username, passcode, password and an empty new PIN, but not
            // the domain.
            if (m_accountServiceDetectionResult.agAccountServiceAuthType == 3) {
            	// The RSA passcode string is converted to chars here, so it must be non-null when
            	// auth type 3 is used.
            	agAuthnData = new AgRsaDomainAuthnData(m_profileData.m_userName, rsaPasscode.toCharArray(), m_profileData.m_password, "" /*rsaNewSystemPin*/);
               	launchAGAuthenticateAsyncTask(agAuthnData, m_profileData);
            }
            else {
            	// Domain-only data also carries the smart card choice.
            	agAuthnData = new AgDomainOnlyAuthnData(m_profileData.m_userName, m_profileData.m_password, m_profileData.m_domain, bUseSmartcard);
               	launchAGAuthenticateAsyncTask(agAuthnData, m_profileData);
            }
    		break;
        }
    	default:
            // A type outside SF and AG is only logged, so no callback ever fires for it.
            Log.e("startAccountRecordDownload", "Unhandled account type: " + m_accountServiceDetectionResult.accountServiceType);
            break;
    	}
	}

    /**
     * The PIN goes into the profile and the generator is kept until launchAGAuthenticateAsyncTask
     * hands both to the gateway input handler; call it before startAccountRecordDownload to take
     * effect.
     */
    public void storeRSASoftTokenGenerator(String pin, RSAPasscodeGenerator rsaPasscodeGenerator)
    {
    	m_profileData.m_currentRSAPin = pin;
    	m_rsaPasscodeGenerator = rsaPasscodeGenerator;
    }

    /**
     * Used to check that a callback's profile is the one this handler owns before acting on it.
     */
    public boolean isProfileDataActive(ProfileData profileData)
    {
    	return m_profileData != null && profileData == m_profileData;
    }

    /**
     * Resumes the SF path after smart card initialization by answering the challenge saved in
     * resultforSF.
     */
    private void HandleSFDownloadRecordFailure() {
        m_profileData.m_dsInfo.authenticationType = StorefrontInformation.AuthenticationType.AuthenticateForAccountServiceToken;
        handleStorefrontChallenge(resultforSF.Challenge);
    }

    /**
     * Called once smart card initialization finishes, from either the AG path or the SF path
     * depending on m_bsmartcardlaunchfromSF.
     */
    @Override
    public void onStartupSmartcardInitializationTaskSuccess(
    		StartupSmartcardInitializationTaskResult result, ProfileData profileData) {
        // The client returned by initialization replaces the shared one, so every later request
        // uses the smart card connection.
        profileData.m_httpClient = m_httpClient = result.m_httpClient;
        
        boolean bTaskStarted = false;
        // we need to remember that the smart card authentication succeeded
        m_bSmartcard = true;
        m_bSmartcardInitialized = true;
        // AG path: the AG authentication that launchAGAuthenticateAsyncTask held back for smart
        // card use is launched now.
        if (!m_bsmartcardlaunchfromSF) {
        	// Reported if the profile is not the active one; a launch exception changes it to an
        	// authentication failure.
        	AsyncTaskStatus taskStatus = AsyncTaskStatus.StatusAGRSAPasscodeError;
            if (isProfileDataActive(profileData)) {
				try {
					AsyncTaskLauncher.launchAccessGatewayAuthenticateTask(m_profileData, m_activity, m_handler, AuthenticationTarget.GetConfigXmlOrCookiesAndUrlRewriteMode, m_asyncTaskEventHandler, this, m_gatewayUserInputHandler);
					bTaskStarted = true;
				} catch (Exception e) {
					e.printStackTrace();
					taskStatus = AsyncTaskStatus.StatusAGAuthenticationFailed;
				}
            }

            // Any failure to start goes through the normal AG failure callback with the chosen
            // status.
            if (!bTaskStarted) {
            	AgAuthResult authres = new AgAuthResultEntEdition();
            	authres.setTaskResult(taskStatus);
            	onAuthenticateAccessGatewayTaskFailure(authres, profileData);
            }
        } else  {
        	// SF path: smart card init was started by an SF challenge, so authentication with SF
        	// continues now.
        	HandleSFDownloadRecordFailure();
        }
    }

    @Override
    public void onStartupSmartcardInitializationTaskFailure(
    		StartupSmartcardInitializationTaskResult result,
    		ProfileData profileData) {
    	// We were unable to initialize the smart card so the call to set up the auth to the account service
    	// will be aborted.
        m_bSmartcard = false;
        profileData.m_httpClient=null;
        m_asyncTaskEventHandler.dismiss();
        handleSmartCardFailedError(profileData, result.m_taskStatus);
    }

    @Override
    public void onStartupSmartcardInitializationTaskCancel(ProfileData profileData) {
        // Cancelling only resets the smart card state and dismisses the progress UI.
        m_bSmartcard = false;
        profileData.m_httpClient = null;
        m_asyncTaskEventHandler.dismiss();
    }

    /**
     * Called from the smart card context when the card disconnects; it cancels the running
     * progress task and clears cached card data.
     */
    private void onSCardDisconnect(ProfileData profileData) {
        profileData.m_httpClient = null;
        m_bSmartcard = false;
        m_asyncTaskEventHandler.cancel();
        profileData.m_scContext.clearScCachedDataAndUnregisterCallback();
    }
    
    private void launchAGAuthenticateAsyncTask(AgAuthnData agAuthnData, ProfileData profileData) {
     	// The auth mode is copied so handleGatewayAuthenticationFailure can re-prompt with the
     	// same mode later.
     	m_profileData.m_agInfo.m_agAuthMode = m_accountServiceDetectionResult.agAccountServiceAuthType;
       	m_profileData.m_agInfo.m_agType = 2;
    	// The gateway instance is built from the type, mode, authentication data and the service
    	// address as a string, and the authenticate task uses it.
    	m_profileData.m_agInfo.m_gateway = AccessGateway.createInstance(m_profileData.m_agInfo.m_agType,
    																	m_profileData.m_agInfo.m_agAuthMode,
    																	agAuthnData,
    																	m_accountServiceDetectionResult.accountServiceAddress.toExternalForm());
        // Starts as true, so the smart card branch, which launches nothing here, is not treated as
        // a failure.
        boolean bTaskStarted = true;
        // Only used if one of the RSA exceptions below is caught.
        AsyncTaskStatus taskStatus = AsyncTaskStatus.StatusAGRSAPasscodeError;
        try {
            // Store the current RSA token generator
        	// This needs to be done before we start the Access Gateway Auth Task
            if (m_rsaPasscodeGenerator != null) {
	            // This must happen before the authenticate task is launched so the task can
	            // produce passcodes from the soft token.
	            m_gatewayUserInputHandler.storeRSASoftTokenGenerator(m_profileData.m_currentRSAPin, m_rsaPasscodeGenerator);
            }
          	// Without a smart card the AG authentication starts now; with one it waits until
          	// onStartupSmartcardInitializationTaskSuccess launches it.
          	if(!m_bSmartcard)
        	    AsyncTaskLauncher.launchAccessGatewayAuthenticateTask(m_profileData, m_activity, m_handler, AuthenticationTarget.GetConfigXmlOrCookiesAndUrlRewriteMode, m_asyncTaskEventHandler, this, m_gatewayUserInputHandler);
		} catch (InvalidPinException e) {
			e.printStackTrace();
			bTaskStarted = false;
			taskStatus = AsyncTaskStatus.StatusAGAuthenticationFailed;
		} catch (InvalidPinLengthException e) {
			e.printStackTrace();
			bTaskStarted = false;
			taskStatus = AsyncTaskStatus.StatusAGAuthenticationFailed;
		} catch (InvalidParameterException e) {
			e.printStackTrace();
			bTaskStarted = false;
			taskStatus = AsyncTaskStatus.StatusAGRSAPasscodeError;
		}catch (ExpiredTokenException e) {
			e.printStackTrace();
			bTaskStarted = false;
			taskStatus = AsyncTaskStatus.StatusAGRSAPasscodeError;
		} catch (SecurIDLibException e) {
			e.printStackTrace();
			bTaskStarted = false;
			taskStatus = AsyncTaskStatus.StatusAGRSAPasscodeError;
		}
        // The smart card context is tied to the gateway's host name, and a disconnect resets the
        // flow through onSCardDisconnect.
        if (m_bSmartcard)
        {
        	profileData.m_scContext.initializeScContext(m_bSmartcard,
					profileData.m_scVendor,
					PNAgentUtil.getHostCommonName(profileData.m_agInfo.m_gateway
					.getAdress()), 
        			m_activity, new ISmartCardVendor.SmartCardStatusChangeCallback() {

						@Override
						public void onDisconnected() {
							DSAccountServicesHandler.this.onSCardDisconnect(profileData);
						}
					});
        	// Smart card initialization is this path's async step; its callbacks on this class
        	// carry on from here.
        	AsyncTaskLauncher.launchSmartcardStartupInitializationAsyncTask(m_profileData, m_activity,
        			m_asyncTaskEventHandler, this);
        }
        // Reporting through the failure callback reuses its dismiss and message logic.
        if (!bTaskStarted){
        	AgAuthResult authres = new AgAuthResultEntEdition();
        	authres.setTaskResult(taskStatus);
        	onAuthenticateAccessGatewayTaskFailure(authres, profileData);
        }
    }

    @Override
    public void onAuthenticateAccessGatewayTaskSuccess(
            AgAuthResult authResult, ProfileData profileData) {
    	Log.d(TAG, "onAuthenticateAccessGatewayTaskSuccess");
    	// The progress UI is dismissed here; the discovery task below is wrapped with its own
    	// progress dialog.
    	m_asyncTaskEventHandler.dismiss();

        // Marking the AG as in use makes launchDownloadAccountRecordTask take the AG address and
        // cookies later.
        profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(true, authResult.getUrlRewriter(), authResult.getCookies());
    	profileData.m_dsInfo.agAuthInfo.m_httpClient = m_httpClient;
    	// The smart card flag is recorded on both the AG info and the auth result so that later
    	// users of the profile know how it was authenticated.
    	profileData.m_dsInfo.agAuthInfo.setSmartcardAuth(m_bSmartcard);
        profileData.m_agInfo.m_authResult = authResult;
    	profileData.m_agInfo.m_authResult.setSmartcardAuth(m_bSmartcard);

    	// Discovery is sent with the AG cookies, so it runs inside the authenticated AG session.
    	AGAccountServiceDiscoveryTask agAccountServiceDiscoveryTask = new AGAccountServiceDiscoveryTask(m_httpClient, authResult.getCookies()) {
			@Override
			public void onPostExecute(
					IAsyncTask<URL, Void, AGAccountServiceDiscoveryResult> result,
					AGAccountServiceDiscoveryResult agAccountServiceDiscoveryResult) {
				
				// Any status other than success counts as a discovery failure.
				if (agAccountServiceDiscoveryResult.asyncTaskResult != AsyncTaskStatus.StatusSuccess) {
					DSAccountServicesHandler.this.onAGAccountServiceDiscoveryFailed(agAccountServiceDiscoveryResult);
				} else {
					DSAccountServicesHandler.this.onAGAccountServiceDiscoverySucceeded(agAccountServiceDiscoveryResult);
				}
			}

			// Both cancel overloads are reported the same way.
			@Override
			public void onCancelled(
					IAsyncTask<URL, Void, AGAccountServiceDiscoveryResult> task,
					AGAccountServiceDiscoveryResult result) {
				DSAccountServicesHandler.this.onAGAccountServiceDiscoveryCancelled();
			}

			@Override
			public void onCancelled(
					IAsyncTask<URL, Void, AGAccountServiceDiscoveryResult> result) {
				DSAccountServicesHandler.this.onAGAccountServiceDiscoveryCancelled();
			}
		};

        // Runs discovery against the detected AG address; the discovered SF address replaces it
        // only for the download.
        DelegatingAsyncTask.create(DelegatingAsyncTask.wrapWithProgressDialog(
        		agAccountServiceDiscoveryTask,
                m_asyncTaskEventHandler
                ), Impl.getTaskLogger("AGAccountServiceDiscovery")
        ).execute(m_accountServiceDetectionResult.accountServiceAddress);
    }

    @Override
    public void onAuthenticateAccessGatewayTaskFailure(AgAuthResult authResult, ProfileData profileData) {
    	m_asyncTaskEventHandler.dismiss();
    	Log.d(TAG, "onAuthenticateAccessGatewayTaskFailure");
        // Only the status is carried over, which handleAsyncTaskFailedError uses to choose the
        // message or re-prompt.
        DSDownloadAccountRecordResult descResult = new DSDownloadAccountRecordResult();
        descResult.asyncTaskResult = authResult.getTaskResult();
        handleAsyncTaskFailedError(descResult);
    }

    @Override
    public void onAuthenticateAccessGatewayTaskCancelled(ProfileData profileData) {
    	m_asyncTaskEventHandler.dismiss();
    	Log.d(TAG, "onAuthenticateAccessGatewayTaskCancelled");
    	// AG cancellation ends the whole flow as a cancelled download.
    	m_completionCallback.onDownloadAccountRecordCancelled();
    }
    
    private void launchDownloadAccountRecordTask() {
    	Log.d(TAG, "launchDownloadAccountRecordTask");
    	URL accountServiceAddress;
    	
    	// The AG branch needs a successful discovery first, because
    	// m_agAccountServiceDiscoveryResult is read without a check.
    	if (m_profileData.m_dsInfo.agAuthInfo.bUsingAG) {
    		// We need to complete the following:
    		// 1. Use m_agAccountServiceDiscoveryResult.sfAccountServiceAddress as the address of the SF server
    		// 2. Assign m_agAccountServiceDiscoveryResult.cookies and m_agAccountServiceDiscoveryResult.cookie to the profileData class
    		accountServiceAddress = m_agAccountServiceDiscoveryResult.sfAccountServiceAddress;

    		// The cast requires the stored AG auth result to be an AgAuthResultEntEdition.
    		AgAuthResultEntEdition authResult = (AgAuthResultEntEdition)m_profileData.m_agInfo.m_authResult;
    		
    		/**
    		*   Replace the existing AG cookies with the ones we got from the account service discovery. 
    		*   This will ensure that access to the AS is properly cookied for.
    		*/
    		if ( m_agAccountServiceDiscoveryResult.cookies.size() != 0)
    			authResult.replaceCookies( m_agAccountServiceDiscoveryResult.cookies );
    		
    		// Empty cookie values are skipped so the existing AG cookies stay in place.
    		if ( m_agAccountServiceDiscoveryResult.cookie.length() != 0)
    			m_profileData.m_dsInfo.agAuthInfo.replaceCookies( m_agAccountServiceDiscoveryResult.cookie );
    	} else {
    		// Without an AG, the detected or given address is downloaded directly.
    		accountServiceAddress = m_accountServiceDetectionResult.accountServiceAddress;
    	}

    	// The account service token is empty on the first attempt; once SF authentication sets it,
    	// the retry sends it.
    	DSDownloadAccountRecordParams params = new DSDownloadAccountRecordParams(m_profileData.m_dsInfo,
    																			m_httpClient,
    																			accountServiceAddress,
    																			m_profileData.m_dsInfo.accountServiceToken);

    	// Task results return to onDownloadAccountRecordSucceeded or onDownloadAccountRecordFailed
    	// on this class.
    	DelegatingAsyncTask.create(
    			new DSDownloadAccountRecordTask(m_asyncTaskEventHandler,
    					this),
    					Impl.getTaskLogger("DSAccountServicesHandler.DSDownloadAccountRecord.")
    	).execute(params);
    }

    @Override
    public void onAGAccountServiceDiscoverySucceeded(
    		AGAccountServiceDiscoveryResult result) {
    	m_asyncTaskEventHandler.dismiss();
    	Log.d(TAG, "onAGAccountServiceDiscoverySucceeded");
    	// Stored before the download starts because launchDownloadAccountRecordTask reads it.
    	m_agAccountServiceDiscoveryResult = result;
    	launchDownloadAccountRecordTask();
    }

    @Override
    public void onAGAccountServiceDiscoveryFailed(AGAccountServiceDiscoveryResult result) {
    	m_asyncTaskEventHandler.dismiss();
    	Log.d(TAG, "onAGAccountServiceDiscoveryFailed");
    	// Unlike the other failure paths, this result also carries credentials, infos and the
    	// smart card flag for the caller.
    	DSDownloadAccountRecordResult descResult = new DSDownloadAccountRecordResult();
    	descResult.asyncTaskResult = result.asyncTaskResult;
    	descResult.exception = result.exception;
        descResult.m_username = m_profileData.m_userName;
        descResult.m_password = new String(m_profileData.m_password);
        descResult.m_domain = m_profileData.m_domain;
        descResult.m_description = m_description;
        descResult.m_agInfo = m_profileData.m_agInfo;
        descResult.m_dsInfo = m_profileData.m_dsInfo;
        descResult.m_buseSmartcard = m_bSmartcard;
    	handleAsyncTaskFailedError(descResult);
    }

    @Override
    public void onAGAccountServiceDiscoveryCancelled() {
    	m_asyncTaskEventHandler.dismiss();
    	Log.d(TAG, "onAGAccountServiceDiscoveryCancelled");
    	m_completionCallback.onDownloadAccountRecordCancelled();
    }
    
    @Override
    public void onDownloadAccountRecordSucceeded(DSDownloadAccountRecordTaskResult result) {
    	m_asyncTaskEventHandler.dismiss();
    	Log.d(TAG, "onDownloadAccountRecordSucceeded");

        // Only AG session state is cleared, and only when the caller asked for it and an AG was
        // used.
        if (m_bClearAGSessionState && m_profileData.m_dsInfo.agAuthInfo.bUsingAG) {
        	// We will only clear the AG-related session state and not the SF Authentication Token
        	m_profileData.clearAGSessionState(m_activity, m_handler);
        }
        
        // If we have a valid account (we need to get a cookie for the smartcard)
        // then we stored the httpclient and also the profile data for the sf server here because it was only
        // known on the account record page
        if (m_bsmartcardlaunchfromSF) {
        	m_profileData.m_dsInfo.m_httpClient = m_httpClient;
        	m_profileData.m_dsInfo.bUsingSF_SC = true;
        	m_profileData.m_dsInfo.sf_mapAddess = m_accountServiceDetectionResult.accountServiceAddress.toString();
        }

   		// The success result bundles the records with the credentials and infos the caller needs
   		// to create the account.
   		DSDownloadAccountRecordResult descResult = new DSDownloadAccountRecordResult();
    	descResult.m_accountRecords = result.accountRecord.m_accounts;
        descResult.m_username = m_profileData.m_userName;
        descResult.m_password = new String(m_profileData.m_password);
        descResult.m_domain = m_profileData.m_domain;
        descResult.m_description = m_description;
        descResult.m_agInfo = m_profileData.m_agInfo;
        descResult.m_dsInfo = m_profileData.m_dsInfo;
        descResult.m_buseSmartcard = m_bSmartcard;
    	m_completionCallback.onDownloadAccountRecordSucceeded(descResult);
    }

    @Override
    public void onDownloadAccountRecordFailed(DSDownloadAccountRecordTaskResult result) {
    	// The stack trace is printed for every failure, including the expected SF challenge.
    	if (result.exception != null) {
    		result.exception.printStackTrace();
    	}
    	
    	// Any status other than an SF challenge is a real failure and is shown and reported.
    	if (result.asyncTaskResult != AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
        	m_asyncTaskEventHandler.dismiss();
        	DSDownloadAccountRecordResult descResult = new DSDownloadAccountRecordResult();
        	descResult.asyncTaskResult = result.asyncTaskResult;
        	descResult.exception = result.exception;
        	handleAsyncTaskFailedError(descResult);
    	} else {
        	// A requested smart card that is not yet initialized must be set up before SF
        	// authentication can use it.
        	if (m_bSmartcard && !m_bSmartcardInitialized) {
        			// Start the logic for smartcard initialization
        		//Setting the smartcard Profile data context
        		m_profileData.m_scContext.initializeScContext(m_bSmartcard, m_profileData.m_scVendor,PNAgentUtil.getHostCommonName(m_accountServiceDetectionResult.accountServiceAddress.toString()), 
        				m_activity, new ISmartCardVendor.SmartCardStatusChangeCallback() {
        					@Override
        					public void onDisconnected() {
        					      DSAccountServicesHandler.this.onSCardDisconnect(DSAccountServicesHandler.this.m_profileData);
        					}         
        				});
        		AsyncTaskLauncher.launchSmartcardStartupInitializationAsyncTask(
                		      m_profileData, m_activity, m_asyncTaskEventHandler, this);
        		// Set a flag so that we know we need to try to complete the SF authentication token
        		// after obtaining a smart card cookie
        		m_bsmartcardlaunchfromSF = true;
        		// We store the result so that when the smartcard initialization succeeds, we know how to complete
        		// the SF portion of the auth
        		resultforSF = result;
        	}else{
        		// Authenticates for an account service token, which the download then sends on its
        		// next attempt.
        		m_profileData.m_dsInfo.authenticationType = StorefrontInformation.AuthenticationType.AuthenticateForAccountServiceToken;
        		handleStorefrontChallenge(CitrixAuthChallenge.ensureNonNull(result.Challenge));	
        	}
    	}
    }

    @Override
    public void onDownloadAccountRecordCancelled() {
    	// Passed straight to the completion callback without dismissing anything here.
    	m_completionCallback.onDownloadAccountRecordCancelled();
    }

    private void handleStorefrontChallenge(final CitrixAuthChallenge challenge) {
    	// Only the reason is checked here; the rest of the challenge is passed on to
    	// StorefrontAuthenticator.
    	String challengeReason = challenge.getReason();
    	Log.d(TAG, "Received storefront challenge reason = " + challengeReason);
    	
		// Audience for the user is invalid, so fail without re-prompting the user.
		if ("invalidAudience".equals(challengeReason)) {
	    	DSDownloadAccountRecordResult descResult = new DSDownloadAccountRecordResult();
			descResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesInvalidAudience;
			handleAsyncTaskFailedError(descResult);
			return;
		}

		// Send username and password in the right params
		Map<String, String> callbackData = new HashMap<String, String>(2);
		if (!TextUtils.isEmpty(m_profileData.m_userName)) {
			if (!TextUtils.isEmpty(m_profileData.m_domain)) {
	    		if (ReceiverConfigManager.getConfig().GetMultiDomain() && m_profileData.m_userName.contains("@") ){
	       			 callbackData.put("username", m_profileData.m_userName);
	    		}
	    		else
	    		{		
					callbackData.put("username", m_profileData.m_domain.concat("\\").concat(m_profileData.m_userName));
					callbackData.put("domain", m_profileData.m_domain);
	    		}
			} else {
			    callbackData.put("username", m_profileData.m_userName);
			}
		}
		// The password is only added when one is stored; with no username the map may hold only
		// the password or nothing.
		if (m_profileData.m_password != null) {
			callbackData.put("password", new String(m_profileData.m_password));
		}

         // Attempt authentication with storefront

		final boolean bSF_SC = m_bsmartcardlaunchfromSF;
        StorefrontAuthenticator.authenticateWithStorefront(m_profileData, m_httpClient, challenge, callbackData,
                m_activity, m_asyncTaskEventHandler, 
                new StorefrontAuthCallback() {
            
        	@Override
            public void onStorefrontAuthSucceeded(ProfileData profileData, StorefrontAuthResult authChallengeResult) {
                //Set the SF primary token in the custom SF profile data
                profileData.m_dsInfo.primaryToken = authChallengeResult.primaryToken;
                //Set the account service token in the custom SF profile data
                //This needs to be sent with the DownloadAccountRecord request
                profileData.m_dsInfo.accountServiceToken = authChallengeResult.secondaryToken;
    			
                // Now that we've got the account service token, download the account record
            	launchDownloadAccountRecordTask();
        	}
    
            @Override
            public void onStorefrontAuthFailed(ProfileData profileData, StorefrontAuthResult authChallengeResult) {
            	m_asyncTaskEventHandler.dismiss();
                DSDownloadAccountRecordResult descResult = new DSDownloadAccountRecordResult();
                // The SF auth status is passed through to handleAsyncTaskFailedError, so it
                // decides the message.
                descResult.asyncTaskResult = authChallengeResult.status;
                handleAsyncTaskFailedError(descResult);
            }
            
            @Override
            public void onStorefrontAuthCancelled(ProfileData profileData) {
            	m_asyncTaskEventHandler.dismiss();
                m_completionCallback.onDownloadAccountRecordCancelled();
            }
        }, bSF_SC);
    }

    /**
     * Parses the smart card failure status code and notifies the user with the corresponding message. 
     * 
     * @param result
     */
    public void handleSmartCardFailedError(ProfileData profileData, AsyncTaskStatus result) {
			// Maps each smart card status to a message; caption 0 shows no title, and only pairing
			// shows one.
			switch (result) {
                case StatusErrorSmartCardPCSCServiceNotFound:
                    displayErrorMessage(0, R.string.scPcscServiceNotFound);
                    break;
			case StatusErrorSmartCardNoBaiCardPaired:
	            displayErrorMessage(R.string.scPairSmartCardReaderTitle,
	            		        R.string.scPairSmartCardReaderMessage);
				break;
			case StatusErrorSmartCardInUseByAnotherApp:
	            displayErrorMessage(0,
	            		        R.string.scInUseByAnotherApp);
				break;
			case StatusErrorSmartCardFailedToConnect:
				displayErrorMessage(0, R.string.scFailedToConnect);
				break;
			case StatusErrorSmartCardInitializationTimedOut:
	            displayErrorMessage(0,
	        		        R.string.scInitTimedOut);
				break;
			case StatusErrorSmartCardInitializationFailed:
            	displayErrorMessage(0,
	                        R.string.scInitFailed);
				break;
			case StatusErrorSmartCardNoBaiCardFoundForPairing:
            	displayErrorMessage(0, R.string.scNoBaiCardFoundForPairing);
				break;
			case StatusErrorSmartCardIOExceptionWhenPairing:
   				displayErrorMessage(0, R.string.scIOErrorWhenPairing);
				break;
			case StatusErrorSmartCardFailedPairing:
            	displayErrorMessage(0, R.string.scFailedPairing);
				break;
			case StatusErrorSmartCardNoBluetoothSupport:
            	displayErrorMessage(0, R.string.scNoBluetoothSupport);
				break;
			case StatusErrorSmartCardBluetoothIsOff:
				// A Bluetooth-off status shows no dialog at all.
				break;
			default:
	            // Unlisted statuses fall back to the generic network error message.
	            displayErrorMessage(0, R.string.strPnAgentNetworkErrorMessage);
				break;
			}
	}
    
    /**
     * Both OK and cancel only dismiss the progress UI; the completion callback is not notified
     * from this dialog.
     */
    private void displayErrorMessage(int caption, int message) {
		OnClickListener positiveBtnListener = new  OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
                m_asyncTaskEventHandler.dismiss();
            }
        };
        
        OnCancelListener cancelListner = new  OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_asyncTaskEventHandler.dismiss();
            }
        };
        
        // The alert icon is only shown when a caption is given; there is no negative button.
        ReceiverAlertHandler.showDialog(m_activity, caption, message,
                        positiveBtnListener, com.pelvaro.Receiver_Classic.R.string.strOk, null, 0,
                        cancelListner,
                        caption == 0 ? 0 : android.R.drawable.ic_dialog_alert);
    }
    
    /**
     * Parses the asycn task failed status code and notifies the user with the corresponding message. 
     * The onDownloadAccountRecordFailed method is called with the result when the dialog is dismissed.
     * 
     * @param result
     */
    public void handleAsyncTaskFailedError(DSDownloadAccountRecordResult result) {
		// Maps a failure status to a message; the chosen dialog reports the result to the
		// completion callback once the user closes it.
		switch (result.asyncTaskResult) {
			case StatusIOException:
			case StatusSocketTimeout:
				// Without a network connection the no-network message replaces the address
				// message.
				if (!Platform.isConnectedOrConnecting(m_activity)) {
					displayErrorMessage(0, R.string.networkNotAvailableMessage, result);
				} else {
					displayErrorMessage(0, R.string.strAddressNotReachable, result);
				}
				break;
			case StatusInvalidAddress:
				if (!Platform.isConnectedOrConnecting(m_activity)) {
					displayErrorMessage(0, R.string.networkNotAvailableMessage, result);
				} else {
					displayErrorMessage(0, R.string.strInvalidAddressError, result);
				}
				break;
			case StatusErrorAGAccountDiscoveryNotConfigured:
				// When the user gave an AG address, a missing discovery setup is reported directly
				// without a dialog.
				if (m_bCreatingAccountFromAGAddress) {
					m_completionCallback.onDownloadAccountRecordFailed(result);	// bypass showing UI message
				} else {
					displayErrorMessage(0, R.string.strAccountServiceNotDetected, result);
				}
				break;
			case StatusMalformedUrlException:
				if (!Platform.isConnectedOrConnecting(m_activity)) {
					displayErrorMessage(0, R.string.networkNotAvailableMessage, result);
				} else {
					displayErrorMessage(0, R.string.strInvalidAddressError, result);
				}
				break;
	        case StatusSAXException:
	        case StatusParserConfigurationException:
	        case StatusXPathException:
	        case StatusErrorInvalidServiceRecord:
	        case StatusErrorInvalidDiscoveryDocument:
				displayErrorMessage(0, R.string.strInvalidAccountRecord, result);
				break;
			case StatusSSLException:
				displayErrorMessage(0, R.string.strAccountServiceInvalidCert, result);
				break;
			case StatusAGAuthenticationFailed:
				// AG authentication failure shows its own dialog and prompts for credentials again
				// instead of ending the flow.
				handleGatewayAuthenticationFailure();
				break;
			case StatusAGPreAuthEnabled:
				displayErrorMessage(0, R.string.gatewayPreAuthErrorMessage, result);
				break;
			case StatusAGNewPinRequired:
				displayErrorMessage(0, R.string.newPinRequiredErrorMessage, result);
				break;
			case StatusAGNextTokencodeRequired:
				displayErrorMessage(0, R.string.nextTokencodeRequiredErrorMessage, result);
				break;
			case StatusAGRSAPasscodeError:
				displayErrorMessage(0, R.string.strRSAErrorMessage, result);
				break;
			case StatusAGUnexpectedResponse:
				displayErrorMessage(0, R.string.failedAgAuthGenericMsg, result);
				break;
            case StatusErrorUnexpectedServiceRecordResponse:
                displayErrorMessage(0, R.string.strInvalidAccountRecord, result);
                break;
            case StatusErrorAccountServiceNotDetected:
                displayErrorMessage(0, R.string.strAccountServiceNotDetected, result);
                break;
            case StatusDeliveryServicesInvalidAudience:
                displayErrorMessage(0, R.string.dataAuthGeneralError, result);
                break;
			default:
				displayErrorMessage(0, R.string.strPnAgentNetworkErrorMessage, result);
				break;
		}
	}
    
	/**
	 * Unlike the smart card overload, OK or cancel reports the failure, so the caller only hears
	 * of it after the user closes the dialog.
	 */
	private void displayErrorMessage(int caption, int message, final DSDownloadAccountRecordResult result) {
		OnClickListener positiveBtnListener = new  OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
                m_asyncTaskEventHandler.dismiss();
                m_completionCallback.onDownloadAccountRecordFailed(result);
            }
        };
        
        OnCancelListener cancelListner = new  OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_asyncTaskEventHandler.dismiss();
                m_completionCallback.onDownloadAccountRecordFailed(result);
            }
        };
        
        ReceiverAlertHandler.showDialog(m_activity, caption, message,
                        positiveBtnListener, com.pelvaro.Receiver_Classic.R.string.strOk, null, 0,
                        cancelListner,
                        caption == 0 ? 0 : android.R.drawable.ic_dialog_alert);
    }
	
    /**
     * Shows the failure notice and, at the same time, prompts for credentials again with the mode
     * used by the last AG authentication.
     */
    public void handleGatewayAuthenticationFailure() {
    	ReceiverAlertHandler.showDialogWithOkButton(m_activity, 0, R.string.failedAgAuthAccountService);

    	// Mode 1 re-prompts for domain credentials and mode 3 for RSA plus domain; any other mode
    	// ends the flow with StatusErrorOther.
    	switch (m_profileData.m_agInfo.m_agAuthMode) {
    	case 1:
    		m_completionCallback.onDomainOnlyAccountDetected(this, true /*prompt for account service address for AG Domain Auth*/);
    		break;
    	case 3:
        	m_completionCallback.onDomainRsaAccountDetected(DSAccountServicesHandler.this);
    		break;
        default:
        	DSDownloadAccountRecordResult result = new DSDownloadAccountRecordResult();
        	result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        	m_completionCallback.onDownloadAccountRecordFailed(result);
        	break;
    	}
	}
}
