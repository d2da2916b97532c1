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
import com.pelvaro.client.softtoken.RSATokenFileBroadcastReceiver;
import com.pelvaro.client.softtoken.RSAUtil;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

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

    private IProfileDataHandler m_profileDataHandler = InMemoryProfileDataHandler.getInstance();
    private ProfileData m_profileData = null;

    private RSAPasscodeGenerator m_rsaPasscodeGenerator = null;
    private RSATokenFileBroadcastReceiver m_rsaTokenFileBroadcastReceiver = null;
    private PNAgentBackplane m_backplane;
    private static PNAgentCore m_pngentCore = null;

    private Activity m_activity;
    private Resources m_resources;

    private AsyncTaskEventHandler m_asyncTaskEventHandler;
    private PNAgentCallbacks.PNAgentUpdateUI m_pnAgentUpdateUI;
    private GatewayUserInputCallbackHandler m_pinTokencodeCallback;

    private ProfileDatabase m_db;
    private ReceiverConfigFile m_receiverconfigfile;
    private static final String TAG =  "PNAgentCore";

    private Handler m_handler = new Handler();

    private boolean m_showDataTaskProgress = false;
    
    private static String AndroidReceiverDeviceId = "AndroidReceiver";
    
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

        m_db = ProfileDatabase.obtainProfileDatabase(m_activity);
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
        
        m_backplane.setPreferencesChangedListener(m_preferencesChangedListener);
        
        m_backplane.setAppListRefresher(m_appListRefresher);
        
        m_backplane.setEditProfileListener(m_editProfileListenerInterface);
        
        m_backplane.setProfileRemovedListener(m_profileRemovedListener);
        
        // A missing or unreadable file is not an error; the defaults are used and only a log line
        // is written.
        m_receiverconfigfile = new ReceiverConfigFile("/sdcard/receiverconfig.txt", false);
        if (m_receiverconfigfile.ReadConfig())
			Log.i(TAG, "Config initialization: read config file at /sdcard/receiverconfig.txt.");
		else
			Log.i(TAG, "Config initialization: failed to read config file at /sdcard/receiverconfig.txt.  Using default configuration");

        
    }

    /*
    * Requests a refresh of the application list.
    */
   public void requestAppListRefresh() {
       // Goes through the same listener the backplane calls, so the rules for a missing profile
       // apply here too.
       m_appListRefresher.refreshAppList();
   } 
    
    
    private PNAgentCallbacks.PreferencesChangedListener m_preferencesChangedListener =
        new PNAgentCallbacks.PreferencesChangedListener()
    {
        @Override
        public void onPreferencesChanged()
        {
            // The proxy re-reads its settings only if a profile with a proxy is loaded; otherwise
            // the change is ignored.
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
        	// With no selected profile nothing is refreshed; the refresh also turns the device
        	// check back on before downloading.
        	if (m_profileData != null) {
        		setDeviceCheckRequired(m_profileData, true);
	            refreshApplicationList(m_profileData);
        	}
        	else{
        		Log.d(TAG, "refreshAppList without a profile being selected. This should happen only on Phones when device is locked or marked for wipe");
        	}
        }
    };

    private PNAgentCallbacks.EditProfileListenerInterface m_editProfileListenerInterface = new PNAgentCallbacks.EditProfileListenerInterface() {

        @Override
        public void onEditProfileComplete() {
            PNAgentCore.this.reloadProfile();
        }
    };

    private PNAgentCallbacks.ProfileRemovedListener m_profileRemovedListener = new PNAgentCallbacks.ProfileRemovedListener() {

        @Override
        public void onProfileRemoved(int profileId) {
            // The profile may never have been loaded into memory, so the value passed to logoff
            // may be null.
            ProfileData profileData = m_profileDataHandler.getProfile(profileId);
            logoff(profileData);
        }
    };

	public static void setDeviceCheckRequired(ProfileData profileData, boolean bRequired)
	{
		profileData.m_dsInfo.deviceMgmtInfo.bDeviceCheckRequired = bRequired;
	}

	public static boolean isDeviceCheckRequired(ProfileData profileData)
	{
		// A check is needed only when the device is managed for this profile and a check was
		// requested; either flag being false skips it.
		return profileData.m_dsInfo.deviceMgmtInfo.bDeviceManagedForProfile && profileData.m_dsInfo.deviceMgmtInfo.bDeviceCheckRequired;
	}

	/* Clears every cookie that the WebView CookieManager holds for the host of the given address. */
     private void deleteWebViewCookiesForHost(String address) {
		 CookieManager cm = CookieManager.getInstance();
		 try
	     {
			 URL url = new URL(address);
		     
			 String host = url.getProtocol() + "://" + url.getHost();
			 String cookieGlob = cm.getCookie(host);
	    	 if(cookieGlob != null) {
	    		 String[] cookies = cookieGlob.split(";");
	    		 for (String cookie : cookies) {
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
     * Returns null rather than a core whose activity, task event handler or UI callback is
     * missing, so callers must check for null before use.
     */
    public static PNAgentCore getInstance()
    {
        // don't reference cached instance if its activity is not alive
        return m_pngentCore != null && m_pngentCore.m_activity != null && m_pngentCore.m_asyncTaskEventHandler != null && m_pngentCore.m_pnAgentUpdateUI != null ? m_pngentCore : null;
    }
    
    public static PNAgentCore getInstance(Activity activity, PNAgentCallbacks.PNAgentUpdateUI pnAgentUpdateUI)
    {
        // Builds a new core whenever there is none or the activity or UI callback differs from the
        // cached one, so a recreated activity always gets a core bound to itself rather than to a
        // stale one.
        if ( (m_pngentCore == null) || 
        	 (m_pngentCore.m_activity != activity) || 
        	 (m_pngentCore.m_pnAgentUpdateUI !=  pnAgentUpdateUI)) {
            
        	// The outgoing core saves its current profile before it is replaced, because the new
        	// instance starts with no profile data of its own.
        	if (m_pngentCore != null) {
	            m_pngentCore.saveProfile(m_pngentCore.getProfileData());
        	}
            m_pngentCore = new PNAgentCore(activity,  pnAgentUpdateUI);
            // Only a newly built core is registered for VPN callbacks; returning the cached
            // instance skips registration, so it happens once per instance.
            VpnServiceMessenger.instance().registerCallback(m_pngentCore);
        }
        return m_pngentCore;
    }

    private  ProfileData loadProfile(int profileRowId, boolean deleteOldProfileData, LaunchAppUriParser uriParser) throws InvalidProfileException {
        // Deleting first makes the containsProfile check below fail, forcing a fresh load from the
        // database, which a logoff-and-relogin intent asks for.
        if (deleteOldProfileData) {
            m_profileDataHandler.deleteProfile(profileRowId);
        }
        ProfileProxy profileProxy;
        if (uriParser != null) {
            profileProxy = LauncherProfileProxyFactory.createProfileProxy(uriParser);
        }
        else {
            profileProxy = new DatabaseBackedProfileProxy(profileRowId, m_db);
        }
        ProfileData profileData;
        // A profile already held in memory keeps its data, such as tokens and password, and only
        // gets the new proxy; a profile loaded from the database also recreates the RSA passcode
        // generator.
        if(m_profileDataHandler.containsProfile(profileRowId)) {
            profileData = m_profileDataHandler.getProfile(profileRowId);
            profileData.setProfileProxy(profileProxy);
        }
        else {
            profileData = ProfileData.loadProfileFromDb(m_activity, m_db, profileRowId, profileProxy);
            m_rsaPasscodeGenerator = RSAUtil.createPasscodeGenerator(m_activity);
            m_profileDataHandler.addProfile(profileData);
        }
        return profileData;
    }

    private  ProfileData loadProfile(Intent intent) throws InvalidProfileException, URISyntaxException{
        ProfileData profileData;
        if (PNAgentUtil.intentDescribesDatabaseProfile(intent)) {
            int profileRowId = intent.getIntExtra("DatabaseRowIdKey", -1);
            boolean cleanLogoff = intent.getBooleanExtra("profileLogOffAndReLogin", false);
            // The missing-extra default of -1 is treated as no account, so an intent without a row
            // id fails instead of loading row -1.
            if (profileRowId == -1) {
                throw new InvalidProfileException("No account with ID = " + profileRowId + " found");
            }
            profileData = loadProfile(profileRowId, cleanLogoff, null);
        }
        else if (PNAgentUtil.intentDescribesWidgetOrSearchManagerLaunch(intent)) {
            int appId = intent.getIntExtra("intentKeyFavoriteApp", -1);
            int profileRowId = m_db.getProfileIdForApp(appId);
            // getProfileIdForApp gives -1 when the favorite app has no owning account, which ends
            // the launch with the same error.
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
                // A URI that matches no stored account is loaded under the row id -100 with its
                // old data deleted first, so each such launch starts from the parser's fresh proxy
                // instead of state left by an earlier URI launch.
                profileData = loadProfile(-100, true, uriParser);
            }
        }
        return profileData;
    }
    
    /**
     * Copies the tokens and gateway state that the first-time-use flow placed in the intent into
     * the profile, so the profile can run without authenticating again.
     */
    private void loadAuthData(ProfileData profileData, Intent intent) {

		RequestTokenResponse primaryToken = (RequestTokenResponse) intent.getSerializableExtra("primaryTokenKey");
        
		// The stored primary token is replaced only when the intent carries one; an absent extra
		// leaves the existing token in place.
		if(primaryToken != null) {
			profileData.m_dsInfo.primaryToken = primaryToken;
		}
        
        boolean bUsingAG = intent.getBooleanExtra("bUsingAGKey", false);

        boolean bUsingSF_SC = intent.getBooleanExtra("bUsingSFSCsKey", false);
        
        if(bUsingAG) {
            
        	profileData.m_agInfo.m_authResult = (AgAuthResult) intent.getSerializableExtra("agAuthResultKey");
			profileData.m_agInfo.m_agAuthMode = intent.getIntExtra("agAuthModeKey", 1);
			profileData.m_agInfo.m_agType = 2;
        	// Create AccessGateway object for the profile
        	profileData.m_agInfo.m_gateway = AccessGateway.createInstance(profileData.m_agInfo.m_agType, profileData.m_agInfo.m_agAuthMode, null, profileData.m_agInfo.m_authResult.getUrlRewriter().getGatewayAddress().toExternalForm());
        	
			profileData.m_dsInfo.agAuthInfo = new AGAuthenticationInfo(bUsingAG, profileData.m_agInfo.m_authResult.getUrlRewriter(), profileData.m_agInfo.m_authResult.getCookies());
						
			// With smartcard gateway auth, the HTTP client already made during login is taken from
			// the shared map by gateway address and removed, so the profile now owns it and the
			// map does not hold onto it.
			if(profileData.m_agInfo.m_authResult.getSmartcardAuth() && (!AgHttpclientMap.getInstance().getHttpClientmap().isEmpty()))
			{
				profileData.m_httpClient = (HttpClientHelper.IExtendedHttpClient) AgHttpclientMap.getInstance().getHttpClientmap().get(profileData.m_agInfo.m_gateway.getAdress());
				AgHttpclientMap.getInstance().getHttpClientmap().remove(profileData.m_agInfo.m_gateway.getAdress());
			}

        } else if(bUsingSF_SC) {
			
			profileData.m_dsInfo.sf_mapAddess = (String)intent.getSerializableExtra("sfAuthResultKey");			
			// Same hand-over as the gateway case, keyed by the StoreFront address read from the
			// intent.
			if(!AgHttpclientMap.getInstance().getHttpClientmap().isEmpty())
			{
				profileData.m_httpClient = (HttpClientHelper.IExtendedHttpClient) AgHttpclientMap.getInstance().getHttpClientmap().get(profileData.m_dsInfo.sf_mapAddess);
				AgHttpclientMap.getInstance().getHttpClientmap().remove(profileData.m_dsInfo.sf_mapAddess);
			}
        }
    }
    
    //The boolean variable indicates whether we were launched from the FTU flow or not.
    boolean bLaunchedFromFTUFlow = false;

    public boolean handleIntent(Intent intent) {
        boolean bError = false;
        ProfileData profileData = null;
        // The current profile is marked non-active before anything is loaded, so even a failed
        // load leaves no profile marked active.
        markCurrentProfileNonActive();
        
        try {
            profileData = loadProfile(intent);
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
        
        
        // A load error and a null profile both end in the database error dialog.
        if (!bError && profileData != null) {
        	if (PNAgentUtil.intentDescribesDatabaseProfile(intent))
        	{
	        	profileData.m_pnAgentState = PnAgentState.StateDownloadingApplicationList;
	
	            //Reading and storing the value of the FTUInvocationKey into the bLaunchedFromFTUFlow variable.
	            bLaunchedFromFTUFlow = intent.getIntExtra("FTUInvocationKey",-1)==1;
	            
	            //If this variable is true then we read the authentication values that were written into the intent.
	            if(bLaunchedFromFTUFlow) {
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
				
				// The RSA PIN is taken from the intent only when a passcode generator exists; the
				// security passcode is always overwritten, even with what the intent lacks.
				profileData.m_SecurityPasscode = PNAgentUtil.getRsaPasscodeFromIntent(intent);
	            if (m_rsaPasscodeGenerator != null)
	                profileData.m_currentRSAPin = PNAgentUtil.getRsaPinFromIntent(intent);
				// Each explicit account open asks for the device check again before the app list
				// is fetched.
				setDeviceCheckRequired(profileData, true);
	            getAndDisplayApplist(profileData);
			} else {
				// Shortcut and widget launches need the network; without it only a message is
				// shown and the profile stays loaded but unused.
				if(Platform.isConnectedOrConnecting(m_activity)) {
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
            displayFatalError(R.string.strDatabaseErrorTitle, R.string.strDatabaseErrorMessage);
        }
        return (!bError);
    }
        
   
    
    /**
     * Widget and search launches go by app row id; published content is tried first and an
     * application launch only if the row is not content. Any other intent is launched from its
     * data URI, and a null URI counts as failure.
     */
    private void launchAppShortcut(ProfileData profileData, Intent intent) {
        boolean bError = true;

        if (PNAgentUtil.intentDescribesWidgetOrSearchManagerLaunch(intent))
        {
            try {
                int appId = intent.getIntExtra("intentKeyFavoriteApp", -1);
                boolean isContentApp = startPublishedContentByRowId(appId);
                if(!isContentApp) {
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
        	if (intentUri != null && launchApplicationFromUriString(profileData, intentUri)) {
    			bError = false;
            }
        }
        
    	if (bError)
        	displayFatalError(R.string.invalidAppLaunchUriTitle, R.string.invalidAppLaunchUriMessage);
    		
    }	
    
	/**
	 * Runs when the smartcard is removed: the HTTP client is dropped so no request reuses the
	 * smartcard session, pending tasks are cancelled, and the card data cached for the profile is
	 * cleared.
	 */
	private void onSCardDisconnect(ProfileData profileData)
	{
        // Invalidate the existing HTTP client of the profile
		profileData.m_httpClient = null;
		m_asyncTaskEventHandler.cancel();
		
		profileData.m_scContext.clearScCachedDataAndUnregisterCallback();
	}

    private static final String HDXProcessName = "com.pelvaro.Receiver:wfica";
    
    private void launchInitializationTask(ProfileData profileData) {
        
        if ((profileData.m_dsInfo != null) && (profileData.m_dsInfo.agAuthInfo != null) && 
        		(profileData.m_agInfo.m_authResult != null) &&
        		(profileData.m_dsInfo.agAuthInfo.bUsingAG) && profileData.m_agInfo.m_authResult.getSmartcardAuth())
        {
        }
		
		// The smartcard path is skipped after the first-time-use flow, because loadAuthData has
		// already handed over the authenticated client.
		if (!bLaunchedFromFTUFlow && profileData.getProfileProxy().isUsingSmartCardAuth()) 
		{
	 		String HostcommonName;

	 		
	 		// The default gateway, when set, is preferred over the account address as the host
	 		// whose common name the smartcard context matches.
	 		if(profileData.m_defaultGateway != null)
	 			HostcommonName=profileData.m_defaultGateway;
	 		else
	 			HostcommonName=profileData.getProfileProxy().getAddress();

	 		
	        profileData.m_scContext.initializeScContext(profileData.getProfileProxy().isUsingSmartCardAuth(), profileData.m_scVendor, PNAgentUtil.getHostCommonName(HostcommonName), m_activity, new ISmartCardVendor.SmartCardStatusChangeCallback()
		    {
				@Override
				public void onDisconnected() 
				{
					onSCardDisconnect(profileData);
				}});


			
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
	
    public static final int MAM_LAUNCH_INSTALLER = 1003;
    public static final int MAM_LAUNCH_INSTALLER_FORUPGRADE = 1004;  
    public static final int VPN_LAUNCH_ACTIVITY = 1001;
    public static final int CAPTURE_WEBVIEW_ACTIVITY_RESULT_CODE = 1000;
    public static final int BeaconLookupTimeoutLong = 10000;
    public static final int BeaconLookupTimeoutShort = 5000;

	public static final int BLUETOOTH_ACTIVITY = 1002;
	
    private ProgressDialog progressDialog;
    private boolean m_disconnectCurrentVPNAndReconnect = false;
}
