package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.UriParsers.LaunchAppUriParser;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.AccessGateway;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthnData;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgDomainOnlyAuthnData;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgRsaAuthnData;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgRsaDomainAuthnData;
import com.pelvaro.client.authmanager.networklocation.NetworkLocationDiscoveryResult;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.gui.ReceiverAlertHandler;
import com.pelvaro.client.gui.ReceiverViewActivity;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.profiledata.IProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.InMemoryProfileDataHandler;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.profilemanager.profileproxy.InvalidProfileException;
import com.pelvaro.client.profilemanager.profileproxy.UriBasedProfileProxy;
import com.pelvaro.client.smartcard.ISmartCardVendor;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.vpnutils.VpnServiceMessenger;
import com.pelvaro.client.vpnutils.VpnServiceUtil;
import java.net.URISyntaxException;
import java.util.ArrayList;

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
								DataSAMLtokenGetTaskCallback,
								VpnServiceCallbacks
{
	public enum NetworkLocationDetectionReason
	{
        ReasonInitialState,
        ReasonRecalibrate,
	};

	private IProfileDataHandler m_profileDataHandler = InMemoryProfileDataHandler.getInstance();
	
	private Resources m_resources;
	private PNAgentCallbacks.PNAgentUpdateUI m_pnAgentUpdateUI;
	private ProfileData m_profileData = null;
	private Activity m_activity;
	private ProfileDatabase m_db;
    private ProgressDialog progressDialog;
    /**
	 * This is passed as arg to the AsyncTasks launched from this core
	 */
	private AsyncTaskEventHandler m_asyncTaskEventHandler;

	/**
	 * Maps the gateway auth mode to the credential object it needs: 1 is domain only, 2 is
	 * passcode only, 3 is passcode plus domain password. Any other mode returns null.
	 */
	public static AgAuthnData getAccessGatewayAuthData(ProfileData profileData)
	{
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
     * Starts the login flow for a profile by type: 0 is PNAgent config.xml, 2 is delivery
     * services, 3 is gateway only, 4 is delivery services via gateway. Other types do nothing.
     */
    private void getCredentialsAndStartHomescreenShortcut(ProfileData profileData)
    {
    	switch (profileData.getProfileProxy().getProfileType())
    	{
    		case 0:  // pnagent config.xml
    			// For example, server address host.example gives an http or https URL ending in
    			// /citrix/pnagent/config.xml. A null result means the address could not form a
    			// URL, and that is a fatal error.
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
    	    			if(profileData.m_password == null){
    	    				String title = m_resources.getString(R.string.strEnterPassword);
    	    				startPNAgentAuthentication(profileData, title, true, false);
    	    				// With no stored password, credentials are gathered first and this
    	    				// break leaves the domain case, so the gateway is not created and no
    	    				// auth task is launched until the password exists.
    	    				break;
	    				}

						profileData.m_agInfo.m_gateway = AccessGateway.createInstance(profileData.m_agInfo.m_agType,
																						profileData.m_agInfo.m_agAuthMode,
																						getAccessGatewayAuthData(profileData),
																						profileData.m_serverAddress);
						// The nested switch is reached only for profile type 3, so the target is
						// always GetConfigXml here; the GetCookiesAndUrlRewriteMode side applies
						// only if this block is reused for another profile type.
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
    			// When a resources URL and token are already cached, the location is set to Inside
    			// and the app launches directly; otherwise device-state and config discovery run
    			// first.
    			if((profileData.m_dsInfo.resourcesUrl != null) &&
    				(profileData.m_dsInfo.resourcesToken != null))
    			{
    				// Location is forced to Inside because this profile type does not go through a
    				// gateway.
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
    
    public void startAgAuthentication(ProfileData profileData)
    {
    	Log.d("TAG", "startAgAuthentication entered");
    	if (profileData.getProfileProxy().isUsingSmartCardAuth())
    	{
    		String password = "";
    		// Smart-card auth uses empty user, password and domain with the final flag set to
    		// true, so credentials come from the card rather than from the profile.
    		AgAuthnData authData = new AgDomainOnlyAuthnData("", password.toCharArray(), "", true);	
			// Type 4 (delivery services via gateway) authenticates against m_defaultGateway to get
			// cookies; every other type uses the server address and fetches config.xml.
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
		   // Without a smart card, a domain password is prompted first; the passcode modes collect
		   // passcode and password together.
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
     * Re-prompts after a rejected login and uses the failure title so the user can see the earlier
     * attempt failed.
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
	 * Request codes: 1000 is the WebView closing, 1001 is VPN consent, 1002 is the Bluetooth power
	 * check.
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
		                // Only the Receiver package is given to the VPN service.
		                ArrayList<String> m_csgPackageIds = new ArrayList<String>(1);
		                m_csgPackageIds.add("com.pelvaro.Receiver");
						boolean bVPNServiceLaunched = VpnServiceUtil.launchVpnService(m_activity,
																					profileData, 
																					m_csgPackageIds,
																					this);
						if(bVPNServiceLaunched)
						{
		                    progressDialog = com.pelvaro.client.gui.ProgressDialog.createProgressDialog(m_activity, m_activity.getString(R.string.strConnectionVPN), null, false);
		                    progressDialog.show();
						}
						else
						{
							Log.d("onActivityResult", "Could not launch VPN Service.");
							// 7000 is passed as the error code when the VPN service cannot be
							// started.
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
					// Resetting the location to Unknown makes the next attempt detect it again
					// instead of reusing a location whose VPN was refused.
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
    		// Only STATE_ON resumes smart-card startup; any other adapter state returns without
    		// dismissing progress or notifying the UI, so the flow stops here. getDefaultAdapter()
    		// returns null on devices without Bluetooth, so the getState() call would then throw.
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
						if( c1.moveToFirst() && c1.getCount() == 1)
						{
							String dsResourceId = c1.getString(c1.getColumnIndex("dsResourceId"));
							String appName =  c1.getString(c1.getColumnIndex("fName"));
							// The row id in the URI is only trusted when the stored resource id
							// matches the one in the URI; a different app at that row sets
							// appRowId to -1 and rejects the launch.
							if (dsResourceId != null && dsResourceId.equals(uriParser.getDsResourceId()))
							{									
								// If the same app already has a running HDX session, it is brought
								// to the front instead of starting a second launch, and the cursor
								// is closed before returning true.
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
    	            // Published content opens in a WebView and counts as handled even if the
    	            // WebView fails to start, in which case only a toast is shown.
    	            boolean bContent = startPublishedContentByRowId(appRowId);
    			    if (!bContent)
    	            {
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
            	// No profile row matched the URI, so the launch is stored as pending on the
            	// profile and resumed after login. bResult becomes true only when the linked
            	// profile already has domain, server, user and app name.
            	if(profileData.getProfileProxy() != null)
            	{
            		// here we are in the default app case, store the pending launch
                    profileData.m_uriStringForAppLaunch = uri;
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

					// The cast assumes every profile reaching this path has a
					// UriBasedProfileProxy; any other proxy type throws ClassCastException here.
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
	 * Replaces any pending launch parameters with this app, restores the saved account password,
	 * and forces a device check before login starts.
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
        	// A null password sends the profile types that check for it to the credential prompt.
        	profileData.m_password = (password != null) ? password.toCharArray() : null;

			setDeviceCheckRequired(profileData, true);
			getCredentialsAndStartHomescreenShortcut(profileData);
			bLaunched = true;
        }
        
        return bLaunched;
	}

	private boolean startPublishedContentByRowId(int rowId)
	{
		boolean bPublishedContent = false;
		PublishedApplication app = PublishedApplication.createFromRowId(m_db, rowId);
	
		if( null != app )
		{
			// Delivery-services content opens in a WebView only when SSO is off; SSO content is
			// left for the normal app launch path.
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
	 * The VPN callbacks are unregistered before disconnecting. The smart-card cache is cleared
	 * only when no gateway is in use, and only if dsInfo exists.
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
		// The favorite row is always written to the database, but a subscribe request is sent only
		// for an active delivery-services profile, and the row stays "pending" until that request
		// completes.
		ProfileData profileData = m_profileDataHandler.getProfile(app.getProfileId());
		
		m_db.createFavorite(m_activity, app.getRowId());
		
		if(isProfileDataActive(profileData))
		{
			switch(profileData.getProfileProxy().getProfileType())
			{
			case 2:  // delivery services
				m_db.setFavoriteStatus(app.getRowId(), "pending");
				setDeviceCheckRequired(profileData, true);
				// Direct delivery services always subscribe as Inside; through a gateway the
				// location found earlier is reused.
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
}
