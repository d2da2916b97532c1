/*
 * Checks device and app state with the delivery services as one step of the store authentication
 * state machine. execute resets both states to Unknown and looks up the device-check URL; if there
 * is one, it asks the IAuthHandler to start the check and waits up to TIMEOUT_MS. executeUI then
 * either launches the async check or fills mResult itself and calls stopWaiting, and the task
 * callbacks also store mResult. executeUI passes on the URL that execute stored in deviceCheckURL,
 * so execute has to run first. Only a successful result copies the states into authInfo and moves
 * to the next optional state.
 */
package com.pelvaro.MAM.Android.ManagedAppHelper;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventHandler;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.DSDeviceStateCheckTask;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceStateCheckTaskResult;
import com.pelvaro.client.pnagent.AsyncTaskLauncher;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class AuthStateDeviceCheck extends AuthState implements DSDeviceStateCheckTask.DSDeviceStateCheckTaskCallback {
   private static final String TAG = "DeviceCheck";
   private static final int TIMEOUT_MS = (30 *1000);
   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; a longer gap since the last launch
    * triggers a policy fetch.
    */
   private static final int DAY_IN_MILLISECONDS = (24 * 60 * 60 * 1000);

   private boolean mbSuccess;
   private URL deviceCheckURL;
   private DSDeviceStateCheckTaskResult mResult;

   public void execute(AuthenticateToStoreThread instance,IAuthHandler handler)
   {
      mResult = null;
      mbSuccess = false;

      // Both states start as Unknown, so a missing or malformed URL, a timeout or a failed check
      // leaves them Unknown in authInfo and in the log below.
      instance.mParams.authInfo.deviceState = DeviceAndAppStateResult.DeviceState.Unknown;
      instance.mParams.authInfo.appState = DeviceAndAppStateResult.AppState.Unknown;
      try
      {
         deviceCheckURL = DeviceManagementUtility.getDeviceStateCheckAddress(instance.mParams.authInfo.wProfileData);
         if(deviceCheckURL != null)
         {
            synchronized(mObject)
            {
               handler.doDeviceCheck(instance);
               waitHere(TIMEOUT_MS);
            }

            // A timeout leaves mResult null, and then neither the next state nor bDeviceCheck is
            // changed here.
            if(mResult != null){
               if (mbSuccess && mResult.asyncTaskResult == AsyncTaskStatus.StatusSuccess) 
               {
                  // device check complete
                  instance.mParams.bDeviceCheck = false;

                  instance.mParams.authInfo.deviceState = mResult.deviceState;
                  instance.mParams.authInfo.appState = mResult.appState;
                  instance.setNextOptionalAuthState();
               }
               else
               {
                  // something has gone wrong
                  instance.mParams.bDeviceCheck = instance.setAsyncTaskResult(mResult);
               }
            }
         }
      } catch (MalformedURLException e)
      {
         // A malformed address is only printed; both states stay Unknown.
         e.printStackTrace();
      }

      Log.d(TAG, "Device State = " + instance.mParams.authInfo.deviceState);
      Log.d(TAG, "AppState = " + instance.mParams.authInfo.appState);
   }

   public void executeUI(final Activity activity, final ProfileData profileData, 
                                                  final int deviceManagementId,
                                                  final String pkgId,
                                                  final AsyncTaskEventHandler handler, 
                                                  final ProfileDatabase db, 
                                                  final String pkgName) {

      boolean bError = true;

      // A device-management id of -1 or a null package id counts as not under management, and the
      // else branch treats the app as enabled on an OK device.
      if ((deviceManagementId != -1) && (pkgId != null))
      {
         final String deviceId = db.getDeviceId(deviceManagementId);

         long lLastAppLaunchTime = db.getMAMLastAppLaunchTime(pkgName);
         Calendar cal = Calendar.getInstance();
         final long lCurrentTime = cal.getTimeInMillis();
         boolean performGetPolicies = false;
         // Example: a last launch 25 hours ago gives 90,000,000 > 86,400,000, so new policies are
         // requested and the launch time is updated.
         if((lCurrentTime -lLastAppLaunchTime) > DAY_IN_MILLISECONDS)
         {
            performGetPolicies = true;
         }

         //Update new time, if getting new policies
         if(performGetPolicies)
         {
            db.updateMAMLastAppLaunchTime(pkgName);
         }
         // An empty device id leaves bError true, so a NotFound result is built below.
         if (!TextUtils.isEmpty(deviceId))
         {
            AsyncTaskLauncher.launchDSDeviceStateCheckWithDeviceAndAppIdAsyncTask(profileData, deviceCheckURL,
                  deviceId, pkgId, performGetPolicies, handler, this);
            bError = false;

            // The launch time is updated here again whenever the check is launched, whether or not
            // policies were requested.
            db.updateMAMLastAppLaunchTime(pkgName);
         }
      }
      else
      {
         // apps are not under device management and thus become enabled by default..
         Log.d(TAG, "Not under device management : profileId = " + profileData.getProfileRowId());
         // This built success result does not set mbSuccess, so execute passes it to
         // setAsyncTaskResult instead of copying the states.
         mResult = new DSDeviceStateCheckTaskResult();
         mResult.asyncTaskResult = AsyncTaskStatus.StatusSuccess;

         mResult.deviceState = DeviceAndAppStateResult.DeviceState.OK;
         mResult.appState = DeviceAndAppStateResult.AppState.Enable;
         stopWaiting();
         bError = false;
      }

      if (bError) 
      {
         Log.d(TAG, "an error occurred - returning unknown device and app state");
         mResult = new DSDeviceStateCheckTaskResult();
         // StatusDeliveryServicesErrorNotFound with Unknown states makes execute take the
         // setAsyncTaskResult branch.
         mResult.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;
         mResult.deviceState = DeviceAndAppStateResult.DeviceState.Unknown;
         mResult.appState = DeviceAndAppStateResult.AppState.Unknown;
         stopWaiting();
      }
   }

   @Override
   public void onDeviceStateCheckSucceeded(final ProfileData profileData, final DSDeviceStateCheckTaskResult result) {
      mbSuccess = true;
      mResult = result;
      stopWaiting();
   }

   @Override
   public void onDeviceStateCheckFailedOrCancelled(final ProfileData profileData, final DSDeviceStateCheckTaskResult result) {
      // mbSuccess stays false, so execute passes this result to setAsyncTaskResult whatever its
      // status.
      mResult = result;
      stopWaiting();
   }
}
