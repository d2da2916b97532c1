/*
 * Drives sign-in, application-list download, app launch, favorite subscription and logoff for
 * stored or URI-described accounts, and receives the result of each async task it starts. A single
 * static instance, rebuilt when the hosting activity or UI callback changes, tracks one active
 * ProfileData while InMemoryProfileDataHandler holds all loaded ones; callbacks check
 * isProfileDataActive, so results for a background profile mostly just update its state. Flows
 * branch on profile type (0 config.xml, 2 delivery services, 3 gateway only, 4 delivery services
 * via gateway) and resume by switching on m_pnAgentState. Failures go through
 * handleAsyncTaskFailedError, which picks a dialog, a credential prompt, a retry or a location
 * recalibration.
 */
package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import com.pelvaro.Receiver.R;
import com.pelvaro.client.Platform;
import com.pelvaro.client.ReceiverConfigFile;
import com.pelvaro.client.UriParsers.LaunchAppUriParser;
import com.pelvaro.client.VERSION;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.AccessGateway;
import com.pelvaro.client.authmanager.accessgateway.AgHttpclientMap;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.enums.PnAgentState;
import com.pelvaro.client.pnagent.profiledata.IProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.InMemoryProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.DatabaseBackedProfileProxy;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.LauncherProfileProxyFactory;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxy;
import com.pelvaro.client.smartcard.ISmartCardVendor;
import com.pelvaro.client.Receiver.repository.softtoken.RSAPasscodeGenerator;
import com.pelvaro.client.Receiver.repository.softtoken.RSATokenFileBroadcastReceiver;
import com.pelvaro.client.softtoken.RSAUtil;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import com.pelvaro.client.authmanager.networklocation.Beacon;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscovery;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.Receiver.repository.softtoken.IRefreshRSASoftoken;
import com.pelvaro.client.vpnutils.VpnServiceUtil;
import com.pelvaro.client.webview.WebViewBaseActivity;
import java.util.ArrayList;
import java.util.Collection;
import android.text.TextUtils;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResultEntEdition;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.deliveryservices.devicemanagement.ProfileNotManagedException;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.DSDeviceStateCheckTask;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceStateCheckTaskResult;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import java.security.NoSuchAlgorithmException;
import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.DSDownloadAccountRecordCallback;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.DSDownloadAccountRecordTask;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.params.DSDownloadAccountRecordParams;
import com.pelvaro.client.deliveryservices.accountservices.asynctasks.results.DSDownloadAccountRecordTaskResult;
import com.pelvaro.client.deliveryservices.accountservices.parser.AccountDetails;
import com.pelvaro.client.deliveryservices.accountservices.parser.AccountInfo;
import com.pelvaro.client.deliveryservices.accountservices.parser.AccountRecordParser;
import com.pelvaro.client.deliveryservices.accountservices.parser.ServiceInfo;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementEndpoints;
import com.pelvaro.client.deliveryservices.endpointservice.DSConfigAndEndpointTaskResult;
import com.pelvaro.client.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.client.deliveryservices.endpointservice.EndpointParser;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.ServiceRecordMergeCallback;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.ServiceRecordMergeTask;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.params.ServiceRecordMergeParams;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.webview.WIAppStoreActivity;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import com.pelvaro.client.deliveryservices.devicemanagement.DevicePropertiesDto;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.DSDeviceRegistrationTask;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.DSDeviceUpdateTask;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceRegistrationTaskResult;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceUpdateTaskResult;
import com.pelvaro.client.pnagent.asynctasks.DownloadIcaFileAndLaunchEngineTask;
import com.pelvaro.client.pnagent.contenthandlers.IConfigXmlParser;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation.AuthenticationType;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSContentAppSSOPreLaunchResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSDownloadICAFileResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSResourcesResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSSubscriptionResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.pnagent.asynctasks.results.PasswordChangeTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.StartupInitializationTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.StartupSmartcardInitializationTaskResult;
import com.pelvaro.client.profilemanager.profileproxy.ProfileProxyKeyValueArray;
import com.pelvaro.client.smartcard.SmartcardUtility;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthResult;
import com.pelvaro.client.authmanager.storefront.StorefrontAuthenticator;
import com.pelvaro.client.gui.ReceiverConfigManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import com.pelvaro.client.smartcard.SmartCardReaderPairingHandler;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGatherer;
import com.pelvaro.client.gui.credentialsgatherer.CredentialsGathererInterface;
import com.pelvaro.client.pnagent.asynctasks.parameters.PasswordChangeParameters;
import android.bluetooth.BluetoothAdapter;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthnData;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgDomainOnlyAuthnData;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgRsaAuthnData;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgRsaDomainAuthnData;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.client.profilemanager.profileproxy.UriBasedProfileProxy;
import java.io.UnsupportedEncodingException;
import android.app.ActivityManager;
import com.pelvaro.client.deliveryservices.asynctasks.DSContentAppSSOPreLaunchTask;
import com.pelvaro.client.deliveryservices.asynctasks.DownloadDSICAFileTask;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSContentAppSSOPreLaunchParams;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSDownloadIcaFileParameters;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.results.DataSAMLtokenGetTaskResult;
import com.pelvaro.client.security.SecretKeyEncryptor;
import java.util.List;


/**
 * Tasks are handed this object as their callback, so a callback cannot tell which flow started the
 * task; each one re-reads the profile's type and m_pnAgentState to decide the next step, and that
 * state must be set before a task is launched for the continuation to be right.
 */
