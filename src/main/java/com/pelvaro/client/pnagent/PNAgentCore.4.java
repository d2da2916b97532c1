package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.Receiver.R;
import com.pelvaro.client.ActivitiesManager;
import com.pelvaro.client.ReceiverConfigFile;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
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
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.dataservices.asynctasks.DataSAMLtokenGetTaskCallback;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementEndpoints;
import com.pelvaro.client.deliveryservices.endpointservice.DSConfigAndEndpointTaskResult;
import com.pelvaro.client.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.client.deliveryservices.endpointservice.EndpointParser;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.ServiceRecordMergeCallback;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.ServiceRecordMergeTask;
import com.pelvaro.client.deliveryservices.servicerecord.asynctasks.params.ServiceRecordMergeParams;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.pelvaro.client.vpnutils.VpnServiceCallbacks;
import com.pelvaro.client.webview.WIAppStoreActivity;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * 
 * This is the main class that implements all the callback interfaces so that we
 * can run the complete flow
 * 
 */
public class PNAgentCore implements PNAgentCallbacks.AppLauncher, PNAgentCallbacks.FavoriteChangeListener,
									PNAgentCallbacks.ShortcutCreationProvider, PNAgentCallbacks.ExitListener,
									AsyncTaskCallbackInterfaces.DownloadAndParseConfigXmlCallbacks,
									AsyncTaskCallbackInterfaces.DownloadAndParseAppListCallbacks,
									AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks, 
									AuthenticateAccessGatewayCallbacks,
									AsyncTaskCallbackInterfaces.PasswordChangeCallbacks, AsyncTaskCallbackInterfaces.StartupInitializationCallbacks,
									AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks,DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback,
									DeliveryServicesAsyncTaskCallbackInterfaces.DSIconsCallback,DeliveryServicesAsyncTaskCallbackInterfaces.DSDownloadICAFileCallback,
									DeliveryServicesAsyncTaskCallbackInterfaces.DSContentAppSSOPreLaunchCallback, DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback,DataSAMLtokenGetTaskCallback,
									VpnServiceCallbacks
{
	private ProfileDatabase m_db;
	/**
	 * Activity passed to the WebUI launch
	 */
	private Activity m_activity;
	/**
	 * The instance implementing the callbacks for updating the UI
	 */
	private PNAgentCallbacks.PNAgentUpdateUI m_pnAgentUpdateUI;
	
	/**
	 * Instance of the async task event Handler
	 */
	private AsyncTaskEventHandler m_asyncTaskEventHandler;

	private ReceiverConfigFile m_receiverconfigfile;
	
	/**
	* Download the endpoint information (and config information, if required)
	*/
   private void refreshConfigAndEndpointInformation(final ProfileData profileData) {
       try {
    	   final DeliveryServicesAsyncTaskCallbackInterfaces.DSConfigAndEndpointCallback configAndEndpointTaskCallback = new DeliveryServicesAsyncTaskCallbackInterfaces.DSConfigAndEndpointCallback() {
               @Override
               public void onConfigAndEndpointTaskSucceeded(DSConfigAndEndpointTaskResult result, ProfileData profileData) {
                   int rowId = profileData.getProfileRowId();
                   EndpointParser parser = result.endpointParser;
                   
                   boolean usingSmartcard = false;
                   // The proxy is checked for null here before its smartcard flag is read.
                   if (profileData.getProfileProxy() != null && profileData.getProfileProxy().isUsingSmartCardAuth())
                   	usingSmartcard = true;
                   
                   // The WebUI path is taken only when the endpoint service advertises a WebUI
                   // endpoint, the profile does not use smartcard authentication and the profile's
                   // configuration is not yet marked complete; in every other case the store
                   // information is merged and the native flow continues.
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
							
							Header[] headers = response.getAllHeaders();
							for (Header h : headers) {
								String name = h.getName();
								if (name != null && name.equalsIgnoreCase("Set-Cookie")) {
									String value = h.getValue();
									Log.d(PNAgentCore.class.getSimpleName(), "Cookie from WebUI Auth received");
	                           	 
	                           	 	// Only the part before the first ';' is kept, dropping cookie
	                           	 	// attributes such as Path or Expires, and the split limit of 2
	                           	 	// keeps any '=' inside the value; a cookie with no '=' yields
	                           	 	// just its name followed by an empty value.
	                           	 	String[] cookie_str = value.split(";")[0].split("=", 2);
	                           	 
	                           	 	// The key value pairs of the cookies are sent out so that the
	                           	 	// WebView may subsequently add the values.
	                           	 	cookiePairs.add(cookie_str[0] + "=" + (cookie_str.length > 1 ? cookie_str[1] : ""));
								}
							}
							
							// The store activity is started from the main activity and the current
							// activity is then finished; the row id tells the store activity which
							// profile to load and the cookies let the WebView reuse the WebUI
							// session.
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
                           
                           // On failure the store activity is still opened for the profile, but
                           // without cookies.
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
                   // The progress handler is dismissed only if this profile is still the active
                   // one, so a failure from a stale profile does not close another profile's
                   // progress UI.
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
        	   
       URL serverAddressUrl = new URL(profileData.m_serverAddress);
       // The account service address keeps only the protocol, host and port of the profile's
       // server address and replaces the path with the fixed roaming accounts path; getPort()
       // returns -1 when the address has no explicit port, which URL treats as the protocol
       // default.
       URL accountServiceAddress = new URL(serverAddressUrl.getProtocol(), serverAddressUrl.getHost(), serverAddressUrl.getPort(), "/Citrix/Roaming/accounts");

       DSDownloadAccountRecordParams param = new DSDownloadAccountRecordParams(profileData.m_dsInfo, profileData.m_httpClient, accountServiceAddress, profileData.m_dsInfo.accountServiceToken);
       DSDownloadAccountRecordTask accountRecordTask = new DSDownloadAccountRecordTask(m_asyncTaskEventHandler, new DSDownloadAccountRecordCallback() {
       @Override
       public void onDownloadAccountRecordSucceeded(DSDownloadAccountRecordTaskResult result) {
           final int profileRowId = profileData.getProfileRowId();
           
           String srid = m_db.getServiceRecordForProfile(profileRowId);

           // When the SRID is empty or no account holds a matching service, null comes back and
           // config and endpoint discovery still runs without device management information.
           AccountInfo account = getAccountWithSrid(result.accountRecord.m_accounts, srid);
           if (account != null) {
               try {
                   DeviceManagementEndpoints dmEndpoints = AccountRecordParser.getDeviceManagementEndpoints(account);
                   StoreFrontUtilities.mergeDeviceManagementInformationIntoDatabase(m_db, profileRowId, dmEndpoints);
                   // A device management id of -1 means the profile had none before the merge, so
                   // the proxy is refreshed to pick up the id the merge may have just written.
                   if (profileData.getProfileProxy().getDeviceManagementId() == -1) {
                       profileData.getProfileProxy().refresh();
                   }
                   StoreFrontUtilities.addDeviceMgmtEndpointsInfoToProfileData(profileData, dmEndpoints);
                   // Config and endpoint discovery starts only after the device management
                   // endpoints have been merged and copied into the profile data.
                   AsyncTaskLauncher.launchDSConfigAndEndpointTask(profileData, m_asyncTaskEventHandler, configAndEndpointTaskCallback);
                } catch (MalformedURLException e) {
                   e.printStackTrace();
                   m_asyncTaskEventHandler.dismiss();
                   // A malformed device management URL stops the flow with a fatal error instead
                   // of continuing discovery.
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
            // A challenge means no valid account service token yet; the authentication type is set
            // first so that the challenge handler knows which token the credentials are for.
            case StatusDeliveryServicesChallengeReceived:
                // Authenticate to get an account service token.
                profileData.m_dsInfo.authenticationType = StorefrontInformation.AuthenticationType.AuthenticateForAccountServiceToken;
                PNAgentCore.this.handleStorefrontChallenge(profileData, CitrixAuthChallenge.ensureNonNull(result.Challenge));
                break;

            case StatusDeliveryServicesErrorNotFound:
            	// A missing service record is not an error for this flow, so discovery continues
            	// without account information.
            	AsyncTaskLauncher.launchDSConfigAndEndpointTask(profileData, m_asyncTaskEventHandler, configAndEndpointTaskCallback);
                // Continue with config and endpoint discovery when the service record does not exist for the user.
                break;

            // All parse and record-format failures are reported to the user as one
            // invalid-account-record error.
            case StatusSAXException:
            case StatusParserConfigurationException:
            case StatusXPathException:
            case StatusErrorUnexpectedServiceRecordResponse:
            case StatusErrorInvalidServiceRecord:
            case StatusErrorInvalidAccountRecord:
                PNAgentCore.this.handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorInvalidAccountRecord);
                break;

            // Only this branch dismisses the progress handler before reporting; the parse-failure
            // branch above reports without dismissing.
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
    
    // The account record is downloaded first; config and endpoint discovery is chained from its
    // callbacks.
    DelegatingAsyncTask.create(accountRecordTask, IAsyncTask.Impl.getTaskLogger("PNAgentCore.DSDownloadAccountRecord.")).execute(param);
    } catch (MalformedURLException e) {
        	e.printStackTrace();
            m_asyncTaskEventHandler.dismiss();
            // A malformed server address fails before any task starts, so only a network error is
            // shown.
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
	 * Merges the discovered service record and endpoints into the database, then resolves the
	 * resource URL and any device management details before the profile flow continues.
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
				// The auto-provisioning resources endpoint wins over the plain resources endpoint;
				// with neither, an empty string is stored as the resource URL.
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
				// Access gateway information from discovery is carried along on the profile's
				// store information.
				profileData.m_dsInfo.agAuthInfo = result.agInfo;

	            // If the profile has a device management id and device management is allowed,
	            // include device management related details.
	            int deviceManagementId = profileData.getProfileProxy().getDeviceManagementId();
	            // Device management applies only when the profile has a device management id other
	            // than -1 and the receiver configuration allows device management.
	            if ((deviceManagementId != -1) && m_receiverconfigfile.config.GetAllowDeviceManagement()) {
	                String policyServiceAddressString = m_db.getPolicyServiceAddress(deviceManagementId);                        
	                URL policyServiceUrl;
	                try {
	                    // An empty policy service address clears the URL; a malformed one is
	                    // logged and leaves the previous value in place.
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
	                    // The STA ticket service address follows the same rule: empty clears it,
	                    // malformed keeps the earlier value.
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
	                if ( deviceManagementEndpointAddress != null ) {
	                    profileData.m_dsInfo.deviceMgmtInfo.bDeviceCheckRequired = true;
	                	profileData.m_dsInfo.deviceMgmtInfo.bDeviceManagedForProfile = true;
	                	// Any earlier device management token is cleared so that a new one must be
	                	// obtained for this session.
	                	profileData.m_dsInfo.deviceManagementToken = null;

	                    // No stored device id means the device has never registered for this
	                    // account, so registration runs before the flow continues.
	                    if (deviceId == null) {
	                        launchDeviceRegistrationTask(profileData);
	                    } else {
	                        Log.d(PNAgentCore.class.getSimpleName(), "Device is already registered. Check if we need to update device details.");

	                        // A registered device is updated only when the stored OS version
	                        // differs from the current one; otherwise the stored id is reused and
	                        // the flow continues at once.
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
	                    // A profile marked for device management but without a discovered endpoint
	                    // is treated as a failed device state check.
	                    m_asyncTaskEventHandler.dismiss();
	                    Log.e(PNAgentCore.class.getSimpleName(), "The profile is marked for device management. But, could not discover device management endpoint address from account record and endpoint service response.");
	                    PNAgentCore.this.handleAsyncTaskFailedError(profileData, AsyncTaskStatus.StatusErrorDeviceStateCheckFailed);
	                }
	            } else {
	            	// The device id is cleared so that no id from an earlier managed session is
	            	// sent for this profile.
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
	
}
