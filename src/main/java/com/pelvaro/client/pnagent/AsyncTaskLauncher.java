package com.pelvaro.client.pnagent;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.authmanager.accessgateway.AccessGateway;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayCallbacks;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.AuthenticateAccessGatewayTask;
import com.pelvaro.client.authmanager.accessgateway.asynctasks.parameters.AuthenticateGatewayParams;
import com.pelvaro.client.authmanager.accessgateway.authentication.AgAuthResult;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInputCallbackHandler;
import com.pelvaro.client.authmanager.accessgateway.callbacks.GatewayUserInterfaceUpdateCallback;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.asynctasks.DSConfigAndEndpointTask;
import com.pelvaro.client.deliveryservices.asynctasks.DSIconsTask;
import com.pelvaro.client.deliveryservices.asynctasks.DSResourcesTask;
import com.pelvaro.client.deliveryservices.asynctasks.DSSubscriptionTask;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesAsyncTaskCallbackInterfaces;
import com.pelvaro.client.deliveryservices.asynctasks.DeliveryServicesLogoutTask;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSDownloadIconsParams;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSResourcesTaskParams;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSSubscriptionParams;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DeliveryServicesLogoutTaskParams;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSSubscriptionResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DevicePropertiesDto;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.DSDeviceRegistrationTask;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.DSDeviceStateCheckTask;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.DSDeviceUpdateTask;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDevicStateCheckTaskParams;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDeviceRegistrationTaskParams;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithDeviceAndAppIdParams;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithDeviceIdParams;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithTokenParams;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDeviceUpdateTaskParams;
import com.pelvaro.client.deliveryservices.endpointservice.DSConfigAndEndpointTaskResult;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;
import com.pelvaro.client.pnagent.asynctasks.AccessGatewayClearSessionStateTask;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.DelegatingAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.DownloadAndParseAppListFromNetworkTask;
import com.pelvaro.client.pnagent.asynctasks.DownloadAndParseConfigXmlTask;
import com.pelvaro.client.pnagent.asynctasks.PasswordChangeTask;
import com.pelvaro.client.pnagent.asynctasks.StartupInitializationTask;
import com.pelvaro.client.pnagent.asynctasks.StartupSmartcardInitializationTask;
import com.pelvaro.client.pnagent.asynctasks.parameters.AccessGatewayClearSessionStateParams;
import com.pelvaro.client.pnagent.asynctasks.parameters.DownloadAndParseApplistParams;
import com.pelvaro.client.pnagent.asynctasks.parameters.PasswordChangeParameters;
import com.pelvaro.client.pnagent.asynctasks.parameters.StartupInitializationTaskParams;
import com.pelvaro.client.pnagent.asynctasks.parameters.StartupSmartcardInitializationTaskParams;
import com.pelvaro.client.pnagent.asynctasks.results.DownloadConfigXmlTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.StartupInitializationTaskResult;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class AsyncTaskLauncher {
    public AsyncTaskLauncher() {
    }

    /**
     * Launches Access Gateway Authentication asynchronous task.
     *
     * @param mProfileData      profile information for launching the service
     * @param target            authentication target
     * @param uiCallback        callback interface for updating the progress information
     * @param completionCallBack call back interface which handles authenticate callback
     */
    public static void launchAccessGatewayAuthenticateTask(ProfileData mProfileData, Context appContext, Handler authEventhandler, AccessGateway.AuthenticationTarget target,
                                                           AsyncTaskEventHandler uiCallback, AuthenticateAccessGatewayCallbacks completionCallBack,GatewayUserInputCallbackHandler pinTokenCodeCallback) {
        final AuthenticateGatewayParams agParams = new AuthenticateGatewayParams(appContext, authEventhandler, target);

         AuthenticateAccessGatewayTask ag = new AuthenticateAccessGatewayTask(pinTokenCodeCallback,mProfileData) {
            @Override
            public void onPostExecute(IAsyncTask<AuthenticateGatewayParams, String, AgAuthResult> task, AgAuthResult result) {
                // Any status other than StatusSuccess is reported as a failure, together with the
                // full result so the caller can inspect why.
                if (result.getTaskResult() == AsyncTaskStatus.StatusSuccess) {
                    completionCallBack.onAuthenticateAccessGatewayTaskSuccess(result, mProfileData);
                } else {
                    completionCallBack.onAuthenticateAccessGatewayTaskFailure(result, mProfileData);
                }
            }
            // Both onCancelled overloads are overridden so that cancellation reaches the caller
            // whether or not a result was produced.
            @Override
            public void onCancelled(IAsyncTask<AuthenticateGatewayParams, String, AgAuthResult> task, AgAuthResult result) {
                completionCallBack.onAuthenticateAccessGatewayTaskCancelled(mProfileData);
            }
             @Override
             public void onCancelled(IAsyncTask<AuthenticateGatewayParams, String, AgAuthResult> task) {
                 completionCallBack.onAuthenticateAccessGatewayTaskCancelled(mProfileData);
             }
        };

         // The task is wrapped twice: first with a progress dialog driven by uiCallback, then with
         // a logger, and tracker is declared final so the anonymous UI callback below can capture
         // it.
         final IAsyncTask<AuthenticateGatewayParams, String, AgAuthResult> tracker = DelegatingAsyncTask.create(
                 DelegatingAsyncTask.wrapWithProgressDialog(ag, uiCallback),
                 IAsyncTask.Impl.getTaskLogger("AuthenticateAccessGateway."));

        // The PIN/token-code handler is optional; only when one is given does it get a UI
        // callback, so prompts from the gateway during authentication reach the user as progress
        // messages of the same tracker that shows the progress dialog.
        if (pinTokenCodeCallback != null) {
            final GatewayUserInterfaceUpdateCallback uiFeedbackCallback = new GatewayUserInterfaceUpdateCallback() {
                @Override
                public void showMessage(String message) {
                    // Messages go through tracker rather than ag so that they pass through the
                    // progress-dialog wrapper and the logger wrapped around the task.
                    tracker.publishProgress(message);
                }
            };

            pinTokenCodeCallback.setUiUpdateCallback(uiFeedbackCallback);
        }
        // The UI callback must be registered before execute, otherwise prompts raised early in
        // authentication would have no place to be shown.
        tracker.execute(agParams);
    }

    /**
     * Launches Download and Parse Application List Xml from Network asynchronous task.
     *
     * @param pwd               user password
     * @param db                profile database
     * @param bUsingSmartcard   True if smartcard authentication, false otherwise
     * @param uiCallback        callback interface for updating the progress information
     * @param completionCallback call back interface which handles the callback result
     */
    public static void launchGetResourcesPNAgentTask(ProfileData mProfileData, char[] pwd, ProfileDatabase db, boolean bUsingSmartcard,
                                                     AsyncTaskEventSinks.UIEventSink uiCallback, AsyncTaskCallbackInterfaces.DownloadAndParseAppListCallbacks completionCallback) {
        // Callbacks are given to the task itself here, so no anonymous subclass or progress-dialog
        // wrapper is needed.
        DownloadAndParseAppListFromNetworkTask asyncTask = new DownloadAndParseAppListFromNetworkTask(uiCallback, completionCallback, mProfileData);
        IAsyncTask<DownloadAndParseApplistParams, ?, ?> task = DelegatingAsyncTask.create(asyncTask, IAsyncTask.Impl.getTaskLogger("DownloadAndParseAppListFromNetwork."));
        // The password array is handed to the task as is, so the caller should not clear it before
        // the task has used it.
        DownloadAndParseApplistParams params = new DownloadAndParseApplistParams(pwd, db, bUsingSmartcard);
        task.execute(params);
    }

    /**
     * Launches GetResources DeliveryServices asynchronous task.
     *
     * @param db                profile database
     * @param uiCallback        callback interface for updating the progress information
     * @param resourcesUrl      the url of the resources
     * @param completionCallback call back interface which handles the callback to DeliveryServices GetResources result
     */
    public static void launchGetResourcesDeliveryServicesTask(ProfileData mProfileData, ProfileDatabase db, Context context, AsyncTaskEventSinks.UIEventSink uiCallback, String resourcesUrl,
                                                              DeliveryServicesAsyncTaskCallbackInterfaces.DSResourcesDownloadCallback completionCallback) {
        DSResourcesTask asyncTask = new DSResourcesTask(uiCallback, completionCallback, mProfileData);
        IAsyncTask<DSResourcesTaskParams, ?, ?> task = DelegatingAsyncTask.create(asyncTask, IAsyncTask.Impl.getTaskLogger("DSResources."));
        
        // The resources token and AccessGateway info are read from the profile's delivery-services
        // info at launch time, so m_dsInfo and its resourcesToken must already be set.
        DSResourcesTaskParams params = new DSResourcesTaskParams(resourcesUrl, mProfileData.m_dsInfo.resourcesToken.getToken(),
                mProfileData.m_dsInfo.agAuthInfo, db, mProfileData.getProfileRowId(), context
                );
        task.execute(params);
    }

    /**
     * launches the DeliveryServices Endpoint + Config task
     * @param profile     profile information for launching the service
     * @param uiCallback  callback interface for updating the progress information
     * @param callback    call back interface which handles the callback result
     */
    public static void launchDSConfigAndEndpointTask(ProfileData profile, 
    		                                         AsyncTaskEventHandler uiCallback, DeliveryServicesAsyncTaskCallbackInterfaces.DSConfigAndEndpointCallback callback) {
    	DSConfigAndEndpointTask asyncTask = new DSConfigAndEndpointTask(profile) {
  
          @Override
    	  public void onPostExecute(IAsyncTask task, DSConfigAndEndpointTaskResult result) {
              // Failure is reported if either an exception was recorded or the status is not
              // StatusSuccess; success requires both to be clean.
              if ((result.exception != null) || (result.asyncTaskResult != AsyncTaskStatus.StatusSuccess)) {
            	  callback.onConfigAndEndpointTaskFailed(result, profile);
              } else {
                  callback.onConfigAndEndpointTaskSucceeded(result, profile);
              }
          }
          
          @Override
          public void onCancelled(IAsyncTask task, DSConfigAndEndpointTaskResult result) {
        	  callback.onConfigAndEndpointTaskCancelled(profile);
          }
          
          @Override
          public void onCancelled(IAsyncTask task) {
              callback.onConfigAndEndpointTaskCancelled(profile);
          }  
      };
        
      IAsyncTask<Void, ?, DSConfigAndEndpointTaskResult> task = 
    		  DelegatingAsyncTask.create(
    		          	DelegatingAsyncTask.wrapWithProgressDialog(asyncTask, uiCallback), 
  					  	IAsyncTask.Impl.getTaskLogger("DSConfigAndEndpoint.")
  					  );
      
      // This task takes no parameters; everything it needs comes from the profile passed to the
      // constructor.
      task.execute();
    	
    }
    
    
    /**
     * Launches Smartcard Startup Initialization InitializationTask asynchronous task.
     *
     * @param activity	     calling activity
     * @param uiCallback      callback interface for updating the progress information
     * @param completionCallBack call back interface which handles the callback to Smartcard Startup Initialization result
     */
    public static void launchSmartcardStartupInitializationAsyncTask(ProfileData mProfileData, Activity activity, AsyncTaskEventSinks.UIEventSink uiCallback,
                                                                     AsyncTaskCallbackInterfaces.StartupSmartcardInitializationCallbacks completionCallBack) {
        StartupSmartcardInitializationTask ssit = new StartupSmartcardInitializationTask(uiCallback, completionCallBack,mProfileData);
        IAsyncTask<StartupSmartcardInitializationTaskParams, ?, ?> task = DelegatingAsyncTask.create(ssit, IAsyncTask.Impl.getTaskLogger("StartupSmartcardInitialization."));
        // The default Bluetooth adapter is passed along; on devices without Bluetooth
        // getDefaultAdapter returns null, so the task must tolerate a null adapter.
        StartupSmartcardInitializationTaskParams ssitp = new StartupSmartcardInitializationTaskParams(activity, BluetoothAdapter.getDefaultAdapter());
        task.execute(ssitp);
    }

    /**
     * Launches Download and Parse ConfigXml asynchronous task.
     *
     * @param uiCallback        callback interface for updating the progress information
     * @param completionCallback call back interface which handles the callback to Download and Parse ConfigXml result
     */
    public static void launchDownloadAndParseConfigXmlTask(ProfileData mProfileData, AsyncTaskEventHandler uiCallback,
                                                           AsyncTaskCallbackInterfaces.DownloadAndParseConfigXmlCallbacks completionCallback) {
        DownloadAndParseConfigXmlTask asyncTask = new DownloadAndParseConfigXmlTask(mProfileData) {
            @Override
            public void onPostExecute(IAsyncTask<Integer, Void, DownloadConfigXmlTaskResult> task, DownloadConfigXmlTaskResult result) {
                // The status is read from the nested result object, so result.result must be set
                // whenever onPostExecute runs.
                AsyncTaskStatus asyncTaskresult = result.result.getTaskCompletionStatus();
                if (AsyncTaskStatus.StatusSuccess == asyncTaskresult) {
                    completionCallback.onDownloadAndParseConfigXmlTaskSuccess(result.parser, mProfileData);
                } else {
                    // The parser is passed on failure too, and may carry partial data the caller
                    // can use.
                    completionCallback.onDownloadAndParseConfigXmlTaskFailure(result.parser, asyncTaskresult, mProfileData);
                }
            }
            @Override
            public void onCancelled(IAsyncTask<Integer, Void, DownloadConfigXmlTaskResult> task, DownloadConfigXmlTaskResult result) {
                completionCallback.onDownloadAndParseConfigXmlTaskCancelled(mProfileData);
            }
            @Override
            public void onCancelled(IAsyncTask<Integer, Void, DownloadConfigXmlTaskResult> task) {
                completionCallback.onDownloadAndParseConfigXmlTaskCancelled(mProfileData);
            }
        };
        IAsyncTask<Integer, Void, DownloadConfigXmlTaskResult> task =
                DelegatingAsyncTask.create(
                                        DelegatingAsyncTask.wrapWithProgressDialog(asyncTask, uiCallback),
                                        IAsyncTask.Impl.getTaskLogger("DownloadAndParseConfigXml.")
                                          );
        // The config XML task is always started with the single Integer argument 2; this launcher
        // offers no way to pass another value.
        Integer params = 2;
        task.execute(params);
    }

    /**
     * Launches Startup Initialization InitializationTask asynchronous task.
     *
     * @param uiCallback        callback interface for updating the progress information
     * @param completionCallBack call back interface which handles the callback to Startup Initialization result
     */
    public static void launchStartupInitializationAsyncTask(ProfileData mProfileData, Context appContext, Handler authEventshandler, AsyncTaskEventHandler uiCallback,
                                                            AsyncTaskCallbackInterfaces.StartupInitializationCallbacks completionCallBack) {
    	// Whether a UI callback was supplied is passed to the task as a flag, so a null uiCallback
    	// is an accepted way to run without progress display.
    	StartupInitializationTask si = new StartupInitializationTask(mProfileData, uiCallback != null) {
            @Override
            public void onPostExecute(IAsyncTask<StartupInitializationTaskParams, Void, StartupInitializationTaskResult> task, StartupInitializationTaskResult result) {
                // Failure and cancellation share one callback; cancellation passes a null result,
                // so that callback has to accept null.
                if (result.m_bResult) {
                	completionCallBack.onStartupInitializationTaskSuccess(result, mProfileData);
                } else {
                	completionCallBack.onStartupInitializationTaskFailureOrCancel(result, mProfileData);
                }
            }
            @Override
            public void onCancelled(IAsyncTask<StartupInitializationTaskParams, Void, StartupInitializationTaskResult> task, StartupInitializationTaskResult result) {
            	 // A result is available here but is deliberately passed as null so that the
            	 // callback treats every cancellation alike.
            	 completionCallBack.onStartupInitializationTaskFailureOrCancel(null, mProfileData);
            }
            @Override
            public void onCancelled(IAsyncTask<StartupInitializationTaskParams, Void, StartupInitializationTaskResult> task) {
            	 completionCallBack.onStartupInitializationTaskFailureOrCancel(null, mProfileData);
            }
        };
        IAsyncTask<StartupInitializationTaskParams, Void, StartupInitializationTaskResult> task =
                DelegatingAsyncTask.create(
                        DelegatingAsyncTask.wrapWithProgressDialog(si, uiCallback),
                        IAsyncTask.Impl.getTaskLogger("AsyncTaskLauncher.StartInitialization."));
        StartupInitializationTaskParams sitp = new StartupInitializationTaskParams(appContext, authEventshandler);
        task.execute(sitp);
    }


    /**
     * Launches Change password asynchronous task.
     *
     * @param passwordChangeParams parameters of the password change
     * @param uiCallback        callback interface for updating the progress information
     * @param completionCallBack call back interface which handles the callback to Password Change result
     */
    public static void launchChangePasswordTask(PasswordChangeParameters passwordChangeParams, AsyncTaskEventSinks.UIEventSink uiCallback,
                                                AsyncTaskCallbackInterfaces.PasswordChangeCallbacks completionCallBack, ProfileData mProfileData) {
        PasswordChangeTask pct = new PasswordChangeTask(uiCallback, completionCallBack, mProfileData);
        IAsyncTask<PasswordChangeParameters, ?, ?> task = DelegatingAsyncTask.create(pct, IAsyncTask.Impl.getTaskLogger("PasswordChange."));
        task.execute(passwordChangeParams);
    }

    /**
     * Launches AccessGateway clear session state task
     *
     * @param mAccessGateway      the access gateway whose session state is cleared
     * @param mPrimaryAuthResult  the primary authentication result
     */
    public static void launchAgClearSessionStateTask(Context appContext, Handler authEventHandler, AccessGateway mAccessGateway, AgAuthResult mPrimaryAuthResult) {

        // Clearing session state is fire-and-forget: no completion callback or progress dialog is
        // attached.
        final AccessGatewayClearSessionStateTask agcs = new AccessGatewayClearSessionStateTask();
        final IAsyncTask<AccessGatewayClearSessionStateParams, ?, ?> task = DelegatingAsyncTask.create(agcs, IAsyncTask.Impl.getTaskLogger("AccessGatewayClearSessionState."));
        AccessGatewayClearSessionStateParams agParams = new AccessGatewayClearSessionStateParams(appContext, authEventHandler, mAccessGateway, mPrimaryAuthResult);
        task.execute(agParams);
    }

    /**
     * Launches Delivery Services logout task
     *
     * @param httpClient               the http client
     * @param storeAddress             the store address
     * @param agAuthenticationInfo     the AccessGateway authentication info
     * @param tokenResponse            the token response
     * @param accessGateway            the access gateway
     * @param accessGatewayAuthResult  the AccessGateway authentication result
     */
    public static void LaunchDeliveryServicesLogoutTask(HttpClient httpClient, String storeAddress, AGAuthenticationInfo agAuthenticationInfo, RequestTokenResponse tokenResponse,
                                                        AccessGateway accessGateway, AgAuthResult accessGatewayAuthResult) {
        // Logout is also fire-and-forget; the caller is not told whether it succeeded.
        final DeliveryServicesLogoutTask dsLogout = new DeliveryServicesLogoutTask();
        final IAsyncTask<DeliveryServicesLogoutTaskParams, ?, ?> task = DelegatingAsyncTask.create(dsLogout, IAsyncTask.Impl.getTaskLogger("DeliveryServicesLogout."));
        DeliveryServicesLogoutTaskParams dsLogoutParams = new DeliveryServicesLogoutTaskParams(httpClient, storeAddress, agAuthenticationInfo, tokenResponse, accessGateway, accessGatewayAuthResult);
        task.execute(dsLogoutParams);
    }

    /**
     * Launches Delivery Services Subscription Task
     *
     * @param sfInfo                 the storefront information holding resources URL, token and AccessGateway authentication info
     * @param activity               calling activity
     * @param resourceId             the row id of the resource
     * @param updateType             the update type
     * @param updateMode             the update mode
     * @param uiCallback             callback interface for updating the progress information
     * @param completionCallback     call back interface which handles the callback result
     */
    public static void launchDSSubscriptionAsyncTask(ProfileData mProfileData, StorefrontInformation sfInfo, Activity activity, long resourceId, String updateType, String updateMode,
                                                     AsyncTaskEventHandler uiCallback, DeliveryServicesAsyncTaskCallbackInterfaces.DSSubscriptionCallback completionCallback) {
        DSSubscriptionTask dsSubscribe = new DSSubscriptionTask(mProfileData) {
            // Only onPostExecute is overridden, so a cancelled subscription never reaches
            // completionCallback.
            static final String TAG = "DSSubscriptionTask";

            @Override
            public void onPostExecute(IAsyncTask<DSSubscriptionParams, Void, DSSubscriptionResult> task, DSSubscriptionResult result) {
                // Success needs no challenge, no exception and a non-null subscription response;
                // anything else is reported as a failure.
                if (result.Challenge == null && result.exception == null) {
                    // completionCallback is optional here, unlike in the other launchers, where it
                    // is called without a null check.
                    if (completionCallback != null) {
                        if (result.subscriptionResponse != null) {
                            completionCallback.onSubscriptionSucceeded(result, mProfileData);
                        } else {
                            completionCallback.onSubscriptionFailed(result, mProfileData);
                        }
                    }
                } else {
                    // An exception takes precedence over a challenge when logging, though both
                    // lead to the same failure callback.
                    if (result.exception != null) {
                        Log.e(TAG, "Subscription action failed - stack trace follows!");
                        result.exception.printStackTrace();
                    } else if (result.Challenge != null) {
                        Log.e(TAG, "Subscription action - received challenge response");
                    }
                    if (completionCallback != null) {
                        completionCallback.onSubscriptionFailed(result, mProfileData);
                    }
                }
            }
        };

        IAsyncTask<DSSubscriptionParams, Void, DSSubscriptionResult> task =
                DelegatingAsyncTask.create(
                        DelegatingAsyncTask.wrapWithProgressDialog(dsSubscribe, uiCallback),
                        IAsyncTask.Impl.getTaskLogger("DSSubscription")
                );
        // The resource id is narrowed from long to int; values beyond the int range would wrap
        // around.
        DSSubscriptionParams params = new DSSubscriptionParams(sfInfo.resourcesUrl, sfInfo.resourcesToken.getToken(),
                sfInfo.agAuthInfo, (int) resourceId, updateType, updateMode, activity);

        task.execute(params);
    }

    /**
     * Launches Delivery Services Get Icons asynchronous task.
     *
     * @param db                 profile database
     * @param m_IconsToBeDwnlded map of the icons that need to be downloaded
     * @param uiCallback         callback interface for updating the progress information
     * @param completionCallback call back interface which handles the callback result
     */
    public static void launchDsIconsTask(ProfileData mProfileData, final ProfileDatabase db, Map<String, List<Integer>> m_IconsToBeDwnlded, AsyncTaskEventHandler uiCallback,
                                         DeliveryServicesAsyncTaskCallbackInterfaces.DSIconsCallback completionCallback) {
        DSIconsTask iconsTask = new DSIconsTask(mProfileData) {
            @Override
            public void onPostExecute(IAsyncTask<DSDownloadIconsParams, Void, DeliveryServicesResult> task, DeliveryServicesResult result) {
                // Only the presence of an exception decides failure; no status field is consulted.
                if (result.exception != null) {
                    completionCallback.onIconsDownloadFailed(result, mProfileData);
                } else {
                    completionCallback.onIconsDownloadSucceeded(result, mProfileData);
                }

            }

            @Override
            public void onCancelled(IAsyncTask<DSDownloadIconsParams, Void, DeliveryServicesResult> task, DeliveryServicesResult result) {
                // The base cancellation handling runs before the caller is told, so any cleanup in
                // DSIconsTask has finished first.
                super.onCancelled(task, result);
                completionCallback.onIconsDownloadCancelled(mProfileData);
            }

            @Override
            public void onCancelled(IAsyncTask<DSDownloadIconsParams, Void, DeliveryServicesResult> task) {
                super.onCancelled(task);
                completionCallback.onIconsDownloadCancelled(mProfileData);
            }
        };
        IAsyncTask<DSDownloadIconsParams, Void, DeliveryServicesResult> task =
                DelegatingAsyncTask.create(
                        DelegatingAsyncTask.wrapWithProgressDialog(iconsTask, uiCallback),
                        IAsyncTask.Impl.getTaskLogger("DSIconsTask.")
                );
        DSDownloadIconsParams params = new DSDownloadIconsParams(db, m_IconsToBeDwnlded);

        task.execute(params);
    }

    /**
     * Launches the device register information update async task.
     *
     * @param mProfileData      profile information for launching the service
     * @param altId             the device id
     * @param properties        the updated device properties
     * @param uiCallback        callback interface for updating the progress information
     * @param completionCallback call back interface which handles the callback result
     */
    public static void launchDSDeviceUpdateAsyncTask(ProfileData mProfileData, String altId, DevicePropertiesDto properties,
                                                     AsyncTaskEventSinks.UIEventSink uiCallback, DSDeviceUpdateTask.DSDeviceUpdateTaskCallback completionCallback) {

        // The device update, state-check and registration tasks take the UI sink and callback in
        // their constructors and are wrapped only with a logger, not a progress dialog.
        DSDeviceUpdateTask asyncTask = new DSDeviceUpdateTask(mProfileData, uiCallback, completionCallback);
        IAsyncTask<DSDeviceUpdateTaskParams, ?, ?> task =
                DelegatingAsyncTask.create(
                        asyncTask,
                        IAsyncTask.Impl.getTaskLogger("DSDeviceUpdate."));

        DSDeviceUpdateTaskParams params = new DSDeviceUpdateTaskParams(altId, properties);
        task.execute(params);

    }

    /**
     * Launches the device state check async task using the device id.
     *
     * @param mProfileData      profile information for launching the service
     * @param deviceCheckURL    the device check URL
     * @param deviceId          the device id
     * @param uiCallback        callback interface for updating the progress information
     * @param completionCallback call back interface which handles the callback result
     */
    public static void launchDSDeviceStateCheckWithDeviceIdAsyncTask(ProfileData mProfileData, URL deviceCheckURL, String deviceId,
                                                            AsyncTaskEventSinks.UIEventSink uiCallback, DSDeviceStateCheckTask.DSDeviceStateCheckTaskCallback completionCallback) {

        // The three state-check launchers share one task type and differ only in which parameter
        // subclass they pass and in the log tag.
        DSDeviceStateCheckTask asyncTask = new DSDeviceStateCheckTask(mProfileData, uiCallback, completionCallback);
        IAsyncTask<DSDevicStateCheckTaskParams, ?, ?> task =
                DelegatingAsyncTask.create(
                        asyncTask,
                        IAsyncTask.Impl.getTaskLogger("DSDeviceStateCheck(DeviceId)."));

        DSDeviceStateCheckTaskWithDeviceIdParams params = new DSDeviceStateCheckTaskWithDeviceIdParams(deviceCheckURL, deviceId);
        task.execute(params);

    }

    /**
     * Launches the device state check async task using the device token.
     *
     * @param mProfileData      profile information for launching the service
     * @param deviceCheckURL    the device check URL
     * @param deviceToken       the device token
     * @param uiCallback        callback interface for updating the progress information
     * @param completionCallback call back interface which handles the callback result
     */
    public static void launchDSDeviceStateCheckWithTokenAsyncTask(ProfileData mProfileData, URL deviceCheckURL, String deviceToken,
                                                            AsyncTaskEventSinks.UIEventSink uiCallback, DSDeviceStateCheckTask.DSDeviceStateCheckTaskCallback completionCallback) {

        DSDeviceStateCheckTask asyncTask = new DSDeviceStateCheckTask(mProfileData, uiCallback, completionCallback);
        IAsyncTask<DSDevicStateCheckTaskParams, ?, ?> task =
                DelegatingAsyncTask.create(
                        asyncTask,
                        IAsyncTask.Impl.getTaskLogger("DSDeviceStateCheck(Token)."));

        DSDeviceStateCheckTaskWithTokenParams params = new DSDeviceStateCheckTaskWithTokenParams(deviceCheckURL, deviceToken);
        task.execute(params);

    }

    /**
     * Launches the device state check async task using the device id and app id.
     *
     * @param mProfileData      profile information for launching the service
     * @param deviceCheckURL    the device check URL
     * @param deviceId          the device id
     * @param appId             the app id
     * @param bFirstTimeLaunch  true on the first launch
     * @param uiCallback        callback interface for updating the progress information
     * @param completionCallback call back interface which handles the callback result
     */
    public static void launchDSDeviceStateCheckWithDeviceAndAppIdAsyncTask(ProfileData mProfileData, URL deviceCheckURL, String deviceId,String appId, boolean bFirstTimeLaunch,
                                                            AsyncTaskEventSinks.UIEventSink uiCallback, DSDeviceStateCheckTask.DSDeviceStateCheckTaskCallback completionCallback) {

        DSDeviceStateCheckTask asyncTask = new DSDeviceStateCheckTask(mProfileData, uiCallback, completionCallback);
        IAsyncTask<DSDevicStateCheckTaskParams, ?, ?> task =
                DelegatingAsyncTask.create(
                        asyncTask,
                        IAsyncTask.Impl.getTaskLogger("DSDeviceStateCheck(DeviceAndAppId)."));

        // bFirstTimeLaunch is passed through unchanged to the state check.
        DSDeviceStateCheckTaskWithDeviceAndAppIdParams params = new DSDeviceStateCheckTaskWithDeviceAndAppIdParams(deviceCheckURL, deviceId,appId,bFirstTimeLaunch);
        task.execute(params);

    }
    
    
    /**
     * Launches the device registration async task.
     *
     * @param mProfileData      profile information for launching the service
     * @param token             the device token
     * @param uiCallback        callback interface for updating the progress information
     * @param completionCallback call back interface which handles the callback result
     */
    public static void launchDSDeviceRegistrationAsyncTask(ProfileData mProfileData, String token,
                                                           AsyncTaskEventSinks.UIEventSink uiCallback, DSDeviceRegistrationTask.DSDeviceRegistrationTaskCallback completionCallback) {

        DSDeviceRegistrationTask asyncTask = new DSDeviceRegistrationTask(mProfileData, uiCallback, completionCallback);
        IAsyncTask<DSDeviceRegistrationTaskParams, ?, ?> task =
                DelegatingAsyncTask.create(
                        asyncTask,
                        IAsyncTask.Impl.getTaskLogger("DSDeviceRegistration."));

        // Registration carries only the token; everything else comes from the profile.
        DSDeviceRegistrationTaskParams params = new DSDeviceRegistrationTaskParams(token);
        task.execute(params);

    }

}