public class PNAgentCore implements PNAgentCallbacks.AppLauncher,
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
                                	DataSAMLtokenGetTaskCallback,VpnServiceCallbacks {

    /**
     * Shared store of every loaded profile keyed by row id. loadProfile reuses an entry from here
     * before reading the database, getInstance saves the active profile into it when replacing the
     * instance, and logoff deletes the entry.
     */
    private IProfileDataHandler m_profileDataHandler = InMemoryProfileDataHandler.getInstance();
    /**
     * The active profile, or null when none is selected. isProfileDataActive compares by reference
     * against this field, so a freshly reloaded ProfileData for the same row is not active until
     * setProfileData is called with that object.
     */
    private ProfileData m_profileData = null;

    /**
     * Soft-token passcode generator, recreated at construction, when a profile is first read from
     * the database, and whenever the token file broadcast fires. It may be null; then handleIntent
     * does not take the PIN from the intent and the credential dialogs show no PIN hint.
     */
    private RSAPasscodeGenerator m_rsaPasscodeGenerator = null;
    /**
     * Registered lazily by the first getAndDisplayApplist call and kept afterwards, so the file
     * watcher is registered at most once per instance; unregisterTokenFileBroadcastReceiver
     * removes it.
     */
    private RSATokenFileBroadcastReceiver m_rsaTokenFileBroadcastReceiver = null;
    /**
     * Process-wide hub through which the UI asks for launches, shortcuts, favorite changes,
     * refreshes and exit. This instance registers itself with it in the constructor and again in
     * onResume.
     */
    private PNAgentBackplane m_backplane;
    /**
     * Cached instance returned by both getInstance methods; the no-argument form hands it out only
     * while its activity, event handler and UI sink are set.
     */
    private static PNAgentCore m_pngentCore = null;

    /**
     * Hosting activity used as context for dialogs, the database, network checks and starting
     * other activities; finish() is called on it when a homescreen shortcut launch ends and when a
     * web view closes.
     */
    private Activity m_activity;
    private Resources m_resources;

    /**
     * Owns the progress UI and cancellation of the running task. Terminal callbacks call
     * dismiss(); markCurrentProfileNonActive, logoff and a smart-card disconnect call cancel().
     */
    private AsyncTaskEventHandler m_asyncTaskEventHandler;
    /**
     * UI sink told about onSuccess, onCancelled, onRefreshFavorites and onExit. getInstance()
     * treats a null value here as a dead instance and returns null.
     */
    private PNAgentCallbacks.PNAgentUpdateUI m_pnAgentUpdateUI;
    /**
     * Prompts for PIN and tokencode during gateway authentication; launchGatewayAuthTask stores
     * the soft-token generator and the current PIN on it before the task starts.
     */
    private GatewayUserInputCallbackHandler m_pinTokencodeCallback;

    private ProfileDatabase m_db;
    /**
     * Optional settings read at construction; its GetAllowDeviceManagement setting decides whether
     * device registration, update and service URLs are handled after a service record merge.
     */
    private ReceiverConfigFile m_receiverconfigfile;
    private static final String TAG =  "PNAgentCore";

    /**
     * Created on the constructing thread, so anything posted to it runs on that thread's looper;
     * it is passed to the initialization and gateway tasks and to clearing gateway session state.
     */
    private Handler m_handler = new Handler();

    /**
     * Holds the showProgress flag of the last getDataSAMLtoken call, so flows that resume data SSO
     * after initialization, discovery or authentication reuse the same choice.
     */
    private boolean m_showDataTaskProgress = false;
    
    /**
     * Device identifier passed with every delivery-services ICA file download in
     * executeDSAppLaunchTask_onDeviceOK.
     */
    private static String AndroidReceiverDeviceId = "AndroidReceiver";
    
    /**
     * Private; instances come only from getInstance(Activity, PNAgentUpdateUI), which also
     * registers each new instance for VPN service callbacks.
     */
    private PNAgentCore(Activity activity, PNAgentCallbacks.PNAgentUpdateUI pnAgentUpdateUI) {
        
        // Save the activity context we are passed
        m_activity = activity;

        // Create an AsyncTaskEventHandler for the calling activity
        m_asyncTaskEventHandler = new AsyncTaskEventHandler(m_activity);

        // Get a Resources reference for the current context
        m_resources = activity.getResources();
        
        // Initialize the version string contents
        VERSION.initialize(activity);
        
        // Remember the interface through which we can update the UI
        m_pnAgentUpdateUI = pnAgentUpdateUI;

        // Set up the callback to prompt for PIN and TOKENCODE
        m_pinTokencodeCallback = new GatewayUserInputCallbackHandler(m_activity, m_handler, m_resources);

        // One database handle serves every profile this instance loads; getDb and setDb expose and
        // replace it.
        m_db = ProfileDatabase.obtainProfileDatabase(m_activity);
        // Created here as well as per profile, so a PIN can be converted even before a profile is
        // loaded; the generator may come back null.
        m_rsaPasscodeGenerator = RSAUtil.createPasscodeGenerator(m_activity);

		// Register for the PNAgentBackplane callbacks
        m_backplane = PNAgentBackplane.getInstance();

        // We wish to be notified if the user selects an app for launching
        m_backplane.setAppLauncher(this);

        // We wish to be notified if the user wishes to create a shortcut for an icon on the app list
        m_backplane.setShortcutCreationProvider(this);

        // We wish to be notified if the user removes an icon on the app list from the favorites
        m_backplane.setFavoritesProvider(this);

        m_backplane.setExitListener(this);
        
        // These listeners are anonymous instance fields, so the backplane keeps references into
        // this object; onResume repeats all eight registrations made in this constructor.
        m_backplane.setPreferencesChangedListener(m_preferencesChangedListener);
        
        m_backplane.setAppListRefresher(m_appListRefresher);
        
        m_backplane.setEditProfileListener(m_editProfileListenerInterface);
        
        m_backplane.setProfileRemovedListener(m_profileRemovedListener);
        
        // The file is read from a fixed external-storage path; a false result only logs and the
        // default configuration stays in use.
        m_receiverconfigfile = new ReceiverConfigFile(m_activity, "/sdcard/receiverconfig.txt", false);
        if (m_receiverconfigfile.ReadConfig())
			Log.i(TAG, "Config initialization: read config file at /sdcard/receiverconfig.txt.");
		else
			Log.i(TAG, "Config initialization: failed to read config file at /sdcard/receiverconfig.txt.  Using default configuration");

        
    }

    /*
    * Requests a refresh of the application list.
    */
   public void requestAppListRefresh() {
       // Goes through the same listener the backplane calls, so an external refresh also marks the
       // device check as required before downloading.
       m_appListRefresher.refreshAppList();
   } 
    
    
    /**
     * Refreshing the proxy re-reads the stored account settings after a preferences change;
     * nothing happens when no profile or proxy is active.
     */
    private PNAgentCallbacks.PreferencesChangedListener m_preferencesChangedListener =
        new PNAgentCallbacks.PreferencesChangedListener()
    {
        @Override
        public void onPreferencesChanged()
        {
            if ( (m_profileData != null) && (m_profileData.getProfileProxy() != null) )
                m_profileData.getProfileProxy().refresh();
        }
    };

    private PNAgentCallbacks.AppListRefresher m_appListRefresher =
            new PNAgentCallbacks.AppListRefresher()
    {
        @Override
        public void refreshAppList()
        {
        	// Marking the check required first makes refreshApplicationList run a device state
        	// check before downloading, provided the profile is device managed.
        	if (m_profileData != null) {
        		setDeviceCheckRequired(m_profileData, true);
	            refreshApplicationList(m_profileData);
        	}
        	else{
        		// Only a log line; without an active profile there is nothing to refresh.
        		Log.d(TAG, "refreshAppList without a profile being selected. This should happen only on Phones when device is locked or marked for wipe");
        	}
        }
    };

    /**
     * After the account editor finishes, only the active profile's proxy is refreshed; other
     * loaded profiles keep their settings until they are reloaded.
     */
    private PNAgentCallbacks.EditProfileListenerInterface m_editProfileListenerInterface = new PNAgentCallbacks.EditProfileListenerInterface() {

        @Override
        public void onEditProfileComplete() {
            PNAgentCore.this.reloadProfile();
        }
    };

    private PNAgentCallbacks.ProfileRemovedListener m_profileRemovedListener = new PNAgentCallbacks.ProfileRemovedListener() {

        @Override
        public void onProfileRemoved(int profileId) {
            // Looks up the in-memory profile for the removed row; logoff ignores a null result, so
            // removing an account that was never loaded does nothing further here.
            ProfileData profileData = m_profileDataHandler.getProfile(profileId);
            logoff(profileData);
        }
    };

	/**
	 * Only sets the flag; isDeviceCheckRequired also needs bDeviceManagedForProfile, so for an
	 * unmanaged profile this has no effect on any flow.
	 */
	public static void setDeviceCheckRequired(ProfileData profileData, boolean bRequired)
	{
		profileData.m_dsInfo.deviceMgmtInfo.bDeviceCheckRequired = bRequired;
	}

	/**
	 * True only when both flags are set, for example a managed profile after
	 * setDeviceCheckRequired(true); flows that pass the check clear the second flag so the check
	 * runs once per operation.
	 */
	public static boolean isDeviceCheckRequired(ProfileData profileData)
	{
		return profileData.m_dsInfo.deviceMgmtInfo.bDeviceManagedForProfile && profileData.m_dsInfo.deviceMgmtInfo.bDeviceCheckRequired;
	}

	/* Clears every cookie that the WebView CookieManager holds for the host of the given address. */
     private void deleteWebViewCookiesForHost(String address) {
		 // Cookies are cleared for the scheme and host only; a malformed address is printed and no
		 // cookie is touched.
		 CookieManager cm = CookieManager.getInstance();
		 try
	     {
			 URL url = new URL(address);
		     
			 // Builds scheme plus host from the address, dropping port and path, so lookup and
			 // overwrite target the host-level cookies.
			 String host = url.getProtocol() + "://" + url.getHost();
			 String cookieGlob = cm.getCookie(host);
	    	 if(cookieGlob != null) {
	    		 // The manager returns name=value pairs joined by semicolons; each name is split
	    		 // out and written back with an empty value.
	    		 String[] cookies = cookieGlob.split(";");
	    		 for (String cookie : cookies) {
	    			 // kv[0] is the text before the first =, which can carry a leading space left
	    			 // by the semicolon split.
	    			 String kv[] = cookie.split("=");
					 // This is the way we delete the cookie.
					 cm.setCookie(host, kv[0] + "=;");
				 }
			 }
	     }
	 	 catch(MalformedURLException e)
	 	 {
	 	 	e.printStackTrace();
	 	 }		
	 }

    /**
     * Returns null rather than a stale object when the cached instance has lost its activity,
     * event handler or UI sink; callers must handle the null case.
     */
    public static PNAgentCore getInstance()
    {
        // don't reference cached instance if its activity is not alive
        return m_pngentCore != null && m_pngentCore.m_activity != null && m_pngentCore.m_asyncTaskEventHandler != null && m_pngentCore.m_pnAgentUpdateUI != null ? m_pngentCore : null;
    }
    
    /**
     * A new instance is built when none exists or when either argument differs by reference from
     * the cached one; otherwise the cached instance is returned unchanged.
     */
    public static PNAgentCore getInstance(Activity activity, PNAgentCallbacks.PNAgentUpdateUI pnAgentUpdateUI)
    {
        if ( (m_pngentCore == null) || 
        	 (m_pngentCore.m_activity != activity) || 
        	 (m_pngentCore.m_pnAgentUpdateUI !=  pnAgentUpdateUI)) {
            
        	if (m_pngentCore != null) {
	            // The outgoing instance's active profile is saved into the shared handler first,
	            // so the replacement can find it through loadProfile.
	            m_pngentCore.saveProfile(m_pngentCore.getProfileData());
        	}
            m_pngentCore = new PNAgentCore(activity,  pnAgentUpdateUI);
            // Each new instance registers itself for VPN events as soon as it exists.
            VpnServiceMessenger.instance().registerCallback(m_pngentCore);
        }
        return m_pngentCore;
    }

    /**
     * Returns the in-memory profile for the row when one exists, only swapping in a fresh proxy;
     * otherwise reads it from the database, recreates the soft-token generator and adds it to the
     * handler. With deleteOldProfileData the cached entry is dropped first, which forces the
     * database read.
     */
    private  ProfileData loadProfile(int profileRowId, boolean deleteOldProfileData, LaunchAppUriParser uriParser) throws InvalidProfileException {
        if (deleteOldProfileData) {
            m_profileDataHandler.deleteProfile(profileRowId);
        }
        ProfileProxy profileProxy;
        // A URI parser means the account is described by a launch URI rather than a stored row, so
        // a URI-backed proxy replaces the database-backed one.
        if (uriParser != null) {
            profileProxy = LauncherProfileProxyFactory.createProfileProxy(uriParser);
        }
        else {
            profileProxy = new DatabaseBackedProfileProxy(profileRowId, m_db);
        }
        ProfileData profileData;
        if(m_profileDataHandler.containsProfile(profileRowId)) {
            profileData = m_profileDataHandler.getProfile(profileRowId);
            profileData.setProfileProxy(profileProxy);
        }
        else {
            profileData = ProfileData.loadProfileFromDb(m_activity, m_db, profileRowId, profileProxy);
            // Recreated only on the database path, so a profile found in memory keeps the current
            // generator.
            m_rsaPasscodeGenerator = RSAUtil.createPasscodeGenerator(m_activity);
            m_profileDataHandler.addProfile(profileData);
        }
        return profileData;
    }

    /**
     * Picks the row from one of three sources: an explicit row id extra, the owning account of a
     * widget or search favorite, or the account matched by the launch URI. A row id of -1 from the
     * first two paths throws InvalidProfileException; a URI with no matching stored account is
     * loaded through the URI proxy under a fixed row id, deleting any earlier entry kept there.
     */
    private  ProfileData loadProfile(Intent intent) throws InvalidProfileException, URISyntaxException{
        ProfileData profileData;
        if (PNAgentUtil.intentDescribesDatabaseProfile(intent)) {
            int profileRowId = intent.getIntExtra("DatabaseRowIdKey", -1);
            // profileLogOffAndReLogin drops the cached profile so the login starts from database
            // state.
            boolean cleanLogoff = intent.getBooleanExtra("profileLogOffAndReLogin", false);
            if (profileRowId == -1) {
                throw new InvalidProfileException("No account with ID = " + profileRowId + " found");
            }
            profileData = loadProfile(profileRowId, cleanLogoff, null);
        }
        else if (PNAgentUtil.intentDescribesWidgetOrSearchManagerLaunch(intent)) {
            int appId = intent.getIntExtra("intentKeyFavoriteApp", -1);
            // The favorite's app id maps to its owning profile row; -1 means the app is not in the
            // database.
            int profileRowId = m_db.getProfileIdForApp(appId);
            if (profileRowId == -1) {
                throw new InvalidProfileException("No account with ID = " + profileRowId + " found");
            }
            profileData = loadProfile(profileRowId, false, null);
        }
        else {
            LaunchAppUriParser uriParser = new LaunchAppUriParser(intent.getDataString());
            int profileRowId = PNAgentUtil.getProfileIdFromUri(uriParser,m_db);
            if (profileRowId != -1)
            {
                profileData = loadProfile(profileRowId, false, null);
            }
            else
            {
                // No stored account matches the URI, so the profile is built from the URI itself
                // and any earlier URI-described entry under this row id is replaced.
                profileData = loadProfile(-100, true, uriParser);
            }
        }
        return profileData;
    }
    
    /**
     * Copies authentication results produced by the first-time setup flow into the profile so the
     * login does not repeat them. Gateway results build the AccessGateway and
     * AGAuthenticationInfo; a smart-card gateway login or a store smart-card login also takes over
     * the HTTP client left in AgHttpclientMap.
     */
    private void loadAuthData(ProfileData profileData, Intent intent) {

		// The stored primary token is replaced only when the intent carries one.
		RequestTokenResponse primaryToken = (RequestTokenResponse) intent.getSerializableExtra("primaryTokenKey");
        
		if(primaryToken != null) {
			profileData.m_dsInfo.primaryToken = primaryToken;
		}
        
        // Gateway results take precedence; the store smart-card extras are read only when
        // bUsingAGKey is false.
        boolean bUsingAG = intent.getBooleanExtra("bUsingAGKey", false);

        boolean bUsingSF_SC = intent.getBooleanExtra("bUsingSFSCsKey", false);
        
        if(bUsingAG) {
            
        	// bUsingAGKey requires agAuthResultKey in the same intent, because the gateway address
        	// below comes from that result's URL rewriter.
        	profileData.m_agInfo.m_authResult = (AgAuthResult) intent.getSerializableExtra("agAuthResultKey");
			// The auth mode defaults to 1 (domain) when the extra is absent.
			profileData.m_agInfo.m_agAuthMode = intent.getIntExtra("agAuthModeKey", 1);
			profileData.m_agInfo.m_agType = 2;
        	// Create AccessGateway object for the profile
        	profileData.m_agInfo.m_gateway = AccessGateway.createInstance(profileData.m_agInfo.m_agType, profileData.m_agInfo.m_agAuthMode, null, profileData.m_agInfo.m_authResult.getUrlRewriter().getGatewayAddress().toExternalForm());
        	
			profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(bUsingAG, profileData.m_agInfo.m_authResult.getUrlRewriter(), profileData.m_agInfo.m_authResult.getCookies());
						
			// The client is looked up by gateway address and then removed from the shared map, so
			// it is handed to exactly one profile; an empty map leaves the profile's client
			// unchanged.
			if(profileData.m_agInfo.m_authResult.getSmartcardAuth() && (!AgHttpclientMap.getInstance().getHttpClientmap().isEmpty()))
			{
				profileData.m_httpClient = (HttpClientHelper.IExtendedHttpClient) AgHttpclientMap.getInstance().getHttpClientmap().get(profileData.m_agInfo.m_gateway.getAdress());
				AgHttpclientMap.getInstance().getHttpClientmap().remove(profileData.m_agInfo.m_gateway.getAdress());
			}

        } else if(bUsingSF_SC) {
			
			// The store address doubles as the key into the shared client map.
			profileData.m_dsInfo.sf_mapAddess = (String)intent.getSerializableExtra("sfAuthResultKey");			
			if(!AgHttpclientMap.getInstance().getHttpClientmap().isEmpty())
			{
				// A missing key yields a null client here, so the profile's client is replaced
				// with null in that case.
				profileData.m_httpClient = (HttpClientHelper.IExtendedHttpClient) AgHttpclientMap.getInstance().getHttpClientmap().get(profileData.m_dsInfo.sf_mapAddess);
				AgHttpclientMap.getInstance().getHttpClientmap().remove(profileData.m_dsInfo.sf_mapAddess);
			}
        }
    }
    
    //The boolean variable indicates whether we were launched from the FTU flow or not.
    boolean bLaunchedFromFTUFlow = false;

    /**
     * Entry point for activity intents: deactivates the current profile, loads and activates the
     * one the intent names, then either starts login and list download (database-profile intents)
     * or launches a shortcut or favorite app, initializing the profile first if needed. Returns
     * false only when loading fails, after the fatal database error is shown; later failures
     * arrive as dialogs from the task callbacks.
     */
    public boolean handleIntent(Intent intent) {
        boolean bError = false;
        ProfileData profileData = null;
        // Cancels the running task and, unless the current profile uses smart-card auth, stops its
        // VPN and drops it as active before the new profile is loaded.
        markCurrentProfileNonActive();
        
        try {
            profileData = loadProfile(intent);
    		// Activation happens before any task starts, because the task callbacks compare their
    		// profile with the active one.
    		setProfileData(profileData);
        }
        catch (URISyntaxException e) {
            bError = true;
            e.printStackTrace();
        }
        catch (InvalidProfileException e ) {
            bError = true;
            e.printStackTrace();
        }
        
        
        if (!bError && profileData != null) {
        	if (PNAgentUtil.intentDescribesDatabaseProfile(intent))
        	{
	        	// The state tells the later success callbacks to continue with a list download
	        	// rather than an app launch.
	        	profileData.m_pnAgentState = PnAgentState.StateDownloadingApplicationList;
	
	            //Reading and storing the value of the FTUInvocationKey into the bLaunchedFromFTUFlow variable.
	            bLaunchedFromFTUFlow = intent.getIntExtra("FTUInvocationKey",-1)==1;
	            
	            //If this variable is true then we read the authentication values that were written into the intent.
	            if(bLaunchedFromFTUFlow) {
					// Only setup-flow intents carry gateway or store authentication results worth
					// copying.
					loadAuthData(profileData, intent);
				}
				
	            // The password from the intent takes precedence; if the profile still has
	            // no password, it is read from the database.
				char passwordFromIntent[] = PNAgentUtil.getPasswordFromIntent(intent);
				 
				if(passwordFromIntent != null) {
				    profileData.m_password = passwordFromIntent;
				}

				if (profileData.m_password == null) {
					profileData.m_password = PNAgentUtil.getPasswordFromDatabase(m_activity, profileData.getProfileRowId(), m_db);

				}
				
				// Passcode and PIN extras are taken as they are; the PIN is stored only when a
				// soft-token generator exists to convert it.
				profileData.m_SecurityPasscode = PNAgentUtil.getRsaPasscodeFromIntent(intent);
	            if (m_rsaPasscodeGenerator != null)
	                profileData.m_currentRSAPin = PNAgentUtil.getRsaPinFromIntent(intent);
				// A fresh login always re-runs the device state check for managed profiles.
				setDeviceCheckRequired(profileData, true);
	            getAndDisplayApplist(profileData);
			} else {
				// Shortcut launches need the network up front; without it only an error dialog is
				// shown and the profile stays loaded.
				if(Platform.isConnectedOrConnecting(m_activity)) {
					// The state makes the initialization callback resume through launchAppShortcut
					// and makes launch callbacks finish the activity afterwards.
					profileData.m_pnAgentState = PnAgentState.StateLaunchingHomescreenShortcut;
					if(isInitialized(profileData)) {
						launchAppShortcut(profileData, intent);
					} else {
						// Let's initialize the profile before launching the app from the shortcut
						profileData.m_launchAppShortcutIntent = intent;
						launchInitializationTask(profileData);
					}

				} else {
					displayErrorMessage(0, R.string.networkNotAvailableMessage);
				}
			}
        } else {
            // Loading failed: the fatal dialog exits the UI when closed.
            displayFatalError(R.string.strDatabaseErrorTitle, R.string.strDatabaseErrorMessage);
        }
        return (!bError);
    }
        
   
    
    /**
     * Launches the app a shortcut intent names: widget or search favorites by app row id, anything
     * else by parsing the intent's data URI. Any path that does not start a launch shows the
     * invalid-URI fatal error, which exits the UI when dismissed.
     */
    private void launchAppShortcut(ProfileData profileData, Intent intent) {
        boolean bError = true;

        if (PNAgentUtil.intentDescribesWidgetOrSearchManagerLaunch(intent))
        {
            try {
                int appId = intent.getIntExtra("intentKeyFavoriteApp", -1);
                // Published content opens directly and counts as success, so
                // launchApplicationByRowId is tried only for other apps.
                boolean isContentApp = startPublishedContentByRowId(appId);
                if(!isContentApp) {
                    // A row that no longer holds an app returns false and ends in the fatal error
                    // below.
                    if(launchApplicationByRowId(profileData, appId, null))
                    {
                        bError = false;
                    }
                }
                else
                {
                    bError = false;
                }
            } catch (InvalidProfileException e) {
                e.printStackTrace();
            }
                
              
        } else {
            String intentUri = intent.getDataString();
        	// A shortcut intent without data is treated as invalid.
        	if (intentUri != null && launchApplicationFromUriString(profileData, intentUri)) {
    			bError = false;
            }
        }
        
    	if (bError)
        	displayFatalError(R.string.invalidAppLaunchUriTitle, R.string.invalidAppLaunchUriMessage);
    		
    }	
    
	/**
	 * Runs when the smart-card reader disconnects: drops the HTTP client bound to the card
	 * session, cancels the running task and clears cached card data together with its status
	 * callback.
	 */
	private void onSCardDisconnect(ProfileData profileData)
	{
        // Invalidate the existing HTTP client of the profile
		profileData.m_httpClient = null;
		m_asyncTaskEventHandler.cancel();
		
		profileData.m_scContext.clearScCachedDataAndUnregisterCallback();
	}

    /**
     * Process name checked to detect an existing session; launchApplicationFromUriString passes
     * the same literal.
     */
    private static final String HDXProcessName = "com.pelvaro.Receiver:wfica";
    
    /**
     * Starts the task that builds the profile's HTTP client; its success callbacks store the
     * client and continue through onStartupInitializationTaskSuccessHandler. Smart-card profiles
     * that did not come from first-time setup first bind the card context to the gateway's or
     * store's host.
     */
    private void launchInitializationTask(ProfileData profileData) {
        
        if ((profileData.m_dsInfo != null) && (profileData.m_dsInfo.agAuthInfo != null) && 
        		(profileData.m_agInfo.m_authResult != null) &&
        		(profileData.m_dsInfo.agAuthInfo.bUsingAG) && profileData.m_agInfo.m_authResult.getSmartcardAuth())
        {
        }
		
		// Setup-flow profiles skip card initialization here and take the plain initialization path
		// even when they use smart cards.
		if (!bLaunchedFromFTUFlow && profileData.getProfileProxy().isUsingSmartCardAuth()) 
		{
	 		String HostcommonName;

	 		
	 		// The default gateway, when configured, supplies the host name given to the card
	 		// context; otherwise the store address does.
	 		if(profileData.m_defaultGateway != null)
	 			HostcommonName=profileData.m_defaultGateway;
	 		else
	 			HostcommonName=profileData.getProfileProxy().getAddress();

	 		
	        profileData.m_scContext.initializeScContext(profileData.getProfileProxy().isUsingSmartCardAuth(), profileData.m_scVendor, PNAgentUtil.getHostCommonName(HostcommonName), m_activity, new ISmartCardVendor.SmartCardStatusChangeCallback()
		    {
				@Override
				public void onDisconnected() 
				{
					// A later card removal tears the session down through onSCardDisconnect.
					onSCardDisconnect(profileData);
				}});


			
            // Card initialization runs without the handler the plain path receives.
            AsyncTaskLauncher.launchSmartcardStartupInitializationAsyncTask(profileData, m_activity, m_asyncTaskEventHandler, this);
		}
		else
		{
			AsyncTaskLauncher.launchStartupInitializationAsyncTask(profileData, m_activity, m_handler, m_asyncTaskEventHandler, this);
		}
    }
	
	private boolean isInitialized(ProfileData profileData) {
	    return profileData.isInitialized();
	}
	
    /**
     * Request codes; onActivityResult compares against the literals 1000, 1001 and 1002, which
     * equal CAPTURE_WEBVIEW_ACTIVITY_RESULT_CODE, VPN_LAUNCH_ACTIVITY and BLUETOOTH_ACTIVITY.
     */
    public static final int MAM_LAUNCH_INSTALLER = 1003;
    public static final int MAM_LAUNCH_INSTALLER_FORUPGRADE = 1004;  
    public static final int VPN_LAUNCH_ACTIVITY = 1001;
    public static final int CAPTURE_WEBVIEW_ACTIVITY_RESULT_CODE = 1000;
    /**
     * Beacon timeouts in milliseconds; launchNetworkLocationDiscoveryTask passes the same values
     * as literals.
     */
    public static final int BeaconLookupTimeoutLong = 10000;
    public static final int BeaconLookupTimeoutShort = 5000;

	public static final int BLUETOOTH_ACTIVITY = 1002;
	
    /**
     * Shown while the VPN service connects after consent; cancelProgressDialog closes it from the
     * VPN callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * Set when a VPN tunnel is stopped so this profile can connect; OnVPNDisconnected then
     * prepares the service again instead of only closing the progress dialog, and OnVPNError
     * clears it.
     */
    private boolean m_disconnectCurrentVPNAndReconnect = false;

    /**
     * Continuation run by launchDeviceStateCheckTask only when the server reports the device state
     * as OK; wipe, lock, unknown and failed checks never call it.
     */
    public interface IDeviceStateOK
    {
        void onDeviceStateOK(ProfileData profileData);
    }

    /**
     * ReasonRecalibrate is used after network errors on type 4 profiles; it lengthens the beacon
     * read timeout and continues only if the detected location differs from the previous one.
     */
    public enum NetworkLocationDetectionReason
    {
        ReasonInitialState,
        ReasonRecalibrate
    }

    /**
     * Shows the account's applications: immediately from the disk cache when the proxy has one,
     * otherwise after authentication, initializing the profile first if it has no HTTP client.
     * Also registers the soft-token file watcher once per instance.
     */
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
            // Registration uses the hosting activity; unregisterTokenFileBroadcastReceiver must be
            // called with the same instance's activity.
            RSATokenFileBroadcastReceiver.registerBroadcastReciever(m_rsaTokenFileBroadcastReceiver, m_activity);
        }

        // A cache hit skips the network entirely and reports success through the same callback a
        // download ends in.
        if (profileData.getProfileProxy().isAppListCached())
        {
            // We can download the application list from the disk cache.
            Context context = m_activity.getApplicationContext();
            PNAgentUtil.setLastSuccessfulProfileLogin(context, profileData.getProfileRowId());
            // We need the config.xml URL if it was not fetched from the server.
            if (profileData.m_configXmlUrl == null && profileData.getProfileProxy().getProfileType() != 2
                    && profileData.getProfileProxy().getProfileType() != 4)
            {
                // Profiles other than types 2 and 4 launch through config.xml, so the cached path
                // builds its URL from the server address for later launches.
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
                // An initialized profile already has its HTTP client and goes straight to the
                // download; otherwise initialization resumes it through the success handler.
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
        // Dispatch by profile type; types other than 0, 2, 3 and 4 match no case and nothing
        // starts.
        switch (profileData.getProfileProxy().getProfileType())
        {
        // Type 0: without a parsed config.xml the flow authenticates first; with one, config.xml
        // is fetched again and onDownloadAndParseConfigXmlTaskSuccess downloads the list.
        case 0:
            if (profileData.m_configXmlParser == null)
            {
                // Didn't cache config.xml. So perform authentication and download config.xml
                if (profileData.m_configXmlUrl == null)
                {
                    profileData.m_configXmlUrl = PNAgentUtil.buildConfigXmlUrl(profileData.m_serverAddress, "/citrix/pnagent/config.xml");
                }

                // A null URL from buildConfigXmlUrl ends in a fatal error dialog.
                if (profileData.m_configXmlUrl != null)
                {
                    // Authentication is started without forcing the prompt, so a saved password is
                    // used directly.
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
        // Type 3: an existing gateway result is reused. With no config path but a parsed
        // config.xml only the config is fetched; otherwise the gateway success handler runs as if
        // authentication had just completed.
        case 3:
            // Check if profileData already has an auth result, if not start authentication
            if (profileData.m_agInfo.m_authResult != null)
            {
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
                // No gateway result yet, so the user is prompted according to the auth mode.
                startAgAuthentication(profileData);
            }
            break;
        // Type 2: no resources URL means store discovery is still needed, preceded by a device
        // check for managed accounts.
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
        // Type 4: the step depends on the last detected location. Unknown starts beacon discovery,
        // whose callback continues with the Inside or Outside handling.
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
                // Outside without a gateway result: device check for managed accounts, then
                // gateway authentication.
                if (profileData.m_agInfo.m_authResult == null)
                {
                    launchDeviceStateCheckAndStartAGAuth(profileData);
                }
                else
                {// New authResult is available, check if VPN is required or not
                    // A full tunnel is used only for non-smart-card logins when the gateway allows
                    // VPN and the OS is Ice Cream Sandwich or later; otherwise the branch below
                    // uses the gateway's URL rewriter and cookies.
                    if (profileData.getProfileProxy().isUsingSmartCardAuth() == false && profileData.m_agInfo.m_authResult.vpnCapable() == true && Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        // A background profile does not touch the VPN service; its flow stops
                        // here.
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
                                // The service serves one profile at a time; stopping it sets the
                                // reconnect flag so OnVPNDisconnected prepares the service again
                                // for this profile.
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
                                        // AG info is rebuilt from the current auth result so
                                        // discovery requests use the gateway's URL rewriter and
                                        // cookies.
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
                        // Smart-card logins never use the tunnel, so the result is marked not VPN
                        // capable for later checks.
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
                // Any other location is only logged and the flow stops.
                Log.d("startApplicationListDownload", "Unhandled switch case: " + profileData.m_dsInfo.networkLocation);
            }
            break;
        }
    }

    /**
     * Re-downloads the list for a profile: checks connectivity, initializes if needed, and for
     * managed accounts runs a device state check before startApplicationListDownload.
     * StateRefreshingApplicationList tells later callbacks to resume with a download.
     */
    public void refreshApplicationList(final ProfileData profileData)
    {
        if (Platform.isConnectedOrConnecting(m_activity))
        {
            profileData.m_pnAgentState = PnAgentState.StateRefreshingApplicationList;
            if (isInitialized(profileData))
            {
                // Check if device check is required or not
                if (isDeviceCheckRequired(profileData) == true)
                {
                    try
                    {
                        URL deviceCheckServiceAddress = DeviceManagementUtility.getDeviceStateCheckAddress(profileData);
                        // The continuation clears the flag, so the download and its follow-up
                        // steps do not check again.
                        launchDeviceStateCheckTask(profileData, profileData.getProfileProxy().getDeviceManagementId(), deviceCheckServiceAddress, new IDeviceStateOK()
                        {
                            @Override
                            public void onDeviceStateOK(ProfileData profileData)
                            {
                                setDeviceCheckRequired(profileData, false);
                                startApplicationListDownload(profileData);
                            }
                        });
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                        Log.e("refreshApplicationList", "Malformed device check service address");
                        // An unusable check address is reported as a failed device state check.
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
        // A background profile gets no dialog, only a log line.
        if (isProfileDataActive(profileData))
        {
            ReceiverAlertHandler.showDialog(m_activity, 0, messageId,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Refresh reruns the whole refresh flow, including any device check.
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
        // The callback continues the type 4 flow once the location is known: Outside goes to
        // gateway authentication, Inside to store discovery, and PayWall, failure or an unchanged
        // recalibration end with an error dialog.
        NetworkLocationDiscovery.NetworkLocationCallback callback = new NetworkLocationDiscovery.NetworkLocationCallback()
        {
            @Override
            public void onLocationDetectionSucceeded(NetworkLocationDiscoveryResult result, ProfileData profileData)
            {
                Log.d("PNAgentCore", "onLocationDetectionSucceeded called");
                // The new location is saved to the database even when the recalibration test below
                // rejects it.
                m_db.setMAMNetworkLocation(profileData.getProfileRowId(), result.newLocation.name());
                // Initial detection always continues; recalibration continues only when the
                // location changed, for example Inside before and Outside now.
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
                            // Reads the profile's default gateway id, then that gateway's auth
                            // mode and edition, so the gateway is built with stored settings; a
                            // missing gateway row keeps the current values.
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
                            // An auth result from an earlier login is reused without prompting.
                            onAuthenticateAccessGatewayTaskSuccess(profileData.m_agInfo.m_authResult, profileData);
                        }
                        break;
                    case Inside:
                        // Recalibrating to Inside replaces the gateway info left from the outside
                        // route before the direct route is used.
                        if (reason == NetworkLocationDetectionReason.ReasonRecalibrate)
                        {
                            profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo();
                        }
                        // Inside requests go directly to the store, not through the gateway.
                        profileData.m_dsInfo.agAuthInfo.bUsingAG = false;
                        // Check the device state and then download the config
                        launchDeviceStateCheckAndDSConfigEndPointTask(profileData);
                        break;
                    // PayWall and any later unhandled location stop the flow.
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
                    // Same location after recalibration: nothing has changed that a retry could
                    // use, so an error is shown.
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

        // With a running VPN tunnel and no smart card, Outside is reported synchronously without
        // probing beacons.
        if (m_profileData.getProfileProxy().isUsingSmartCardAuth() == false && VpnServiceMessenger.instance().isConnected())
        { // If already connected to VPN Service, then mark network location as outside and continue workflow
            Log.d("PNAgentCore", "NetworkLocationDiscoveryTask over vpn, returning outside");
            NetworkLocationDiscoveryResult result = new NetworkLocationDiscoveryResult();
            // The previous location is recorded, so a recalibration from Inside counts as a change
            // while one from Outside does not.
            result.previousLocation = profileData.m_dsInfo.networkLocation;
            result.newLocation = NetworkLocationDiscoveryResult.NetworkLocation.Outside;
            callback.onLocationDetectionSucceeded(result, profileData);
        }
        else
        {
            ArrayList<Beacon> internalList = new ArrayList<Beacon>();
            ArrayList<Beacon> externalList = new ArrayList<Beacon>();
            // Fills the internal and external beacon lists from stored data, the store address and
            // the default gateway.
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
        // Unhooks favorite notifications and cancels the running task even when no profile is
        // active.
        Log.d("PNAgentCore", "markCurrentProfileNonActive called for profileData=" + ((m_profileData == null) ? "null" : m_profileData.toString()));
        m_backplane.removeFavoriteChangeListener(this);
        m_asyncTaskEventHandler.cancel();
        if (m_profileData != null)
        {
            // A smart-card profile stays active here: its VPN is left alone and m_profileData is
            // kept.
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
        // Nothing happens for null; the rest of the method cleans up whether or not the profile is
        // the active one.
        Log.d("PNAgentCore", "logoff called for profileData=" + ((profileData == null) ? "null" : profileData.toString()));
        if (profileData != null)
        {
            // Only the active profile's favorites listener and running task are torn down.
            if (isProfileDataActive(profileData)) // Check if current profile is active
            {
                m_backplane.removeFavoriteChangeListener(this);
                m_asyncTaskEventHandler.cancel();
            }

            // Stops the VPN only when it is serving this profile; see disconnectVPN.
            disconnectVPN(profileData);

            if (profileData.getProfileProxy() != null)
            {
                switch (profileData.getProfileProxy().getProfileType())
                {
                // Store profiles with a primary token start a server logout with the current
                // client, token and gateway, then clear local tokens and invalidate gateway
                // cookies.
                case 2:
                case 4:
                    if ((profileData.m_dsInfo.primaryToken != null) && (profileData.m_dsInfo.primaryToken.getToken() != null))
                    {
                        AsyncTaskLauncher.LaunchDeliveryServicesLogoutTask(profileData.m_httpClient, profileData.m_dsInfo.storeAddress, profileData.m_dsInfo.agAuthInfo,
                                profileData.m_dsInfo.primaryToken, profileData.m_agInfo.m_gateway, profileData.m_agInfo.m_authResult);
                        profileData.m_dsInfo.clearTokens(m_db, profileData.getProfileRowId());
                        profileData.invalidateAGCookies();
                    }
                    else
                    {
                        // Without a token there is no store session to end, so only local tokens
                        // and gateway session state are cleared.
                        profileData.m_dsInfo.clearTokens(m_db, profileData.getProfileRowId());
                        clearAgSessionState(profileData);
                    }
                    break;
                // Gateway-only profiles hold no store tokens; only gateway session state is
                // cleared.
                case 3:
                    clearAgSessionState(profileData);
                    break;
                }
            }

            profileData.onProfileLoggedOff(m_db);

            // Removes the profile from memory; clearProfileData then resets the active reference
            // whichever profile was passed.
            m_profileDataHandler.deleteProfile(profileData.getProfileRowId());
            clearProfileData();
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
        // Each profile is logged off in turn; the web view cache is cleared once afterwards.
        Collection<ProfileData> profilesList = m_profileDataHandler.getProfilesList();
        for (ProfileData singleProfileData : profilesList)
        {
            logoff(singleProfileData);
        }
        clearProfileData();

        // Clear the internal storage cache for the webview
        WebViewBaseActivity.clearCache();
    }
	
	
	/**
	 * Replaces a profile with a fresh database copy after a wipe or lock: logs it off, reloads it
	 * with the cached entry deleted, restores its previous m_pnAgentState and reactivates it if it
	 * was active. A load failure shows the fatal database error.
	 */
	public void resetProfileDataOnDeviceWipeOrLock(ProfileData profileData) {
		try {
			// Read before logoff, which clears the active profile reference.
			boolean isProfileActive = this.isProfileDataActive(profileData);
			PnAgentState oldPnAgentState = profileData.m_pnAgentState;
			logoff(profileData);
			ProfileData newProfileData = loadProfile(profileData.getProfileRowId(), true, null);
			// The restored state lets the next operation resume as before.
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
		// Writes the profile into the shared in-memory handler only; nothing is written to the
		// database here.
		m_profileDataHandler.updateProfile(profileData);
	}
	
	private void clearProfileData() {
		// Only the reference is cleared; the profile stays in the handler.
		m_profileData = null;
	}
	private void clearAgSessionState(ProfileData profileData) {
		profileData.clearAGSessionState(m_activity, m_handler);
	}
	
	/**
	 * Stops the shared VPN service only when this profile is VPN capable and the service is
	 * connected for its row id, so logging off one account leaves another account's tunnel
	 * running.
	 */
	private void disconnectVPN(ProfileData profileData) {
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
	 * Repeats the eight backplane registrations from the constructor.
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
	 * Starts gateway authentication up to stopPoint. Soft-token setup can throw; each exception is
	 * mapped to a status and delivered through onAuthenticateAccessGatewayTaskFailure, so callers
	 * see one failure path: PIN errors become authentication failed, other token library errors
	 * become the passcode error.
	 */
	private void launchGatewayAuthTask(ProfileData profileData, AccessGateway.AuthenticationTarget stopPoint) {
		
        boolean bError = true;
        AsyncTaskStatus errorResult = AsyncTaskStatus.StatusAGRSAPasscodeError;
        
        try 
        {
                                
	        //Set up the RSA passcode generator.
	        if (profileData.getProfileProxy().isUsingRSASoftToken())
	        {
	        		// Only soft-token accounts hand the generator and PIN to the prompt handler;
	        		// this is where the token library can throw.
	        		m_pinTokencodeCallback.storeRSASoftTokenGenerator(profileData.m_currentRSAPin, m_rsaPasscodeGenerator);
	        }
	        
				AsyncTaskLauncher.launchAccessGatewayAuthenticateTask(profileData, this.m_activity, this.m_handler, stopPoint, m_asyncTaskEventHandler, this, m_pinTokencodeCallback);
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
	        // A result object built here carries the status into the failure callback, which
	        // dismisses progress and maps it to a dialog or re-prompt.
	        AgAuthResult authres = new AgAuthResultEntEdition();
	        authres.setTaskResult(errorResult);
	        this.onAuthenticateAccessGatewayTaskFailure(authres, profileData);
        }
	}

	/**
	 * Runs the device state check for managed accounts before store discovery. A missing
	 * management id, a missing endpoint address or a malformed check address all skip the check
	 * and go straight to refreshConfigAndEndpointInformation.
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
							// The flag is cleared before discovery so later steps of this flow do
							// not check again.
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
	 * Gateway-route variant: the check address is derived from the default gateway, and a
	 * malformed address or missing management id skips straight to gateway authentication.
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
	/**
	 * Asks the server for the device state using the first credential the management row offers:
	 * the stored device id, else the stored hashed token, else a token hashed now from the
	 * endpoint address and saved. OK runs the continuation, wipe and lock run their handlers,
	 * Unknown and failures end in an error dialog, except user cancellation. A missing id or row
	 * ends in StatusErrorDeviceManagementDBInvalidState.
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
						// The state is saved by enum ordinal before acting on it, so the stored
						// value follows the enum's declaration order.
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
								// An OK device also records the OK state for the account's app
								// lock.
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
						// User cancellation only dismisses progress; no error dialog follows.
						if(result.asyncTaskResult != AsyncTaskStatus.StatusUserCancelled) 
							handleAsyncTaskFailedError(innerProfileData, result.asyncTaskResult); 			
					} 
				};
				
				// Check if the DB has the DeviceId
				String deviceId = cursor.getString(cursor.getColumnIndex("DeviceId"));
				if(deviceId != null)
				{
					// Kept on the profile so later device management calls can use the id.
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
							// Prefers the endpoint address already on the profile, then the stored
							// string; with neither, the thrown MalformedURLException is reported
							// as a database state error.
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
							// Saved so the next check takes the stored-token branch instead of
							// hashing again.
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
			
			// The launched tasks get strings read from the cursor, not the cursor, so it is closed
			// on every path that opened it.
			cursor.close();
		}
		else
			handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceManagementDBInvalidState);
	}

	/**
	 * Applies a server lock to the accounts tied to this profile and tells the user;
	 * ProfileNotManagedException shows the lock-failed error.
	 */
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
	 * Applies a server wipe to the accounts tied to this profile; ProfileNotManagedException shows
	 * the wipe-failed error.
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
	
	/**
	* Download the endpoint information (and config information, if required)
	*/
   private void refreshConfigAndEndpointInformation(final ProfileData profileData) {
       // Two stages: the account record is fetched from the store's roaming accounts service to
       // merge device management endpoints, then the config and endpoint task runs with the
       // callback built here. The first stage does not block discovery: a missing matching account
       // or a not-found status still continue to the second stage.
       try {
    	   final DeliveryServicesAsyncTaskCallbackInterfaces.DSConfigAndEndpointCallback configAndEndpointTaskCallback = new DeliveryServicesAsyncTaskCallbackInterfaces.DSConfigAndEndpointCallback() {
               @Override
               public void onConfigAndEndpointTaskSucceeded(DSConfigAndEndpointTaskResult result, ProfileData profileData) {
                   int rowId = profileData.getProfileRowId();
                   EndpointParser parser = result.endpointParser;
                   
                   boolean usingSmartcard = false;
                   if (profileData.getProfileProxy() != null && profileData.getProfileProxy().isUsingSmartCardAuth())
                   	usingSmartcard = true;
                   
                   // The web UI path is taken only for first-time setup without smart cards when
                   // the endpoints list a web UI; every other case merges the store information
                   // and continues natively.
                   if (parser.getWebUIEndpoint() != null && !usingSmartcard && !m_db.isConfigurationCompleted(rowId)) {
                   	WebUILaunchParams params = new WebUILaunchParams(m_db, parser, result.agInfo, profileData, m_activity);
                   	WebUILaunchTask asyncTask = new WebUILaunchTask(m_asyncTaskEventHandler, new WebUILaunchTaskCallback() {
                   		
						@Override
                       public void onLaunchCancelled() {
							m_asyncTaskEventHandler.dismiss();
                       }
                       
                       @Override
                       public void onLaunchSucceeded(WebUILaunchResult webUILaunchResult) {
                           m_asyncTaskEventHandler.dismiss();
							HttpResponse response = webUILaunchResult.response;
							ArrayList<String> cookiePairs = webUILaunchResult.cookiePairs;
							int rowId = webUILaunchResult.rowId;
							
							// Collects each Set-Cookie header as name=value without its
							// attributes, e.g. id=abc; Path=/ becomes id=abc, and a header with no
							// = gets an empty value.
							Header[] headers = response.getAllHeaders();
							for (Header h : headers) {
								String name = h.getName();
								if (name != null && name.equalsIgnoreCase("Set-Cookie")) {
									String value = h.getValue();
									Log.d(PNAgentCore.class.getSimpleName(), "Cookie from WebUI Auth received");
	                           	 
	                           	 	// A split limit of 2 keeps any = that appears inside the
	                           	 	// value.
	                           	 	String[] cookie_str = value.split(";")[0].split("=", 2);
	                           	 
	                           	 	// The key value pairs of the cookies are sent out so that the
	                           	 	// WebView may subsequently add the values.
	                           	 	cookiePairs.add(cookie_str[0] + "=" + (cookie_str.length > 1 ? cookie_str[1] : ""));
								}
							}
							
							// The store activity is started from the main activity and the current
							// activity finished, leaving the web store in front.
							Activity mainActivity = ActivitiesManager.getInstance().getMainActivity();
							Intent wiAppStoreActivityIntent = new Intent(mainActivity, WIAppStoreActivity.class);
							wiAppStoreActivityIntent.putExtra("DatabaseRowIdKey", rowId);
							wiAppStoreActivityIntent.putStringArrayListExtra("webUiCookies", cookiePairs);
	
							mainActivity.startActivity(wiAppStoreActivityIntent);
							ActivitiesManager.getInstance().getCurrentActivity().finish();
                       }
                       
                       @Override
                       public void onLaunchFailed(WebUILaunchResult webUILaunchResult) {
                           m_asyncTaskEventHandler.dismiss();

                           Log.e(PNAgentCore.class.getSimpleName(), "Failed to obtain WebUI Authentication credentials (" + webUILaunchResult.status + ")");
                           if (webUILaunchResult.exception != null)
                           	Log.v(PNAgentCore.class.getSimpleName(), Log.getStackTraceString(webUILaunchResult.exception));
                           
                           int rowId = webUILaunchResult.rowId;
                           
                           // A failed web UI sign-in still opens the web store, only without
                           // cookies.
                           Activity mainActivity = ActivitiesManager.getInstance().getMainActivity();
							Intent wiAppStoreActivityIntent = new Intent(mainActivity, WIAppStoreActivity.class);
							wiAppStoreActivityIntent.putExtra("DatabaseRowIdKey", rowId);
							mainActivity.startActivity(wiAppStoreActivityIntent);
							ActivitiesManager.getInstance().getCurrentActivity().finish();
                       }
                   });

                   	DelegatingAsyncTask.create(asyncTask, IAsyncTask.Impl.getTaskLogger("WebUILaunch.")).execute(params);
                   } else {
                       launchMergeStoreInformationTask(result, profileData);
                   }
               }

               @Override
               public void onConfigAndEndpointTaskFailed(final DSConfigAndEndpointTaskResult result, final ProfileData profileData) {
                   Log.e(PNAgentCore.class.getSimpleName(), "onConfigAndEndpointTaskFailed for ProfileData " + profileData.toString() + " with AsyncResult = " + result.asyncTaskResult);
                   if (result.exception != null) {
                       result.exception.printStackTrace();
                   }
                   // Progress is dismissed only for the active profile, but the error is mapped
                   // either way.
                   if (isProfileDataActive(profileData)) {
                       m_asyncTaskEventHandler.dismiss();
                   }
                   PNAgentCore.this.handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
               }

               @Override
               public void onConfigAndEndpointTaskCancelled(ProfileData profileData) {
                   Log.d(PNAgentCore.class.getSimpleName(), "onConfigAndEndpointTaskCancelled ");
                   m_asyncTaskEventHandler.dismiss();
                   PNAgentCore.this.m_pnAgentUpdateUI.onCancelled();
               }
       };
        	   
       // The accounts URL keeps the store's scheme, host and port and replaces the path; a
       // malformed store address dismisses progress and shows a network error.
       URL serverAddressUrl = new URL(profileData.m_serverAddress);
       URL accountServiceAddress = new URL(serverAddressUrl.getProtocol(), serverAddressUrl.getHost(), serverAddressUrl.getPort(), "/Citrix/Roaming/accounts");

       DSDownloadAccountRecordParams param = new DSDownloadAccountRecordParams(profileData.m_dsInfo, profileData.m_httpClient, accountServiceAddress, profileData.m_dsInfo.accountServiceToken);
       DSDownloadAccountRecordTask accountRecordTask = new DSDownloadAccountRecordTask(m_asyncTaskEventHandler, new DSDownloadAccountRecordCallback() {
       @Override
       public void onDownloadAccountRecordSucceeded(DSDownloadAccountRecordTaskResult result) {
           final int profileRowId = profileData.getProfileRowId();
           
           // The service record id stored for the profile selects which downloaded account
           // applies.
           String srid = m_db.getServiceRecordForProfile(profileRowId);

           AccountInfo account = getAccountWithSrid(result.accountRecord.m_accounts, srid);
           if (account != null) {
               try {
                   DeviceManagementEndpoints dmEndpoints = AccountRecordParser.getDeviceManagementEndpoints(account);
                   StoreFrontUtilities.mergeDeviceManagementInformationIntoDatabase(m_db, profileRowId, dmEndpoints);
                   // When the proxy had no management id, it is refreshed so it reflects what the
                   // merge just wrote.
                   if (profileData.getProfileProxy().getDeviceManagementId() == -1) {
                       profileData.getProfileProxy().refresh();
                   }
                   // Endpoints are copied onto the profile before discovery so the merge step can
                   // see the management endpoint address.
                   StoreFrontUtilities.addDeviceMgmtEndpointsInfoToProfileData(profileData, dmEndpoints);
                   AsyncTaskLauncher.launchDSConfigAndEndpointTask(profileData, m_asyncTaskEventHandler, configAndEndpointTaskCallback);
                } catch (MalformedURLException e) {
                   e.printStackTrace();
                   m_asyncTaskEventHandler.dismiss();
                   displayFatalError(com.pelvaro.Receiver_Classic.R.string.strErrorReportTitle, R.string.strPnAgentNetworkErrorMessage);
                }
           } else { 
           		Log.e(PNAgentCore.class.getSimpleName(), "Account record was downloaded successfully, but could not find the account having a service record with the given SRID: " + srid);
                AsyncTaskLauncher.launchDSConfigAndEndpointTask(profileData, m_asyncTaskEventHandler, configAndEndpointTaskCallback);
            }
        }

        @Override
        public void onDownloadAccountRecordFailed(DSDownloadAccountRecordTaskResult result) {
            if (result.exception != null) {
                result.exception.printStackTrace();
            }

            switch (result.asyncTaskResult) {
            // The account service needs a token; the purpose is recorded so
            // onStorefrontAuthSucceeded stores the token and calls this method again.
            case StatusDeliveryServicesChallengeReceived:
                // Authenticate to get an account service token.
                profileData.m_dsInfo.authenticationType = StorefrontInformation.AuthenticationType.AuthenticateForAccountServiceToken;
                PNAgentCore.this.handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
                break;

            // No record for the user is not an error; discovery continues without device
            // management data.
            case StatusDeliveryServicesErrorNotFound:
            	AsyncTaskLauncher.launchDSConfigAndEndpointTask(profileData, m_asyncTaskEventHandler, configAndEndpointTaskCallback);
                // Continue with config and endpoint discovery when the service record does not exist for the user.
                break;

            // Parser and record errors are all reported as one invalid account record error.
            case StatusSAXException:
            case StatusParserConfigurationException:
            case StatusXPathException:
            case StatusErrorUnexpectedServiceRecordResponse:
            case StatusErrorInvalidServiceRecord:
            case StatusErrorInvalidAccountRecord:
                PNAgentCore.this.handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorInvalidAccountRecord);
                break;

            default:
                // Other error codes are reported as they are.
                m_asyncTaskEventHandler.dismiss();
                PNAgentCore.this.handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
                break;
                }
            }

        @Override
        public void onDownloadAccountRecordCancelled() {
            m_asyncTaskEventHandler.dismiss();
        }
    });
    
    DelegatingAsyncTask.create(accountRecordTask, IAsyncTask.Impl.getTaskLogger("PNAgentCore.DSDownloadAccountRecord.")).execute(param);
    } catch (MalformedURLException e) {
        	e.printStackTrace();
            m_asyncTaskEventHandler.dismiss();
            displayErrorMessage(0, R.string.strPnAgentNetworkErrorMessage);
        }
}
	

	/**
	 * Iterates through the provided list of accounts and finds the account that
	 * possesses a service that matches the SRID provided.
	 * 
	 * @param accountInfoList
	 * @param srid
	 * 
	 * @return the AccountInfo with the matching SRID (if found)
	 */
	public static AccountInfo getAccountWithSrid( ArrayList<AccountInfo> accountInfoList, String srid) {
		// A null or empty srid returns null without scanning; the comparison with each service
		// record ignores case, and no match returns null.
		AccountInfo retVal = null;
		
		if ( !TextUtils.isEmpty(srid)) {
			for (AccountInfo accountInfo : accountInfoList) {
				// Get each account's details
	    		ArrayList<AccountDetails> accountDetailsList = accountInfo.details;
	    		for (AccountDetails accountDetails : accountDetailsList) {
		    		ArrayList<ServiceInfo> serviceInfoList = accountDetails.services;
		    		for (ServiceInfo serviceInfo : serviceInfoList) {
		    			if (srid.equalsIgnoreCase(serviceInfo.serviceRecord.srid)) {
		    				retVal = accountInfo;
		    				break;
		    			}
		    		}
	    		}
	    	}
		}
		
		return retVal;
	}
	
	/**
	 * Merges the discovered service record and endpoints into the database, then stores the store
	 * and resources URLs on the profile and, for managed accounts when device management is
	 * allowed, fills the policy and ticket service URLs and registers or updates the device before
	 * onServiceRecordMergeAndDeviceRegistrationCompleted resumes the pending operation.
	 */
	private void launchMergeStoreInformationTask(final DSConfigAndEndpointTaskResult result, final ProfileData profileData) {
	    ServiceRecordMergeParams params = new ServiceRecordMergeParams(result.serviceRecordParser, result.endpointParser, m_db, StoreFrontUtilities.StoreInformationSource.SourceDiscoveryDocument);
	    DelegatingAsyncTask.create(new ServiceRecordMergeTask(m_asyncTaskEventHandler, new ServiceRecordMergeCallback() {

	        @Override
	        public void onServiceRecordMergeCompleted(ProfileData profileData) {
	            Log.d(PNAgentCore.class.getSimpleName(), "onServiceRecordMergeCompleted");
	            URL resourceURL = null;
	            Endpoint autoConfigResourceEndpoint = result.endpointParser.getResourcesAutoProvisionEndpoint();
	            Endpoint resourceEndpoint = result.endpointParser.getResourcesEndpoint();
				// The auto-provision resources endpoint wins over the plain one; with neither, no
				// resources URL is available for the store information.
				if ((autoConfigResourceEndpoint != null) && (autoConfigResourceEndpoint.endpointUrl != null)) {
					// If an autoConfig URL is obtained use that for scraping the resources.
					resourceURL = autoConfigResourceEndpoint.endpointUrl;
				} else
					if ((resourceEndpoint != null) && (resourceEndpoint.endpointUrl != null)) {
						// If no autoConfig URL is available, get the resources URL.
						resourceURL = resourceEndpoint.endpointUrl;
					}
			
	            profileData.m_dsInfo.setStoreInformation( m_db,
	                                                      profileData.getProfileRowId(),
	                                                      result.storeUrl.toExternalForm(),
	                                                      resourceURL != null? resourceURL.toExternalForm() : "");
				// The AG info chosen during discovery replaces the profile's, so later requests
				// use the same route.
				profileData.m_dsInfo.agAuthInfo = result.agInfo;

	            // If the profile has a device management id and device management is allowed,
	            // include device management related details.
	            int deviceManagementId = profileData.getProfileProxy().getDeviceManagementId();
	            if ((deviceManagementId != -1) && m_receiverconfigfile.getSettings().GetAllowDeviceManagement()) {
	                String policyServiceAddressString = m_db.getPolicyServiceAddress(deviceManagementId);                        
	                URL policyServiceUrl;
	                try {
	                    // An empty policy address clears the profile's value; a malformed one only
	                    // logs and keeps the previous value.
	                    if (TextUtils.isEmpty(policyServiceAddressString)) {
	                        profileData.m_dsInfo.policyServiceUrl = null;
	                        Log.d(PNAgentCore.class.getSimpleName(), "No Policy Service configured for the account");
	                    } else {
	                        policyServiceUrl = new URL(policyServiceAddressString);
	                        profileData.m_dsInfo.policyServiceUrl = policyServiceUrl.toString();
	                    }
	                } catch (MalformedURLException ex) {
	                    Log.e(PNAgentCore.class.getSimpleName(), "Malformed STA Ticket Service URL :" + policyServiceAddressString);
	                    ex.printStackTrace();
	                }

	                String staTicketServiceAddressString = m_db.getSTATicketServiceAddress(deviceManagementId);
	                URL staTicketServiceUrl; 
	                try {
	                    // The ticket service address follows the same rules as the policy address.
	                    if (TextUtils.isEmpty(staTicketServiceAddressString)) {
	                        profileData.m_dsInfo.staTicketServiceUrl = null;
	                        Log.d(PNAgentCore.class.getSimpleName(), "No STA ticket Service configured for the account");
	                    } else {
	                        staTicketServiceUrl = new URL(staTicketServiceAddressString);                        
	                        profileData.m_dsInfo.staTicketServiceUrl = staTicketServiceUrl.toString();
	                    }
	                } catch (MalformedURLException ex) {
	                    Log.e(PNAgentCore.class.getSimpleName(), "Malformed STA Ticket Service URL :" + staTicketServiceAddressString);
	                    ex.printStackTrace();
	                }
	                
	                String deviceId = m_db.getDeviceId(deviceManagementId);
	                URL deviceManagementEndpointAddress = profileData.m_dsInfo.deviceMgmtInfo.deviceManagementEndpointAddress;
	                // With an endpoint, the profile is marked managed and needing a check, and any
	                // earlier management token is dropped before registering or updating.
	                if ( deviceManagementEndpointAddress != null ) {
	                    profileData.m_dsInfo.deviceMgmtInfo.bDeviceCheckRequired = true;
	                	profileData.m_dsInfo.deviceMgmtInfo.bDeviceManagedForProfile = true;
	                	profileData.m_dsInfo.deviceManagementToken = null;

	                    // No stored device id means first registration; otherwise the device is
	                    // updated only when the stored OS version differs from the current one.
	                    if (deviceId == null) {
	                        launchDeviceRegistrationTask(profileData);
	                    } else {
	                        Log.d(PNAgentCore.class.getSimpleName(), "Device is already registered. Check if we need to update device details.");

	                        if (!m_db.isDeviceOSVersionSame(deviceManagementId, StoreFrontUtilities.getCurrentOSVersion())) {
	                            Log.d(PNAgentCore.class.getSimpleName(), "Device details have to be updated.");
	                            launchDeviceUpdate(profileData);
	                        } else {
	                            Log.d(PNAgentCore.class.getSimpleName(), "There is no need update device details.");
	                        	profileData.m_dsInfo.deviceMgmtInfo.deviceId = deviceId;
	                            onServiceRecordMergeAndDeviceRegistrationCompleted(profileData);
	                        }
	                    }
	                } else {
	                    // The account is marked for device management but no endpoint was found,
	                    // so the flow stops with a device check error.
	                    m_asyncTaskEventHandler.dismiss();
	                    Log.e(PNAgentCore.class.getSimpleName(), "The profile is marked for device management. But, could not discover device management endpoint address from account record and endpoint service response.");
	                    PNAgentCore.this.handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
	                }
	            } else {
	            	// Clearing the id keeps unmanaged profiles from carrying one into later
	            	// requests.
	            	profileData.m_dsInfo.deviceMgmtInfo.deviceId = null;
	                // Device management is not applicable for this profile, or device management is disabled.
	                // continue with normal flow.
	                onServiceRecordMergeAndDeviceRegistrationCompleted(profileData);
	            }
	        }

	        

			@Override
	        public void onServiceRecordMergeCancelled(ProfileData profileData) {
	        	m_pnAgentUpdateUI.onCancelled();
	        }
	        
	    }, profileData), IAsyncTask.Impl.getTaskLogger("ServiceRecordMerge.")).execute(params);
	}

	/**
	 * Registers the device with a hashed token, reusing the one stored for the management row or
	 * hashing a new one from the endpoint address and storing it; a hashing failure ends in a
	 * registration-token error.
	 */
	private void launchDeviceRegistrationTask(final ProfileData profileData) {
		int rowId = profileData.getProfileProxy().getDeviceManagementId();
		String hashedDT = m_db.getDeviceToken(rowId);
		if (hashedDT == null) {
			try {
				hashedDT = DeviceManagementUtility.getHashedDeviceTokenForDeviceManagement(
						m_activity,
						profileData.m_dsInfo.deviceMgmtInfo.deviceManagementEndpointAddress);
				m_db.addDeviceToken(rowId, hashedDT);
				launchDeviceRegistrationTaskWithToken(profileData,hashedDT);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				Log.e("PNAgentCore","Failed hashing the device token");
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
						// Stores the new device id and the properties the server returned, then
						// resumes the pending operation.
						int rowID = pd.getProfileProxy().getDeviceManagementId();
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
						
						// A challenge means the registration service needs a token; the purpose is
						// recorded so a successful sign-in calls launchDeviceRegistrationTask
						// again.
						if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
							pd.m_dsInfo.authenticationType = StorefrontInformation.AuthenticationType.AuthenticateForDeviceRegistrationToken;
							handleStorefrontChallenge(pd, CitrixAuthChallenge.ensureNonNull(result.Challenge));
						}
						else
						{
							// Other failures clear the store information on the profile; user
							// cancellation shows no error.
							pd.m_dsInfo.clearStoreInformation();
							m_asyncTaskEventHandler.dismiss();
							if (result.asyncTaskResult != AsyncTaskStatus.StatusUserCancelled)
								handleAsyncTaskFailedError(pd, result.asyncTaskResult);
						}
					}
		});
	}
	
	/**
	 * Sends only the current OS version as device properties; on success the stored version is
	 * updated, so the merge step stops requesting updates until the OS changes.
	 */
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
						m_db.updateDeviceOSVersion(rowId, currentOSVersion);
						onServiceRecordMergeAndDeviceRegistrationCompleted(pd);
					}
					@Override
					public void onDeviceUpdateFailedOrCancelled(ProfileData pd,
							DSDeviceUpdateTaskResult result) {

						// A challenge records the update purpose so a successful sign-in calls
						// launchDeviceUpdate again.
						if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
							pd.m_dsInfo.authenticationType = StorefrontInformation.AuthenticationType.AuthenticateForDeviceUpdateToken;
							handleStorefrontChallenge(pd, CitrixAuthChallenge.ensureNonNull(result.Challenge));
						} else {
							m_asyncTaskEventHandler.dismiss();
							// A server that no longer knows the device id leads to a fresh
							// registration instead of an error.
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
	 * Resumes whatever started store discovery, keyed by m_pnAgentState: list download, a pending
	 * app launch, a pending subscription or data SSO. For subscriptions, type 4 uses the detected
	 * location and other types are treated as Inside.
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
			// Launch states with no pending app only dismiss progress.
			if (pd.m_pendingAppParameters.app != null) {
				launchApp(pd, pd.m_pendingAppParameters.app,
						pd.m_pendingAppParameters.cdmFtaMountPoint,
						pd.m_pendingAppParameters.longCmdLine);
			}else{
				m_asyncTaskEventHandler.dismiss();
			}
			break;
			
		case StateSubscribing:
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
	
	/**
	 * Copies credentials and gateway info into the pending parameters and runs the config.xml
	 * based ICA download and launch; a background profile only gets a log line.
	 */
	private void executeAppLaunchAsyncTask(ProfileData profileData,
			AppLaunchParameters params) {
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

	/**
	 * Stores the parsed config.xml, applies its password save policy, then downloads the list with
	 * the current password or launches the pending app, depending on m_pnAgentState.
	 */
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
			// The profile's password is used only for non-smart-card logins that have one.
			if ((!bUsingSmartCardAuth) && (profileData.m_password != null))
				passwd = profileData.m_password;
			AsyncTaskLauncher.launchGetResourcesPNAgentTask(profileData,
					passwd, m_db, bUsingSmartCardAuth, m_asyncTaskEventHandler,
					this);
			break;
		}
		// First-launch authentication is done, so the state moves on before falling into the
		// launch case.
		case StateAuthnForFirstAppLaunch:
			profileData.m_pnAgentState = PnAgentState.StateDownloadedApplicationList;
			// fall through
		case StateDownloadedApplicationList:
		case StateLaunchingHomescreenShortcut:
			// These states require m_pendingAppParameters.app to be set, since the log line reads
			// it.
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
		// Failures for a background profile are dropped without a dialog.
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
		// Runs after network downloads and also on the disk-cache path of getAndDisplayApplist, so
		// a cache hit ends in the same onSuccess and list-available notification.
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

		// State is updated even for background profiles, so a later launch treats the list as
		// downloaded.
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
		// Dismissed before the engine starts so no progress dialog stays over the session.
		m_asyncTaskEventHandler.dismiss();
		if (profileData.getProfileProxy().isUsingSmartCardAuth()) {
			profileData.m_scContext.cachePINAndCertificateData();
		}
		EngineLauncher.launchEngineForApplication(icaFileName,
				profileData.m_pendingAppParameters.app,
				profileData.m_uriStringForAppLaunch, m_activity);

		// A homescreen shortcut has no list UI to return to, so the hosting activity finishes
		// after launching.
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
		// Cancelled shortcut launches also close the activity; other cancellations leave it open.
		if (profileData.m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut) {
			m_activity.finish();
		}
	}

	/**
	 * Stores the gateway result, then either takes the VPN path (no smart card, VPN capable, Ice
	 * Cream Sandwich or later) or continues by state: type 3 downloads config.xml from the
	 * gateway's path or launches directly, other types rebuild AG info and run store discovery.
	 * Also called directly when an earlier result is reused.
	 */
	@Override
	public void onAuthenticateAccessGatewayTaskSuccess(AgAuthResult authResult,
			ProfileData profileData) {
		Log.d("PNAgentCore",
				"onAuthenticateAccessGatewayTaskSuccess called for profile :"
						+ profileData.toString());
		profileData.m_agInfo.m_authResult = authResult;
		if (!profileData.getProfileProxy().isUsingSmartCardAuth()
				&& profileData.m_agInfo.m_authResult.vpnCapable()
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			if(isProfileDataActive(profileData)){
				// A VPN already running is stopped with the reconnect flag set, whichever profile
				// it served, so the service is prepared again for this one.
				if (!VpnServiceMessenger.instance().isConnected()) {
					VpnServiceUtil.prepareVpnService(this, m_activity);
				} else {
					m_disconnectCurrentVPNAndReconnect = true;
					VpnServiceMessenger.instance().stopVPNService();
				}
			}else{
				// A background profile only records AG info for later use, and only when it is not
				// type 3.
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
				if (profileData.getProfileProxy().getProfileType() == 3) {
					// Type 3 learns the config.xml location from the gateway result.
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
			// The list is already known, so type 3 launches the pending app using the parsed
			// config.xml.
			case StateDownloadedApplicationList: {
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
		// The status from the result decides the dialog or re-prompt.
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

	/**
	 * On success resumes the list download or the pending launch; rejected changes show an error
	 * whose OK reopens the change dialog and whose dismissal cancels.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onPasswordChangeTaskComplete(PasswordChangeTaskResult result, final ProfileData profileData)
	{
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				displayChangePasswordDialog(profileData);
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {	
				m_pnAgentUpdateUI.onCancelled();
			}
		};

		m_asyncTaskEventHandler.dismiss();

		switch (result) {
		case StatusSuccess:
			PNAgentUtil.showToastCore(m_activity, m_resources.getString(R.string.passwordChangedSuccessfullyToastMesssage));
			displayPasswordChangeSuccessfullyToast();
			// Any state other than list download is treated as a pending launch.
			if (profileData.m_pnAgentState == PnAgentState.StateDownloadingApplicationList) {
				AsyncTaskLauncher.launchDownloadAndParseConfigXmlTask(profileData, m_asyncTaskEventHandler, this);
			} else {
				executeAppLaunchAsyncTask(profileData, profileData.m_pendingAppParameters);
			}
			break;

		case StatusOperationFailed:
		case StatusFailedConsistencyCheck:
			displayErrorMessage(0, R.string.passwordChangeFailedMessage, clickListener, cancelListener);
			break;

		case StatusOldPasswordInvalid:
			displayErrorMessage(0, R.string.oldPasswordInvalidMessage, clickListener, cancelListener);
			break;

		case StatusNewPasswordInvalid:
			displayErrorMessage(0, R.string.newPasswordInvalidMessage, clickListener, cancelListener);
			break;

		case StatusSSLCertCancelled:
			m_pnAgentUpdateUI.onCancelled();
			break;

		default:
			break;
		}
	}

	@Override
	public void onStartupInitializationTaskSuccess(	StartupInitializationTaskResult result,	final ProfileData profileData) 
	{
		// The client is stored even for a background profile, but only the active profile
		// continues.
		profileData.m_httpClient = result.m_httpClient;
		if(isProfileDataActive(profileData))
		{
			onStartupInitializationTaskSuccessHandler(profileData);
		}
	}

	/**
	 * Continues the operation that needed initialization, chosen by m_pnAgentState; states without
	 * a continuation only dismiss progress.
	 */
	private void onStartupInitializationTaskSuccessHandler(ProfileData profileData) {
		switch (profileData.m_pnAgentState) {
		case StateDownloadingApplicationList:
			startApplicationListDownload(profileData);
			break;

		case StateRefreshingApplicationList:
			startApplicationListDownload(profileData);
			break;

		// These states require m_pendingAppParameters.app, set by onAppLaunchRequest or the launch
		// paths.
		case StateAuthnForFirstAppLaunch:
		case StateDownloadedApplicationList:
			launchApp(profileData, profileData.m_pendingAppParameters.app, profileData.m_pendingAppParameters.cdmFtaMountPoint, profileData.m_pendingAppParameters.longCmdLine);
			break;

		case StateSubscribing:
			if(profileData.getProfileProxy().getProfileType() == 4){
				coreSubsribe(profileData, profileData.m_pendingSubscriptionAppRowId, profileData.m_pendingSubscriptionType, profileData.m_pendingSubscriptionMode, profileData.m_dsInfo.networkLocation);
			}else{
				coreSubsribe(profileData, profileData.m_pendingSubscriptionAppRowId, profileData.m_pendingSubscriptionType, profileData.m_pendingSubscriptionMode, NetworkLocationDiscoveryResult.NetworkLocation.Inside);
			}
			break;

		case StateLaunchingHomescreenShortcut:
			// Relies on the intent saved by handleIntent before initialization started.
			launchAppShortcut(profileData, profileData.m_launchAppShortcutIntent);
			break;
	
		case StateFetchingDataSSO:
			getDataSAMLtoken(profileData, m_showDataTaskProgress);
			break;
			
		default:
			m_asyncTaskEventHandler.dismiss();
			break;
		}
	}

	/**
	 * Failure and cancel are handled alike: the client is cleared and the UI told the operation
	 * was cancelled, with no error dialog.
	 */
	@Override
	public void onStartupInitializationTaskFailureOrCancel(	StartupInitializationTaskResult result,	ProfileData profileData) 
	{
		profileData.m_httpClient = null;
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	@Override
	public void onStartupSmartcardInitializationTaskSuccess(final StartupSmartcardInitializationTaskResult result, final ProfileData profileData) {
		profileData.m_httpClient = result.m_httpClient;
		if(isProfileDataActive(profileData))
		{
			onStartupInitializationTaskSuccessHandler(profileData);
		}
	}
	 
	@Override
	public void onStartupSmartcardInitializationTaskFailure(StartupSmartcardInitializationTaskResult result, ProfileData profileData)
	{
		// Unlike plain initialization, smart-card failures are mapped to a specific message by
		// handleAsyncTaskFailedError.
		profileData.m_httpClient = null;
		m_asyncTaskEventHandler.dismiss();
		handleAsyncTaskFailedError(profileData, result.m_taskStatus);
	}
	
	@Override
	public void onStartupSmartcardInitializationTaskCancel(ProfileData profileData)
	{
		profileData.m_httpClient = null;
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	/**
	 * Opens the content URL that carries the SSO token in a web view. For store profiles with a
	 * gateway result and no VPN tunnel, the gateway cookies are passed as Set-Cookie strings for
	 * the web view to install.
	 */
	@Override
	public void onContentAppSSOPreLaunchSucceeded(DSContentAppSSOPreLaunchResult result, final ProfileData profileData) {
		Log.d("onContentAppSSOPreLaunchSucceeded", result.launchURLwithSSOToken);

		if (isProfileDataActive(profileData)) {
			m_asyncTaskEventHandler.dismiss();

			ArrayList<String> setCookieHeaderStringsArray = null;
			String launchUrl = null;

			int profileType = profileData.getProfileProxy().getProfileType();	

			if (profileType == 4 || profileType == 2) {

				AgAuthResult authResult = profileData.m_agInfo.m_authResult;
				boolean connectedToVpn = VpnServiceMessenger.instance().isConnected();
				if(authResult != null && !connectedToVpn){
					CookieKeyValuePair[] cookies = authResult.getCookies();
					if(cookies != null){
						setCookieHeaderStringsArray = new ArrayList<String>();
						for(CookieKeyValuePair cookie : cookies){
							setCookieHeaderStringsArray.add(cookie.getSetCookieHeaderForCookie());
						}
					}
				}
					
			}

			launchUrl = result.launchURLwithSSOToken;
			// Shortcut launches tell the web view so it can behave accordingly on close.
			boolean isLaunchedAsShortcut = profileData.m_pnAgentState==PnAgentState.StateLaunchingHomescreenShortcut;
			if(!PNAgentUtil.launchWebViewWithoutNavigationControl(m_activity, launchUrl, setCookieHeaderStringsArray, result.app.getFName(), false, isLaunchedAsShortcut)){
				PNAgentUtil.showToastCore(m_activity, m_activity.getResources().getString(R.string.errorStartingUrl));
			}
		}
	}

	@Override
	public void onContentAppSSOPreLaunchFailed(DSContentAppSSOPreLaunchResult result, ProfileData profileData) {
		if (result.exception != null) {
			result.exception.printStackTrace();
		}

		// The challenge purpose follows the stage that failed, so onStorefrontAuthSucceeded
		// resumes the right step; any stage other than resource and policy fetches is treated as
		// prelaunch.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			switch (result.state) {
			case StateFetchingResource:
				profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForResourcesToken;
				break;
			case StateFetchingPolicies:
				profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForPolicyServiceToken;
				break;
			default:
				profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForPrelaunchToken;
				break;
			}
			handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
		} else {
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
		}
	}

	@Override
	public void onContentAppSSOPreLaunchCancelled(ProfileData profileData) {
		Log.d("PNAgentCore", "onContentAppSSOPreLaunchCancelled");
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	/**
	 * Downloads icons next; an empty icon map goes straight to the icon success path with an empty
	 * result. A result carrying a challenge or exception does nothing here.
	 */
	@Override
	public void onResourcesDownloadSucceeded(DSResourcesResult result, ProfileData profileData) {
		Log.d("PNAgentCore", "onResourcesDownloadSucceeded");

		if (null == result.Challenge && null == result.exception) {
			if (result.IconDownloadMap.isEmpty()) {
				DeliveryServicesResult iconTaskResult = new DeliveryServicesResult();
				onIconsDownloadSucceeded(iconTaskResult, profileData);
			} else {
				AsyncTaskLauncher.launchDsIconsTask(profileData, m_db, result.IconDownloadMap, m_asyncTaskEventHandler, this);
			}
		}
	}

	@Override
	public void onResourcesDownloadFailed(DSResourcesResult result, ProfileData profileData) {
		Log.e("PNAgentCore", "onResourcesDownloadFailed. AsyncResult = " + result.asyncTaskResult);

		// A challenge re-authenticates for a resources token; the success path then downloads
		// resources again.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForResourcesToken;
			handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
		} else {
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
		}
	}

	@Override
	public void onResourcesDownloadCancelled(ProfileData profileData) {
		Log.d("PNAgentCore", "onResourcesDownloadCancelled");
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	@Override
	public void onIconsDownloadSucceeded(DeliveryServicesResult result, ProfileData profileData) {
		Log.d("PNAgentCore", "onIconsDownloadSucceeded");

		// Marks the cached app data safe to read and refreshes the proxy so it reflects the new
		// list.
		m_db.setSafeToReadCachedAppData(profileData.getProfileRowId(), true);
		profileData.getProfileProxy().refresh();

		PNAgentUtil.setLastSuccessfulProfileLogin(m_activity.getApplicationContext(), profileData.getProfileRowId());
		if (isProfileDataActive(profileData)) {
			m_asyncTaskEventHandler.dismiss();
			m_pnAgentUpdateUI.onSuccess();
			m_backplane.notifyAppListAvailable();
		}

		profileData.m_pnAgentState = PnAgentState.StateDownloadedApplicationList;
		// After a clean download, data SSO token retrieval starts with progress shown.
		if(null == result.Challenge && null == result.exception){
			getDataSAMLtoken(profileData, true);
		}
	}

	@Override
	public void onIconsDownloadFailed(DeliveryServicesResult result, ProfileData profileData) {
		Log.d("PNAgentCore", "onIconsDownloadFailed Async status = " + result.asyncTaskResult);
		if (result.exception != null) {
			result.exception.printStackTrace();
		}
		if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForResourcesToken;
			handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
		} else {
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
		}
	}

	@Override
	public void onIconsDownloadCancelled(ProfileData profileData) {
		Log.e("PNAgentCore", "onIconsDownloadCancelled");
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	/**
	 * Builds an ICA view intent carrying the file and the app's stored metadata (mobile and unikey
	 * flags, name, icon and the owning profile's flattened settings) and starts it. A row id of -1
	 * or a missing row sends only the file and the smart-card service flag.
	 */
	@Override
	public void onICAFileDownloadSucceeded(DSDownloadICAFileResult result, ProfileData profileData) {		
		Log.d("PNAgentCore", "onICAFileDownloadSucceeded");

		if (profileData.getProfileProxy().isUsingSmartCardAuth()) {
			profileData.m_scContext.cachePINAndCertificateData();
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setType("application/x-ica");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("IntentKeyIcaFile", result.icaFile);
		intent.putExtra("ScServiceDetected", SmartcardUtility.isBAIServiceInstalled(m_activity));

		// Add the application's stored metadata to the launch intent
		long rowId = profileData.m_pendingAppParameters.app.getRowId();
		if (-1 != rowId) {
			// A separate database handle is obtained here and released below rather than using
			// m_db.
			ProfileDatabase profileDatabase = ProfileDatabase.obtainProfileDatabase(m_activity);
			Cursor cur = profileDatabase.getApplicationCursor(rowId);
			if (true == cur.moveToFirst()) {
				int profileId = cur.getInt(cur.getColumnIndex("ProfileId"));
				boolean mobileFriendly = (0 != cur.getInt(cur.getColumnIndex("mobile")));
				intent.putExtra("MobileFriendly", mobileFriendly);
				boolean unikey = (0 != cur.getInt(cur.getColumnIndex("unikey")));
				intent.putExtra("IntentKeyUnikey", unikey);
				String appName = cur.getString(cur.getColumnIndex("fName"));
				intent.putExtra("AppName", appName);

				Log.d("PNAgentCore", "appName=" + appName);
				// The running app name is what launchApplicationFromUriString compares to bring an
				// existing session to the front.
				PNAgentUtil.setRunningAppName(appName);

				byte[] icon = cur.getBlob(cur.getColumnIndex("icon"));
				intent.putExtra("AppIcon", icon);

				// Pass the owning profile's settings as a flat key/value array
				try {
					ProfileProxy proxy = new DatabaseBackedProfileProxy(profileId, profileDatabase);

					// The owning profile's settings travel as a flat key and value string array; a
					// proxy that cannot be built leaves this extra out.
					String[] keyAndValues = ProfileProxyKeyValueArray.getKeyValueStringArray(proxy);
					intent.putExtra("IntentKeyAppFlat", keyAndValues);
				} catch (InvalidProfileException e) {
					e.printStackTrace();
				}
			}
			cur.close();
			if (profileDatabase != null) {
				ProfileDatabase.releaseProfileDatabase(profileDatabase);
			}
		}

		m_activity.startActivity(intent);

		m_asyncTaskEventHandler.dismiss();

		// As with the engine path, a shortcut launch closes the hosting activity.
		if (profileData.m_pnAgentState == PnAgentState.StateLaunchingHomescreenShortcut) {
			m_activity.finish();
		}
	}

	@Override
	public void onICAFileDownloadFailed(DSDownloadICAFileResult result, ProfileData profileData) {
		Log.e("PNAgentCore", "onICAFileDownloadFailed AsyncStatus " + result.asyncTaskResult);
		if (result.exception != null) {
			result.exception.printStackTrace();
		}
		// A challenge during ICA download re-authenticates for a resources token.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForResourcesToken;
			handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
		} else {
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
		}
	}

	@Override
	public void onICAFileDownloadCancelled(ProfileData profileData) {
		Log.e("PNAgentCore", "onICAFileDownloadCancelled");
		m_asyncTaskEventHandler.dismiss();
		m_pnAgentUpdateUI.onCancelled();
	}

	@Override
	public void onSubscriptionSucceeded(DSSubscriptionResult result, ProfileData profileData) {
		Log.d("PNAgentCore", "onSubscriptionSucceeded");
		if (isProfileDataActive(profileData)) {
			m_asyncTaskEventHandler.dismiss();
			m_pnAgentUpdateUI.onRefreshFavorites(profileData.getProfileRowId());

			// A pending status, e.g. awaiting approval, is shown as an invalid subscription status
			// after favorites are refreshed; any other status counts as done.
			if ("pending".equals(result.subscriptionResponse.status)) {
				Log.d("PNAgentCore", "Subscription Pending");
				handleAsyncTaskFailedError(profileData,	AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid);
			} else {
				Log.d("PNAgentCore", "Subscription Success");
			}
		}
	}

	@Override
	public void onSubscriptionFailed(DSSubscriptionResult result, ProfileData profileData) {
		Log.d("PNAgentCore", "onSubscriptionFailed");
		if (result.exception != null) {
			result.exception.printStackTrace();
		}
		// A challenge re-authenticates for a resources token; the state stays StateSubscribing so
		// the subscription is retried afterwards.
		if (result.asyncTaskResult == AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			profileData.m_dsInfo.authenticationType = AuthenticationType.AuthenticateForResourcesToken;
			handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
		} else {
			handleAsyncTaskFailedError(profileData, result.asyncTaskResult);
		}
	}

	@Override
	public void onSubscriptionCancelled(ProfileData profileData) {
		Log.e("PNAgentCore", "onSubscriptionCancelled");
	}

    /**
     * Answers a store authentication challenge by its reason string: notoken, invalidtoken and
     * expired re-authenticate directly; every other reason first dismisses progress and clears
     * stored tokens. badaccount and invalidAudience show an error; badpassword also erases the
     * saved password before re-authenticating; unknown reasons re-authenticate after forcing a
     * device check.
     */
    private void handleStorefrontChallenge(final ProfileData profileData, final CitrixAuthChallenge authChallenge)
    {
        Log.d("PNAgentCore", "handleStorefrontChallenge for ProfileData = " + profileData.toString() + " Entry reason = "
            + authChallenge.getReason());

        String reason = authChallenge.getReason();

        if ("notoken".equals(reason) || // No token exists, user has not logged on yet
            "invalidtoken".equals(reason) || // Corrupt token, force user to log on again
            "expired".equals(reason)) // Token has expired, need to prompt user for credentials
        {
            authenticateWithStorefrontUsingChallenge(profileData, authChallenge);
            return;
        }

        m_asyncTaskEventHandler.dismiss();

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
                Arrays.fill(profileData.m_password, '0');
                profileData.m_password = null;
                // A row id of -1 has no stored password to clear.
                if (profileData.getProfileRowId() != -1)
                {
                    m_db.setPassword(profileData.getProfileRowId(), null, 0);
                }
            }
            setDeviceCheckRequired(profileData, true);
            authenticateWithStorefrontUsingChallenge(profileData, authChallenge);
        }
        else if ("invalidAudience".equals(reason))
        {
            displayErrorMessage(0, R.string.dataAuthGeneralError);
        }
        else
        {
            setDeviceCheckRequired(profileData, true);
            authenticateWithStorefrontUsingChallenge(profileData, authChallenge);
        }
    }

    private void authenticateWithStorefrontUsingChallenge(ProfileData profileData, CitrixAuthChallenge authChallenge)
    {
        // Runs the device state check first when required, clearing the flag before authenticating
        // so the check happens once per challenge.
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
            // The password is copied into a String for the header map.
            storefrontAuthHeaders.put("password", new String(profileData.m_password));
        }

        StorefrontAuthenticator.authenticateWithStorefront(profileData, profileData.m_httpClient, authChallenge, storefrontAuthHeaders, m_activity, m_asyncTaskEventHandler, new StorefrontAuthenticator.StorefrontAuthCallback()
        {

            @Override
            public void onStorefrontAuthSucceeded(ProfileData profileData, StorefrontAuthResult authResult)
            {
                Log.d("PNAgentCore", "onStorefrontAuthSucceeded for ProfileData =" + profileData.toString());

                // The primary token is stored for every purpose before the switch below.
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
                                // A changed password is saved through the normal path when saving
                                // is allowed.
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

                            // After a resources token, the state decides the continuation: pending
                            // launches run, subscriptions retry, and anything else downloads
                            // resources.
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

                                    // Subscription flows return to the downloaded-list state
                                    // whatever the outcome.
                                    profileData.m_pnAgentState = PnAgentState.StateDownloadedApplicationList;

                                    break;
                                default:
                                    AsyncTaskLauncher.launchGetResourcesDeliveryServicesTask(profileData, m_db, m_activity, m_asyncTaskEventHandler, profileData.m_dsInfo.resourcesUrl, PNAgentCore.this);
                            }
                        }
                        break;

                    case AuthenticateForPrelaunchToken:
                        Log.d("PNAgentCore", "Received prelaunch service logon token");

                        profileData.m_dsInfo.preLauchServiceToken = authResult.secondaryToken; // Prelaunch token
                        executeDSAppLaunchTaskIfAppLaunchPending(profileData, profileData.m_pendingAppParameters);
                        break;

                    case AuthenticateForDataServiceToken:
                        getDataSAMLtoken(profileData, m_showDataTaskProgress);
                        break;

                    case AuthenticateForDeviceRegistrationToken:
                        // The registration task reads this token from the profile when it runs
                        // again.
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
                        // Discovery restarts with the token, so the account record download can
                        // succeed this time.
                        profileData.m_dsInfo.accountServiceToken = authResult.secondaryToken;
                        refreshConfigAndEndpointInformation(profileData);
                        break;
                    case AuthenticateForSTATicketServiceToken:
                        m_asyncTaskEventHandler.dismiss();
                        break;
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
                // Only a failed registration sign-in clears the store information; other purposes
                // just report the error.
                switch (profileData.m_dsInfo.authenticationType)
                {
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

                m_asyncTaskEventHandler.dismiss();
                handleAsyncTaskFailedError(profileData, authResult.status);

            }

            @Override
            public void onStorefrontAuthCancelled(ProfileData profileData)
            {
                Log.e("PNAgentCore", "onAuthenticationStepCancelled for ProfileData =" + profileData.toString());
                // Cancelling a subscription sign-in returns to the downloaded-list state so the
                // next request starts cleanly.
                if(profileData.m_pnAgentState == PnAgentState.StateSubscribing){
                    profileData.m_pnAgentState = PnAgentState.StateDownloadedApplicationList;
                }
                m_asyncTaskEventHandler.dismiss();
                m_pnAgentUpdateUI.onCancelled();
            }

        }, false);

    }

	/**
	 * Maps a task status to what the user sees or what runs next. Network-class errors show
	 * no-network or, for type 4 when online, rerun location discovery with recalibration; other
	 * statuses choose a dialog, re-authentication, a retry, a refresh prompt, pairing or a
	 * relaunch. Statuses without a case show the generic network error.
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

				// Online but failing: for type 4 the route may have changed between inside and
				// outside, so the location is detected again.
				int profileType = profileData.getProfileProxy().getProfileType();
				// For storefront behind a gateway, retry the network location detection
				if (profileType == 4)
				{
					Log.d("PNAgentCore", "Received network related error with storefront and ag - network location might have changed");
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

				// A certificate the user rejected is treated as a cancellation, not an error.
				case StatusSSLCertificateRejected:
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

				// Gateway profiles treat an invalid ICA file as a failed gateway login and
				// re-prompt.
				case StatusInvalidICAFileReceived:
				{
					int profileType = profileData.getProfileProxy().getProfileType();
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

				// Smart-card logins have no password to re-enter, so they get a dialog; others are
				// prompted with the prompt forced even when a password is saved.
				case StatusBadCredentials:
					if(profileData.getProfileProxy().isUsingSmartCardAuth()) {
						// With smart card authentication the user is not re-prompted for credentials
						displayErrorMessage
							(
								0,
								R.string.NFuseFailedCredentialsErrorTitle
							);
					} else {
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

				// Re-prompts according to the gateway auth mode; see
				// handleGatewayAuthenticationFailure.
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

				// Offers retry, which reruns discovery for store profiles or the config or launch
				// step for the others.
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

				// A refresh is offered only when the row id is not -1 and the launch did not come
				// from a homescreen shortcut; otherwise a no-refresh message is shown.
				case StatusApplicationRemoved:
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

				// Password change is offered only when the parsed config.xml allows it, so this
				// case expects m_configXmlParser to be set.
				case StatusCredentialsExpired:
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

				// With the auth result and password cleared, launchApp sees no gateway result and
				// authenticates again; this needs m_pendingAppParameters.app to be set.
				case StatusErrorInvalidAGCookie:
				{
					// To trigger Authentication, reset the agInfo's auth result and password.
					profileData.m_agInfo.m_authResult = null;
					profileData.m_password = null;
					Log.e("PNAgentCore", "StatusErrorInvalidAGCookie Suspected AGEE Cookie expired. Prompt for Re-Authentication.");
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

				// The relaunch runs with no stored tokens, so the store issues a new challenge.
				case StatusErrorUnAuthorizedTokenResponse:
				{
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

				// A lock or wipe reported by a task is applied the same way as one found by a
				// device state check.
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

				case StatusErrorSmartCardBluetoothIsOff:
					break;

				case StatusErrorSmartCardPCSCServiceNotFound:
					displayErrorMessage
					(
						0,
						R.string.scPcscServiceNotFound
					);
					break;

				// No paired reader: the user is asked to pair one before initialization is
				// retried.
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

				// PIN and handshake errors drop the cached PIN and certificate data before the
				// message.
				case StatusErrorSmartCardPINIncorrect:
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
	 * Asks the user to pair a reader; on success the card context is rebuilt for the store address
	 * and smart-card initialization restarts, and on failure the pairing status goes through
	 * handleAsyncTaskFailedError.
	 */
	private void startBluetoothDevicePairingHandler(final ProfileData profileData){
		DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SmartCardReaderPairingHandler handler = new SmartCardReaderPairingHandler(m_activity,m_asyncTaskEventHandler,
						new SmartCardReaderPairingHandler.SmartCardReaderPairingHandlerCallback() {
							@Override
							public void onNoCardReaderPaired(AsyncTaskStatus status) {
								m_asyncTaskEventHandler.dismiss();
								m_pnAgentUpdateUI.onCancelled();
								// onCancelled runs before the error mapping, so the UI is reset
								// even when the status shows a dialog.
								handleAsyncTaskFailedError(profileData, status);
							}

							@Override
							public void onCardReaderPaired() {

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
     * Resolves resource ids; a title id of 0 means no title.
     */
    public void retryCancelError(ProfileData profileData, int titleId, int messageId) {
        String errorTitle = null;
        if(titleId != 0) {
            errorTitle = m_resources.getString(titleId);
        }
        retryCancelError(profileData, errorTitle, m_resources.getString(messageId));
    }
	/**
	 * Retry restarts a step by profile type and state: store discovery for types 2 and 4, the
	 * config.xml download while signing in or refreshing (or for a shortcut without config),
	 * otherwise the pending ICA launch. Cancel and dismissal both report cancellation.
	 */
	public void retryCancelError(final ProfileData profileData, String errorTitle, String errorMessage) {
    	DialogInterface.OnClickListener negativeBtnListner = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				m_pnAgentUpdateUI.onCancelled();
			}
		};

        final PNAgentCore core = this;
        DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int profileType = profileData.getProfileProxy().getProfileType();
				if (profileType == 2 ||
					profileType == 4)
				{
                    launchDeviceStateCheckAndDSConfigEndPointTask(profileData);
				}
				else
				{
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
	 * Asks whether to change an expired password; yes opens the change dialog, no dismisses
	 * progress and cancels.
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

		ReceiverAlertHandler.showDialog(
			m_activity,
			R.string.passwordExpired, R.string.promptForPasswordChange,
			positiveBtnListener, R.string.yes,
			negativeBtnListner, R.string.no,
				null, 0);
	}

	/**
	 * Collects old and new passwords and starts the change task only when both new entries match;
	 * the three arrays are zeroed right after the launch call.
	 */
	private void displayChangePasswordDialog(ProfileData profileData) {
		final PNAgentCore core = this;
		final ProfileData profileDataRef = profileData;

		CredentialsGatherer.collectChangePasswordInformation(profileData.m_userName,
				m_resources.getString(R.string.passwordChangeDlgTitle),
				m_activity, new CredentialsGathererInterface.ChangePasswordInformationCallback() {
					@Override
					public void onPositiveButton(char[] oldPassword, char[] newPassword, char[] newPasswordConfirmation) {
						if (Arrays.equals(newPassword, newPasswordConfirmation)) {
							final PasswordChangeParameters params = new PasswordChangeParameters(oldPassword, newPassword);
							AsyncTaskLauncher.launchChangePasswordTask(params, m_asyncTaskEventHandler, core, profileDataRef);

							/** Fill the old and new password fields with null values. */
							Arrays.fill(oldPassword, '\0');
							Arrays.fill(newPassword, '\0');
							Arrays.fill(newPasswordConfirmation, '\0');
						} else {
							m_asyncTaskEventHandler.dismiss();
							// A mismatch shows an error whose OK or dismissal reopens this dialog.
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
		// The error title and message are passed so the conversion can report a soft-token failure
		// itself.
		Resources resource = m_activity.getResources();
		String errTitle = resource.getString(R.string.strRSAErrorTitle);
		String errMsg = resource.getString(R.string.strRSAErrorMessage);

		// The entered PIN is kept on the profile as a String before conversion, whatever the
		// result.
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
		// The PIN hint appears only for a soft-token account with a generator, because only then
		// is the entry converted to a passcode.
		if (m_rsaPasscodeGenerator != null && profileData.getProfileProxy().isUsingRSASoftToken()) {
			securityTokenHint = m_resources.getString(R.string.hintRSAPin);
		} else {
			securityTokenHint = null;
		}

		// Missing username or domain: they are collected in the same dialog and saved through
		// handleUsernameDomainChange before the token is used.
		if (isCollectingUsernameAndDomainRequired(profileData.m_userName, profileData.m_domain)) {
			final CredentialsGathererInterface.UsernameDomainSecurityTokenCallback callback = new CredentialsGathererInterface.UsernameDomainSecurityTokenCallback() {
				@Override
				public void onPositiveButton(String userName, String domain, char[] securityToken) {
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
			// Soft-token entries are a PIN and are converted to a passcode first.
			securityToken = handlePinToPasscodeConversion(
					profileData, securityToken);
		}
		// The old passcode is zeroed before being replaced by a copy, and the caller's array is
		// zeroed after copying.
		if (profileData.m_SecurityPasscode != null) {
			Arrays.fill(profileData.m_SecurityPasscode, '\0');
		}
		profileData.m_SecurityPasscode = (char[]) securityToken.clone();
		Arrays.fill(securityToken, '\0');

		// Type 4 authenticates against the default gateway for cookies and URL rewriting; other
		// types against the server address for config.xml.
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
			// Missing username or domain: all three are collected together; otherwise only the
			// password is asked for.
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

				CredentialsGatherer.collectPassword(message, usernameDomainDisplay, null, m_activity,
						positiveButtonText, negativeButtonText, false, callback);
			}
		} else {
			// A known password or a smart-card login continues without a prompt.
			onPasswordKnown_startPNAgentAuthentication(profileData, bUseAccessGateway);
		}
	}

	private void onPasswordKnown_startPNAgentAuthentication(
			ProfileData profileData, boolean bUseAccessGateway) {
		// With a gateway, AccessGateway is rebuilt from the current credentials before
		// authenticating, so a new password or passcode takes effect.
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
			// Without a gateway, every list or launch state downloads config.xml next; other
			// states only log.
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

	private void onPasswordCollected_startPNAgentAuthentication(
			ProfileData profileData, char[] password, boolean bUseAccessGateway) {
		// The collected password is saved through handlePasswordChange, kept on the profile as a
		// copy, and the dialog's array is zeroed.
		if (profileData.m_password != null) {
			Arrays.fill(profileData.m_password, '\0');
		}
		PNAgentUtil.handlePasswordChange(password, profileData.m_password,
				m_activity, m_db, profileData.getProfileProxy(),
				profileData.getProfileRowId());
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
		// For types 3 and 0 the stored password is read to pre-fill the dialog and, when username
		// or domain are missing, to decide whether the password field is shown.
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
			// The password is asked for only when requested and none is stored.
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
		// The password is kept as a copy before the token is handled.
		profileData.m_password = (char[]) password.clone();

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
			// A null conversion result cancels the flow in the else branch below.
			securityToken = handlePinToPasscodeConversion(profileData, securityToken);
		}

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

			// The caller's token array is zeroed after the gateway task has been started.
			Arrays.fill(securityToken, '\0');
		} else {
			m_asyncTaskEventHandler.dismiss();
			m_pnAgentUpdateUI.onCancelled();
		}
	}
	// ////////////////////////////////////////////////////
	// //////////////END//////////////////////

	public static AgAuthnData getAccessGatewayAuthData(ProfileData profileData)
	{
		// Builds gateway credentials for the auth mode: domain uses username, password and domain;
		// one-time password uses username and passcode; dual uses all four. Any other mode returns
		// null.
		AgAuthnData authData = null;
		
		switch(profileData.m_agInfo.m_agAuthMode)
		{				
    		case 1:  // domain
                authData = new AgDomainOnlyAuthnData(profileData.m_userName, 
                		profileData.m_password,
                		profileData.m_domain,
                		false);
				break;
    			
    		case 2:  // one time password
                authData = new AgRsaAuthnData(profileData.m_userName, 
                		profileData.m_SecurityPasscode);
    			break;
    			
    		case 3:  // dual
				authData = new AgRsaDomainAuthnData(profileData.m_userName, 
						profileData.m_SecurityPasscode, 
						profileData.m_password, 
						profileData.m_domain);
    															
				break;
		}
			
		return authData;
	}
	

    /**
     * Starts the sign-in needed before a shortcut or favorite launch, by profile type; the pending
     * app in m_pendingAppParameters is launched when that chain completes.
     */
    private void getCredentialsAndStartHomescreenShortcut(ProfileData profileData)
    {
    	switch (profileData.getProfileProxy().getProfileType())
    	{
    		case 0:  // pnagent config.xml
    			// The config.xml URL is always rebuilt from the server address here.
    			profileData.m_configXmlUrl = PNAgentUtil.buildConfigXmlUrl(profileData.m_serverAddress, "/citrix/pnagent/config.xml");

    			if (profileData.m_configXmlUrl != null)
    			{
                    if (profileData.m_password == null)
                    {
			    		String title = m_resources.getString(R.string.enterYourCredentials);
		    			startPNAgentAuthentication(profileData, title, false, false);
                    }
                    else
                    {
		    			AsyncTaskLauncher.launchDownloadAndParseConfigXmlTask(
	    					profileData, m_asyncTaskEventHandler, this);
                    }
    			}
    			else
    			{
                    displayFatalError(R.string.invalidAppLaunchUriTitle, R.string.invalidAppLaunchUriMessage);
    			}
				break;
    			
    		
    		case 3:  // ag only
    			
    			switch(profileData.m_agInfo.m_agAuthMode)
    			{
    	    		case 1:  // domain
    	    			// A domain gateway login without a password prompts first; with one it
    	    			// authenticates directly.
    	    			if(profileData.m_password == null){
    	    				String title = m_resources.getString(R.string.strEnterPassword);
    	    				startPNAgentAuthentication(profileData, title, true, false);
    	    				break;
	    				}

						profileData.m_agInfo.m_gateway = AccessGateway.createInstance(profileData.m_agInfo.m_agType,
																						profileData.m_agInfo.m_agAuthMode,
																						getAccessGatewayAuthData(profileData),
																						profileData.m_serverAddress);
						launchGatewayAuthTask(profileData,
												profileData.getProfileProxy().getProfileType() == 3 ?
																AccessGateway.AuthenticationTarget.GetConfigXml :
																	AccessGateway.
																		AuthenticationTarget.
																			GetCookiesAndUrlRewriteMode);
    						
						break;
    				
    	    		case 2:  // one time password
    	    			String title = m_resources.getString(R.string.strRsaSecurId);
	    				gatherRsaPasscodePassword(profileData, title, false, true);
	    				break;
	
    	    		case 3:  // dual
	    				title = m_resources.getString(R.string.strRsaSecurId);
		    			gatherRsaPasscodePassword(profileData, title, false, true);
		    			break;
    			
    				default:
    					break;
    			}

    			break;
    		
    		case 4:  // delivery services via ag
    			launchNetworkLocationDiscoveryTask(profileData, NetworkLocationDetectionReason.ReasonInitialState);
    			
    			break;
    		
    		case 2:  // delivery services
    			// Both the resources URL and token are needed to skip discovery and launch
    			// directly.
    			if((profileData.m_dsInfo.resourcesUrl != null) &&
    				(profileData.m_dsInfo.resourcesToken != null))
    			{
    				profileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Inside;
    				executeDSAppLaunchTask(profileData, profileData.m_pendingAppParameters);
    			}
    			else
    			{
    				launchDeviceStateCheckAndDSConfigEndPointTask(profileData);
    			}
    			
    			break;
    			
			default:
				break;
    	}
    }
    
    /**
     * Smart-card profiles authenticate at once without user credentials, with a flag set on the
     * auth data; other profiles are prompted by auth mode, and modes other than 1, 2 and 3 start
     * nothing.
     */
    public void startAgAuthentication(ProfileData profileData)
    {
    	Log.d("TAG", "startAgAuthentication entered");
    	if (profileData.getProfileProxy().isUsingSmartCardAuth())
    	{
    		String password = "";
    		AgAuthnData authData = new AgDomainOnlyAuthnData("", password.toCharArray(), "", true);	
			// Type 4 stops after gateway cookies and URL rewriting; other types continue to
			// config.xml.
			if(profileData.getProfileProxy().getProfileType() == 4)
			{
				profileData.m_agInfo.m_gateway = AccessGateway.createInstance(profileData.m_agInfo.m_agType,
																				profileData.m_agInfo.m_agAuthMode,
																				authData,
																				profileData.m_defaultGateway);
				
				launchGatewayAuthTask(profileData, AccessGateway.AuthenticationTarget.GetCookiesAndUrlRewriteMode);
			}
			else
			{
				profileData.m_agInfo.m_gateway = AccessGateway.createInstance(profileData.m_agInfo.m_agType,
																				profileData.m_agInfo.m_agAuthMode,
																				authData,
																				profileData.m_serverAddress);
				launchGatewayAuthTask(profileData, AccessGateway.AuthenticationTarget.GetConfigXml);
			}
						
    	}
    	else
    	{
		   switch(profileData.m_agInfo.m_agAuthMode)
		   {
    			case 1:  // domain
    			{	
    				Log.d("TAG", "AccessGatewaySupport.GATEWAY_AUTH_TYPE_DOMAIN");
    				String title = m_resources.getString(R.string.strEnterPassword);
    				startPNAgentAuthentication(profileData, title, true, false);
	    			
    				break;
    			}
	
    			case 2:  // one time password
    				gatherRsaPasscodePassword(profileData, m_resources.getString(R.string.strRsaSecurId), false, true);
    				break;
    			
    			case 3:  // dual
    				gatherRsaPasscodePassword(profileData, m_resources.getString(R.string.strRsaSecurId), false, true);
    				break;
    		   }
    	}
    }
    
    
    /**
     * Re-prompts after a rejected gateway login: domain mode forces the password dialog, one-time
     * password mode asks only for a new passcode, and dual mode re-collects the passcode with the
     * keyboard shown, leaving out the password only when username and domain must also be
     * collected.
     */
    public void handleGatewayAuthenticationFailure(ProfileData profileData)
    {
		switch(profileData.m_agInfo.m_agAuthMode)
		{				
			case 1:  // domain
				startPNAgentAuthentication(profileData, 
						m_resources.getString(R.string.NFuseFailedCredentialsErrorTitle), 
						true, 
						true);
    			break;
    			
			case 2:  // one time password
    			gatherRsaPasscode(profileData, m_resources.getString(R.string.NFuseFailedCredentialsErrorTitle));
    			break;

			case 3:  // dual
				gatherRsaPasscodePassword(profileData, 
						m_resources.getString(R.string.NFuseFailedCredentialsErrorTitle), 
						true, 
						false);
    			break;
		}
    }
    
    
	
	/**
	 * Continues flows that started other activities: a closed web view finishes the hosting
	 * activity, a VPN consent result starts or abandons the VPN, and a Bluetooth result restarts
	 * smart-card initialization when the adapter is on.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 1000)
		{
			//WebView has been closed, just close this activity
			Log.d("onActivityResult", "WebView has finished - calling finish");
			m_activity.finish();
		}
		else if(requestCode == 1001)
		{
			//Result for VPN consent.
			if (resultCode == Activity.RESULT_OK)
			{
				Log.d("onActivityResult", "launching VPN");
				
				ProfileData profileData = getProfileData();
				if(profileData != null)
				{
	        		// Smart card workflow proceeds directly, otherwise launch the VPN service for the Receiver package.
					if (profileData.getProfileProxy().isUsingSmartCardAuth() != true){
		                // The tunnel is requested for the client's own package only.
		                ArrayList<String> m_csgPackageIds = new ArrayList<String>(1);
		                m_csgPackageIds.add("com.pelvaro.Receiver");
						boolean bVPNServiceLaunched = VpnServiceUtil.launchVpnService(m_activity,
																					profileData, 
																					m_csgPackageIds,
																					this);
						if(bVPNServiceLaunched)
						{
		                    // The dialog stays until a VPN callback calls cancelProgressDialog.
		                    progressDialog = com.pelvaro.client.gui.ProgressDialog.createProgressDialog(m_activity, m_activity.getString(R.string.strConnectionVPN), null, false);
		                    progressDialog.show();
						}
						else
						{
							Log.d("onActivityResult", "Could not launch VPN Service.");
							// A failed service launch goes through the same handler as a service
							// error, which continues through the gateway's URL rewriter when an
							// auth result exists.
							OnVPNError(7000, profileData.getProfileRowId());
						}
					}
					else{
						// smart card workflow treats the VPN as established
						OnVPNEstablished(m_profileData.getProfileRowId());
					}
				}
				else
				{
        			Log.d("onActivityResult", "VPN_LAUNCH_ACTIVITY : Profile Data is null");
        			m_asyncTaskEventHandler.dismiss();
        			m_pnAgentUpdateUI.onCancelled();
				}
			}
			else
			{
				Log.d("PNAgentCore", "VPN consent cancelled");

				if (m_profileData != null) {
					// Declining consent resets the location, so the next attempt detects it again.
					m_profileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Unknown;
				}

                m_asyncTaskEventHandler.dismiss();
                m_pnAgentUpdateUI.onCancelled();
			}
		}
		else if (requestCode == 1002)
		{
            // BT power check
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    		// With the adapter still off, nothing continues and no message is shown.
    		if (btAdapter.getState() == BluetoothAdapter.STATE_ON)
    		{
    			// go on with auth   		
	    		m_profileData.m_scContext.initializeScContext(m_profileData.getProfileProxy().isUsingSmartCardAuth(), m_profileData.m_scVendor, 
						PNAgentUtil.getHostCommonName(m_profileData.getProfileProxy().getAddress()), m_activity, 
						 new ISmartCardVendor.SmartCardStatusChangeCallback()
						 {	        
					        @Override
					        public void onDisconnected() 
					        {
					        	onSCardDisconnect(m_profileData);
					        }
						 });
	            AsyncTaskLauncher.launchSmartcardStartupInitializationAsyncTask(
	            		m_profileData, m_activity, m_asyncTaskEventHandler, this);
    		}
		}
		
	}
	
    public void cancelProgressDialog(Activity activity)
    {
        if (progressDialog != null)
        {
            progressDialog.cancel();
        }
    }

	/**
	 * Launches the app a launch URI names. For a stored account the row is found by the URI's row
	 * id (store apps, checked against the stored resource id) or by name, and a session already
	 * running the same app is brought forward instead. Without a stored account the app is kept as
	 * pending and sign-in starts if the URI-backed profile is complete. Returns true only when a
	 * launch or content view was started.
	 */
	private boolean launchApplicationFromUriString(ProfileData profileData, String uri)
	{
		boolean bResult = false;
		
		try
		{
			LaunchAppUriParser uriParser = new LaunchAppUriParser(uri);

            int profileRowId = PNAgentUtil.getProfileIdFromUri(uriParser, m_db);
            if (profileRowId != -1)
            {
                int appRowId = -1;
                
                if (uriParser.isUsingDeliveryServices())
                {
                	appRowId = uriParser.getAppRowId();
					if(appRowId != -1)
                	{
						Cursor c1 = m_db.getApplicationCursor(appRowId);
						// Exactly one row must exist and its resource id must match the URI's;
						// otherwise the launch is rejected.
						if( c1.moveToFirst() && c1.getCount() == 1)
						{
							String dsResourceId = c1.getString(c1.getColumnIndex("dsResourceId"));
							String appName =  c1.getString(c1.getColumnIndex("fName"));
							if (dsResourceId != null && dsResourceId.equals(uriParser.getDsResourceId()))
							{									
								// The same app already running in the session process: its view is
								// brought forward and this activity finishes without a new launch.
								if(PNAgentUtil.getRunningAppName() != null && 
										PNAgentUtil.getRunningAppName().equals(appName) && 
										isHDXSessionRunning("com.pelvaro.Receiver:wfica"))
								{ 
									Intent intent = new Intent(m_activity, ReceiverViewActivity.class);
							        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							        m_activity.startActivity(intent); //Brings the current app to foreground
							        c1.close();
									m_activity.finish();
									return true;
								}
							}
							else
							{
								//Different app in the same row
								Log.e("launchApplicationFromUriString", "Found different app at rowid rejecting this launch " + appRowId);
								appRowId = -1;
							}
						}
						else
						{
							Log.e("launchApplicationFromUriString", "Could not find application - rejecting this launch");
							appRowId = -1;
						}
						c1.close();
                    }
                	else
                	{
                		Log.e("launchApplicationFromUriString", "URI contained invalid row id for application");
                	}
                }
                else
                {
	                // see if we found the app in the profile
	                appRowId = (int)m_db.getApplicationRowId(profileRowId,
	                									uriParser.getAppInName(),
	                									uriParser.getAppFName());
	            }
                
                if (appRowId != -1)
                {
    	            boolean bContent = startPublishedContentByRowId(appRowId);
    			    if (!bContent)
    	            {
                        // A shortcut cookie of 0 or -1 accepts any profile; any other value must
                        // equal the profile's cookie, otherwise nothing is launched and false is
                        // returned.
                        int shortcutCookie = uriParser.getShortcutCookie();

                        // if the caller did not specify a shortcut cookie, 
                        // or matches the one we are holding, then launch the app
                        
                        if (shortcutCookie == 0 ||
                        	shortcutCookie == -1 ||
                        	shortcutCookie == profileData.m_shortcutCookie)
                        {
                            launchApplicationByRowId(
                            	profileData, 
                            	appRowId, 
                            	uriParser.getLongCmdLine());

                            bResult = true;
                        }
    	            }
    	            else
    	            {
    	            	bResult = true;
    	            }                    		
                }
            }
            else
            {
            	if(profileData.getProfileProxy() != null)
            	{
            		// here we are in the default app case, store the pending launch
                    profileData.m_uriStringForAppLaunch = uri;
            		// Only the app's name and flags are known from the URI; the full app is
            		// resolved after sign-in.
            		profileData.m_pendingAppParameters.app =
						new PublishedApplication(
							uriParser.getAppInName(),
							uriParser.isMobileFriendly(),
							uriParser.isUnikey());
					profileData.m_pendingAppParameters.bLaunchedFromExternalComponent = true;

					String longCmdLine = uriParser.getLongCmdLine();
					if (!TextUtils.isEmpty(longCmdLine))
					{
						profileData.m_pendingAppParameters.longCmdLine = longCmdLine;
						profileData.m_pendingAppParameters.bRespectLongCmdLine = true;
					}

					// Launches only when domain, server, username and app name are all known; the
					// cast expects the URI-backed proxy that loadProfile installs when no stored
					// account matches.
					if(profileData.m_domain != null && profileData.m_serverAddress != null &&
							profileData.m_userName != null && ((UriBasedProfileProxy)profileData.getProfileProxy()).getAppName() != null)
					{
						//Profile is already linked and valid proceed with the login shortcut
						getCredentialsAndStartHomescreenShortcut(profileData);
						bResult = true;
					}
            	}
            }
		}
		catch (InvalidProfileException e)
		{
			e.printStackTrace();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		return bResult;
	}
	
	/**
	 * Prepares fresh launch parameters for the stored app, reloads the saved password, forces a
	 * device check and starts the shortcut sign-in; returns false only when the row holds no app.
	 */
	private boolean launchApplicationByRowId(ProfileData profileData, int appRowId, String longCmdLine) throws InvalidProfileException
	{	
		boolean bLaunched = false;
		PublishedApplication app = PublishedApplication.createFromRowId(m_db, appRowId);

        if ( null != app)
        {
        	profileData.m_pendingAppParameters = new AppLaunchParameters();
			profileData.m_pendingAppParameters.app = app;
			profileData.m_pendingAppParameters.bLaunchedFromExternalComponent = true;

			if (!TextUtils.isEmpty(longCmdLine))
			{
				profileData.m_pendingAppParameters.longCmdLine = longCmdLine;
				profileData.m_pendingAppParameters.bRespectLongCmdLine = true;
			}
			
        	// Restore the stored account password
        	String password = PNAgentUtil.getAccountPassword(profileData.m_password, 
        														m_db, 
        														profileData.getProfileRowId(),
        														m_activity);
        	// A missing stored password leaves the profile without one, so sign-in prompts.
        	profileData.m_password = (password != null) ? password.toCharArray() : null;

			setDeviceCheckRequired(profileData, true);
			getCredentialsAndStartHomescreenShortcut(profileData);
			bLaunched = true;
        }
        
        return bLaunched;
	}

	/**
	 * Opens published content directly in a web view when no SSO is needed: store content without
	 * SSO, or any content from other profile types. Returns true for such content even when the
	 * web view fails to start, in which case only a toast appears.
	 */
	private boolean startPublishedContentByRowId(int rowId)
	{
		boolean bPublishedContent = false;
		PublishedApplication app = PublishedApplication.createFromRowId(m_db, rowId);
	
		if( null != app )
		{
			if( (app.isDSApp() && app.isPublishedContent() && !app.isSSOEnabled()) ||
				(!app.isDSApp() && app.isPublishedContent()) )
			{
				bPublishedContent = true;
                String contentAddress = app.getPublishedContentAddress();
               
                if (false == PNAgentUtil.launchWebView(m_activity, 
												contentAddress, 
												app.getFName(),
												true))
                {
                	PNAgentUtil.showToastCore(m_activity, m_activity.getResources().getString(R.string.errorStartingUrl));
                }		
			}
		}	
		return bPublishedContent;
	}

	/**
	 * Closing the dialog or pressing OK both exit the UI.
	 */
	private void displayFatalError(int title, int message)
	{
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				m_pnAgentUpdateUI.onExit();
			}
		};
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				m_pnAgentUpdateUI.onExit();
			}
		};
		displayErrorMessage(title, message, click, cancel);
	}

	private void displayPasswordChangeSuccessfullyToast()
	{
		String passwordChangedString = m_resources.getString(R.string.passwordChangedSuccessfullyToastMesssage);
		PNAgentUtil.showToastCore(m_activity, passwordChangedString);
	}

	/**
	 * Both OK and cancel report cancellation; the alert icon appears only with a title.
	 */
	private void displayErrorMessage(int title, int message)
	{
		DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				m_pnAgentUpdateUI.onCancelled();
			}
		};
		DialogInterface.OnCancelListener cancelListner = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				m_pnAgentUpdateUI.onCancelled();
			}
		};
		ReceiverAlertHandler.showDialog(m_activity, title, message, 
				positiveBtnListener, 
				com.pelvaro.Receiver_Classic.R.string.strOk, 
				null, 0,
				cancelListner, 
				(title == 0) ? 0 : android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Informational dialog with no icon; closing it reports cancellation.
	 */
	private void displayMessage(String title, String message)
	{
		DialogInterface.OnClickListener positiveBtnListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				m_pnAgentUpdateUI.onCancelled();
			}
		};
		DialogInterface.OnCancelListener cancelListner = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				m_pnAgentUpdateUI.onCancelled();
			}
		};
		ReceiverAlertHandler.showDialog(m_activity, title, message, 
				positiveBtnListener, 
				com.pelvaro.Receiver_Classic.R.string.strOk, 
				null, 0,
				cancelListner, 
				0);
	}
	
	/**
	 * Stops VPN callbacks, disconnects this profile's VPN when the service allows it, and clears
	 * smart-card data for logins not made through a gateway before telling the UI to exit.
	 */
	public void exit()
	{
		if(m_profileData != null) {
            unregisterVPNCallbacks();

            if (VpnServiceMessenger.instance().canDisconnect()) {
                disconnectVPN(m_profileData);
            }

            if (m_profileData.m_dsInfo != null) {
                if (!m_profileData.m_dsInfo.agAuthInfo.bUsingAG) {
                    Log.d("TAG", "Clearing smartcard");
                    m_profileData.m_scContext.clearScCachedDataAndUnregisterCallback();
                }
            }
        }

		m_pnAgentUpdateUI.onExit();
	}

	public void onFavoriteCreated(PublishedApplication app)
	{
		// Records the favorite locally first; for types 2 and 4 it is then marked pending and
		// subscribed on the server, with type 2 treated as inside the network. Other types keep
		// only the local favorite.
		ProfileData profileData = m_profileDataHandler.getProfile(app.getProfileId());
		
		m_db.createFavorite(m_activity, app.getRowId());
		
		if(isProfileDataActive(profileData))
		{
			switch(profileData.getProfileProxy().getProfileType())
			{
			case 2:  // delivery services
				m_db.setFavoriteStatus(app.getRowId(), "pending");
				setDeviceCheckRequired(profileData, true);
				coreSubsribe(profileData, (int) app.getRowId(), 
						"subscribe",
						"merge",
						NetworkLocationDiscoveryResult.NetworkLocation.Inside);
				
				break;

			case 4:  // delivery services via ag
				m_db.setFavoriteStatus(app.getRowId(), "pending");
				setDeviceCheckRequired(profileData, true);
				coreSubsribe(profileData, (int) app.getRowId(), 
						"subscribe",
						"merge",
						profileData.m_dsInfo.networkLocation);
				break;
			default:
				break;
			}
		}
	}

    @Override
    public void onFavoriteRemoved(PublishedApplication app) {
        // Config.xml and gateway-only profiles just delete the favorite; store profiles mark it
        // pendingUnsubscribe and send an unsubscribe request.
        ProfileData profileData = m_profileDataHandler.getProfile(app.getProfileId());
        if (isProfileDataActive(profileData)) {
            switch (profileData.getProfileProxy().getProfileType()) {
                case 0:
                case 3:
                    m_db.removeFavorite(m_activity, app.getRowId());
                    break;
                case 2:
                    m_db.setFavoriteStatus(app.getRowId(), "pendingUnsubscribe"); //$NON-NLS-1$
                    setDeviceCheckRequired(profileData, true);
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
     * Records the pending subscription and sets StateSubscribing, so any initialization, discovery
     * or authentication it triggers resumes the subscription. Then, by location, it detects the
     * location, authenticates, rediscovers the store or subscribes, running a device check first
     * when one is required.
     */
    private void coreSubsribe(final ProfileData profileData, final int rowId, final String updateType, final String updateMode,
            NetworkLocationDiscoveryResult.NetworkLocation networkLocation) {
        profileData.m_pnAgentState = PnAgentState.StateSubscribing;
        profileData.m_pendingSubscriptionAppRowId = rowId;
        profileData.m_pendingSubscriptionType = updateType;
        profileData.m_pendingSubscriptionMode = updateMode;

        // First step is to check the profile configuration and state.
        if (isInitialized(profileData)) {
            switch (networkLocation) {
                case Unknown:
                    launchNetworkLocationDiscoveryTask(profileData, PNAgentCore.NetworkLocationDetectionReason.ReasonInitialState);
                    break;

                case Outside:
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
                            // Outside with store information: a managed account is checked first
                            // and the flag cleared before subscribing.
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

                // Inside needs no gateway; missing store information triggers discovery, which
                // resumes the subscription.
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
                                Log.d("coreSubsribe", "Malformed device state check address"); //$NON-NLS-1$

                                e.printStackTrace();

                                // Inside: a malformed check address is logged and the subscription
                                // proceeds without the check.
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
     * Starts the subscription task unless workflow approval is enabled and the app's status is
     * denied. Returns true only in that denied case, after dismissing progress, so callers show
     * the denied error; a missing app returns false without starting anything.
     */
    public static boolean handleApplicationSubscriptionAndWorkflow(final int rowId, final ProfileDatabase db, final ProfileData profileData,
            final Activity activity, final AsyncTaskEventHandler asyncTaskEventHandler,
            DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback dSSubscriptionCallback) {

        boolean subscriptionDenied = false;
        PublishedApplication app = PublishedApplication.createFromRowId(db, rowId);

        if (app == null) {
            Log.d("PNAgentCore", "handleApplicationSubscriptionAndWorkflow::Application is null, not launching subscription task."); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            if (!app.isWorkflowEnabled()) {
                AsyncTaskLauncher.launchDSSubscriptionAsyncTask(profileData, profileData.m_dsInfo, activity, profileData.m_pendingSubscriptionAppRowId,
                        profileData.m_pendingSubscriptionType, profileData.m_pendingSubscriptionMode, asyncTaskEventHandler, dSSubscriptionCallback);
            } else {
                Log.d("PNAgentCore", "handleApplicationSubscriptionAndWorkflow::Workflow enabled"); //$NON-NLS-1$ //$NON-NLS-2$
                String result = app.getSubscriptionStatus();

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
        // Requests for background profiles are ignored. Otherwise the network is required, the
        // device check is forced, and the app is launched or stored as pending while the profile
        // initializes.
        ProfileData profileData = m_profileDataHandler.getProfile(app.getProfileId());
        if (isProfileDataActive(profileData)) {
            if (Platform.isConnectedOrConnecting(m_activity)) {
                // A launch or reconnect request always requires a device state check.
                setDeviceCheckRequired(profileData, true);

                if (isInitialized(profileData)) {
                    launchApp(profileData, app, cdmMountPoint, longCmdLine);
                } else {
                    profileData.m_pendingAppParameters.app = app;
                    profileData.m_pendingAppParameters.longCmdLine = longCmdLine;
                    profileData.m_pendingAppParameters.cdmFtaMountPoint = cdmMountPoint;
                    // Only a newly created profile moves to the first-launch state; others keep
                    // theirs so the right continuation runs after initialization.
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

    /**
     * Routes a launch by profile type and what is already known: type 0 needs a parsed config.xml,
     * type 2 a resources URL, type 3 a gateway result with config path and parser, type 4 a known
     * location plus a gateway result or resources URL. Missing pieces start the step that supplies
     * them, with the state set to StateAuthnForFirstAppLaunch where shown.
     */
    private void launchApp(final ProfileData profileData, PublishedApplication app, String cdmMountPoint, String longCmdLine) {

        profileData.m_pendingAppParameters.app = app;

        // A file-type-association launch needs both a command line and a mount point; otherwise
        // only bFtaAppLaunch is reset and the other launch fields keep their values.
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
                                if (isProfileDataActive(profileData)) {
                                    if (!VpnServiceMessenger.instance().isConnected()) {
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
        // Opens the content address in a web view; a failure only shows a toast.
        if (!PNAgentUtil.launchWebView(m_activity, app.getPublishedContentAddress(), app.getFName(), false)) {
            PNAgentUtil.showToastCore(m_activity, m_activity.getResources().getString(R.string.errorStartingUrl));
        }
    }

    ///
    /// PNAgentCallbacks.ShortcutCreationProvider
    ///
    @Override
    public void createApplicationShortcut(PublishedApplication app) {
        // Shortcuts are created only for the active profile and carry its row id and shortcut
        // cookie; any creation error shows the same message.
        ProfileData profileData = m_profileDataHandler.getProfile(app.getProfileId());
        try {
            if (isProfileDataActive(profileData)) {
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

    public boolean hasFavorites() {
        boolean hasFav = false;
        // Expects an active profile; counts favorites stored for its row.
        Cursor favCursor = m_db.getFavoritesForProfile(m_profileData.getProfileRowId(), null);
        if (favCursor.getCount() > 0) {
            hasFav = true;
        }
        favCursor.close();
        return hasFav;
    }

    /**
     * Every error dialog also dismisses the progress dialog once shown.
     */
    public void displayErrorMessage(String title, String message, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        // Common error message dialog.
        ReceiverAlertHandler.showDialog(m_activity, title, message, clickListener, com.pelvaro.Receiver_Classic.R.string.strOk, null, 0, cancelListener,
                TextUtils.isEmpty(title) ? 0 : android.R.drawable.ic_dialog_alert);
        m_asyncTaskEventHandler.dismiss();
    }

    /**
     * A title id of 0 means no title and no alert icon.
     */
    public void displayErrorMessage(int titleId, int messageId, final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {

        String title = null;
        String message = m_resources.getString(messageId);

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

    /**
     * Resource-id form; a title id of 0 means no title.
     */
    public void displayErrorMessageWithRetryCancel(int titleId, int messageId, final DialogInterface.OnClickListener positiveBtnClickListener,
            final DialogInterface.OnClickListener negativeBtnClickListener, final DialogInterface.OnCancelListener cancelListener) {

        String title = null;
        String message = m_resources.getString(messageId);

        if (titleId != 0) { // If custom title is passed
            title = m_resources.getString(titleId);
        }

        displayErrorMessageWithRetryCancel(title, message, positiveBtnClickListener, negativeBtnClickListener, cancelListener);
    }

    /**
     * Refreshes the profile proxy of the current profile data, if there is one.
     */
    public void reloadProfile() {
        // Only the active profile's proxy is refreshed.
        if (m_profileData != null && m_profileData.getProfileProxy() != null) {
            m_profileData.getProfileProxy().refresh();
        }
    }

    /**
     * Launches the DS app only if an app launch is still pending; otherwise dismisses the progress dialog.
     */
    private void executeDSAppLaunchTaskIfAppLaunchPending(ProfileData profileData, AppLaunchParameters params) {

        // No pending app: progress is dismissed and nothing launches.
        if (params.app != null) {
            executeDSAppLaunchTask(profileData, params);
        } else {
            Log.d("PNAgentCore", "executeDSAppLaunchTaskIfAppLaunchPending called with null parameter"); //$NON-NLS-1$ //$NON-NLS-2$
            m_asyncTaskEventHandler.dismiss();
        }
    }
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
				e.printStackTrace();
				handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
			}

		} else {
			// skip the check. Continue
			executeDSAppLaunchTask_onDeviceOK(profileData, params);
		}
	}

	/**
	 * Requires an active profile; for non-content apps the resources token must be set, since its
	 * value is read directly.
	 */
	private void executeDSAppLaunchTask_onDeviceOK(ProfileData profileData, final AppLaunchParameters params) {

		if (isProfileDataActive(profileData))
		{
			// Content apps go through the SSO pre-launch task,
			// other apps download an ICA file.
			DSDownloadIcaFileParameters downloadParams;
			if (!params.app.isPublishedContent()) {
				boolean usingSmartCardAuth = profileData.getProfileProxy().isUsingSmartCardAuth();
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

	public void unregisterVPNCallbacks() {
		// Stops this instance receiving VPN service events.
		VpnServiceMessenger.instance().removeCallback(this);
	}

	public void unregisterTokenFileBroadcastReceiver() {
		// If the Broadcast receiver is already registered unregister it
		RSATokenFileBroadcastReceiver.unregisterBroadcastReciever(m_rsaTokenFileBroadcastReceiver, m_activity);
	}


	public String getProfileName()
	{
		// Expects an active profile.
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
		// -1 when no profile is active.
		return m_profileData != null ? m_profileData.getProfileRowId() : -1;
	}

	public ProfileProxy getProfileProxy() {
		return m_profileData == null ? null : m_profileData.getProfileProxy();
	}

	public PnAgentState getPnAgentState() {
		// StateUndefined when no profile is active.
		return m_profileData != null ? m_profileData.m_pnAgentState : PnAgentState.StateUndefined;
	}

	/**
	 * Marks the profile Outside and, when it has a gateway result and is active, continues:
	 * refresh downloads the list, first launch relaunches the pending app, and any other state
	 * reruns store discovery through the tunnel.
	 */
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

	/**
	 * A pending reconnect prepares the service again for this instance's current flow; otherwise
	 * only the progress dialog closes.
	 */
	@Override
	public void OnVPNDisconnected(int profileRowId)
	{
		Log.d("VPNDisconnected","VPN disconnected for profileId="+profileRowId);
		final ProfileData profileData = m_profileDataHandler.getProfile(profileRowId);
        if(profileData != null) {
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

	/**
	 * Continues without the tunnel: an untrusted certificate on the active profile asks the user
	 * first, any other error with a gateway result continues at once, and without a result only
	 * the location is set to Outside.
	 */
	@Override
	public void OnVPNError(final int errorCode, int profileRowId) {
		Log.d("OnVPNError","VPN error for profileId="+profileRowId);
		final ProfileData profileData = m_profileDataHandler.getProfile(profileRowId);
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
				fallbackCVPN(profileData);
			}
			else {
				profileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Outside;
			}

		}
        else
        {
            Log.d("PNAgentCore", "PNAgentCore:OnVPNError Proile not known yet, profileId=" + profileRowId);
        }
	}


	/**
	 * Expired gateway cookies on the active profile restart gateway authentication after a forced
	 * device check; background profiles only have their cookies invalidated.
	 */
	@Override
	public void onVPNInvalidCookie(int profileRowId) {
		Log.d("PNAgentCore","PNAgentCore:onVPNInvalidCookie profileId="+profileRowId);
		cancelProgressDialog(m_activity); //cancel progress dialog box that was displayed during vpn attempt
		final ProfileData profileData = m_profileDataHandler.getProfile(profileRowId);
        if(profileData != null) 	{

		    // Invalidate ProfileData AG Cookies
            profileData.invalidateAGCookies ();

            if(isProfileDataActive(profileData) ) {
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
		// A server session timeout clears the gateway session state so the next operation
		// authenticates again.
		cancelProgressDialog(m_activity);

		final ProfileData profileData = m_profileDataHandler.getProfile(profileRowId);
        if(profileData != null) {
            clearAgSessionState(profileData);
        }
        else
        {
            Log.d("PNAgentCore", "PNAgentCore:onVPNSessionTimeout Proile not known yet, profileId=" + profileRowId);
        }
	}

	// Does nothing unless profileData is the active profile
	private void fallbackCVPN(ProfileData profileData) {
		// Continues through the gateway's URL rewriter and cookies instead of the tunnel.
		if ( isProfileDataActive(profileData)) {
			profileData.m_dsInfo.networkLocation = NetworkLocationDiscoveryResult.NetworkLocation.Outside; // VPN could not be established, continue with CVPN only
			Log.d("PNAgentCore", "failed to establish VPN, starting launchDsConfigAndEndpointTask (CVPN only) for ProfileData="+profileData.toString());
			// Marking the result not VPN capable keeps later flows from trying the tunnel again
			// with it.
			profileData.m_agInfo.m_authResult.setVpnCapable(false);
			profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(true, profileData.m_agInfo.m_authResult.getUrlRewriter(), profileData.m_agInfo.m_authResult.getCookies());
			refreshConfigAndEndpointInformation(profileData);
		}
	}


	//Data Services SAML Token
	public void getDataSAMLtoken(ProfileData pd, boolean showProgress) {
		// Type 4 first makes sure location, authentication and store information exist; other
		// types go straight to the data account lookup.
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
		// Sets StateFetchingDataSSO so any initialization, discovery or authentication started
		// here resumes data SSO afterwards.
		profileData.m_pnAgentState = PnAgentState.StateFetchingDataSSO;
		NetworkLocationDiscoveryResult.NetworkLocation location = profileData.m_dsInfo.networkLocation;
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
		// Encrypts the returned token with the app's secret key encryptor and saves it with its
		// metadata on the profile's data account; nothing is stored when no data account exists.
		Log.d("PNAgentCore", "onDataSAMLtokenGetTaskSucceeded");
		m_asyncTaskEventHandler.dismiss();

		// Update the data access info in the database
		int dataAccountId = m_db.getDataAccountIdWithProfileId((int)profileData.getProfileRowId());

		if (dataAccountId != -1) {
			byte[] samlTokenCypherText = null;
			String samlTokenText = new String(results.m_samlToken);

			try {
				byte[] toEncrypt = samlTokenText.getBytes("UTF-8");
				SecretKeyEncryptor encryptor = SecretKeyEncryptor.getInstance(m_activity);
				samlTokenCypherText = encryptor.getCipherText(toEncrypt);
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

		// Non-challenge failures are reported; an invalid SAML response also deletes the data
		// account. A challenge re-authenticates, and the recorded purpose resumes data SSO
		// afterwards.
		if (results.asyncTaskResult != AsyncTaskStatus.StatusDeliveryServicesChallengeReceived) {
			m_asyncTaskEventHandler.dismiss();
			handleAsyncTaskFailedError(profileData, results.asyncTaskResult);

			if (results.asyncTaskResult == AsyncTaskStatus.StatusDataSSOInvalidSAMLResponse)
			{
				int dataAccountId = m_db.getDataAccountIdWithProfileId((int)profileData.getProfileRowId());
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
			// Cancellation for the active profile only dismisses progress, with no UI callback.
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
		// Reference comparison: a different object for the same row is not active.
		return ( m_profileData != null && ( profileData == m_profileData ) );
	}

	public boolean isAnyProfileLoggedIn() {
		// Cookies held by the web view count as a login too.
		return m_profileDataHandler.isAnyProfileLoggedIn() || WebViewBaseActivity.hasCookies() ;
	}

	private boolean isHDXSessionRunning(String processName) {

		// Scans running processes for an exact name match.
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
