/*
 * Queries the device-management service in the background for this device's state, and optionally
 * the app's state, then reports the outcome through a completion callback. The runtime type of the
 * parameter object chooses the query: device plus app id, device id alone, or device token. Each
 * query runs with the profile's HTTP client. Every caught exception becomes an AsyncTaskStatus on
 * the result, and onPostExecute routes that status to the success or the failure/cancel callback.
 * A UI sink is optional and, when present, receives a cancel hook that aborts the task and reports
 * StatusUserCancelled.
 */
package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks;

import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDevicStateCheckTaskParams;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithDeviceAndAppIdParams;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithDeviceIdParams;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDeviceStateCheckTaskWithTokenParams;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceStateCheckTaskResult;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;

/**
 *The DSDeviceStateCheckTask class asynchronously checks the current state of the device
 * which the app is running on.
 *
 */


public class DSDeviceStateCheckTask extends IAsyncTask.DefaultDelegate<DSDevicStateCheckTaskParams, Void, DSDeviceStateCheckTaskResult> {

    private static final String TAG = "DSDeviceStateCheckTask";
    //Callback for updating the UI.
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    //Callback when the task is completed (with success or failed).
    private DSDeviceStateCheckTaskCallback m_completionCallback;
    //Profile data.
    private ProfileData m_profileData;

    /**
     * Constructs DSDeviceStateCheckTask with the UI and completion callback methods as a parameter.
     * */

    public DSDeviceStateCheckTask(ProfileData profileData,
                                  AsyncTaskEventSinks.UIEventSink installerUICallback,
                                  DSDeviceStateCheckTaskCallback completionCallback) {
        m_uiCallback = installerUICallback;
        m_completionCallback = completionCallback;
        m_profileData = profileData;
    }

    @Override
    public void onPreExecute(final IAsyncTask<DSDevicStateCheckTaskParams, Void, DSDeviceStateCheckTaskResult> task)
    {
        Log.d(TAG, "onPreExecute");
        // The UI sink may be null here. In that case no cancel hook is registered and the task can
        // only finish through onPostExecute.
        if (null != m_uiCallback)
        {
            //Notify the UI.On cancel update the state of the task to cancelled and call the complete callback.
            m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
                @Override
                public void onCancelled() {
                    // The cancel path builds its own StatusUserCancelled result and calls the
                    // failure callback directly instead of relying on onPostExecute.
                    task.cancel(true);
                    DSDeviceStateCheckTaskResult result =  new DSDeviceStateCheckTaskResult();
                    result.asyncTaskResult = AsyncTaskStatus.StatusUserCancelled;
                    m_completionCallback.onDeviceStateCheckFailedOrCancelled(m_profileData, result);
                }
            }, true);
        }
    }

    @Override
    public DSDeviceStateCheckTaskResult doInBackground(
            IAsyncTask<DSDevicStateCheckTaskParams, Void,
                    DSDeviceStateCheckTaskResult> task, DSDevicStateCheckTaskParams... param)
    {
        Log.d(TAG, "doInBackground entry");
        long currentTime = System.currentTimeMillis();

        DSDeviceStateCheckTaskResult result = new DSDeviceStateCheckTaskResult();
        // Starting status is failure, so an unrecognised parameter type or any path that never
        // sets success reports a failed state check.
        result.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceStateCheckFailed;

        // Only the first parameter is used, and empty varargs throw ArrayIndexOutOfBoundsException
        // here.
        DSDevicStateCheckTaskParams stateCheckTaskParams =  param[0];

        try
        {

            // The parameter types are tested in this order and the first match wins, so only one
            // query is made per run.
            if (stateCheckTaskParams instanceof DSDeviceStateCheckTaskWithDeviceAndAppIdParams) {

                final DSDeviceStateCheckTaskWithDeviceAndAppIdParams params = (DSDeviceStateCheckTaskWithDeviceAndAppIdParams) stateCheckTaskParams;

                DeviceAndAppStateResult status =
                        DeviceManagementUtility.getDeviceAndAppStatusUsingDeviceId(m_profileData.m_httpClient, params.deviceCheckURL, params.deviceId, params.appId, params.bFirtTimeLaunch);
                // Both device and app state are copied into the result. The other branches fill
                // only deviceState, leaving appState at its default.
                result.deviceState = status.deviceState;
                result.appState = status.appState;
                // Success is set only after the query returns. If it throws, the state fields stay
                // unset and a catch block picks the status.
                result.asyncTaskResult = AsyncTaskStatus.StatusSuccess;
            }
            else if (stateCheckTaskParams instanceof DSDeviceStateCheckTaskWithDeviceIdParams)
            {
                final DSDeviceStateCheckTaskWithDeviceIdParams params = (DSDeviceStateCheckTaskWithDeviceIdParams) stateCheckTaskParams;

                result.deviceState =  DeviceManagementUtility.getDeviceStatusUsingDeviceId(m_profileData.m_httpClient, params.deviceCheckURL, params.deviceId);
                result.asyncTaskResult = AsyncTaskStatus.StatusSuccess;

            }
            else if (stateCheckTaskParams instanceof DSDeviceStateCheckTaskWithTokenParams)
            {
                final DSDeviceStateCheckTaskWithTokenParams params = (DSDeviceStateCheckTaskWithTokenParams) stateCheckTaskParams;

                result.deviceState =  DeviceManagementUtility.getDeviceStatusUsingDeviceToken(m_profileData.m_httpClient, params.deviceCheckURL, params.deviceToken);
                result.asyncTaskResult = AsyncTaskStatus.StatusSuccess;

            }
            else {
                // Falls through with the default StatusErrorDeviceStateCheckFailed, so
                // onPostExecute routes to the failure callback.
                Log.e(TAG, "Invalid input param type");
            }
        }
        catch (IllegalArgumentException iae)
        {
            iae.printStackTrace();
            // A bad argument gets the same status as the default failure, so callers cannot tell
            // the two apart.
            result.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceStateCheckFailed;
        }
        catch (ClientProtocolException cpe)
        {
            cpe.printStackTrace();
            // Here a ClientProtocolException maps to StatusErrorOther, while the registration and
            // update tasks map it to StatusIOException.
            result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        }
        catch (IllegalStateException ise)
        {
            ise.printStackTrace();
            result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        }
        catch (SSLException ssle)
        {
            // SSLException is an IOException and must be caught before the general IOException
            // handler. The exception is stored on the result so callers can inspect it.
            result.storeException(ssle);
            ssle.printStackTrace();
            // Example: a handshake failure caused by CertificateRejectedByUserException gives
            // StatusSSLCertificateRejected, while any other SSL failure gives StatusSSLException.
            if (ssle.getCause() instanceof CertificateRejectedByUserException)
            {
                Log.d(TAG, "Certificate rejected by user");
                result.asyncTaskResult = AsyncTaskStatus.StatusSSLCertificateRejected;
            }
            else
            {
                result.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
        }
        catch (DeliveryServicesException e)
        {
            e.printStackTrace();
            // The exception supplies its own status code, which becomes the task result unchanged.
            result.asyncTaskResult = e.getErrorCode();
        }
        Log.d(TAG, "doInBackground time = " + (System.currentTimeMillis() - currentTime) + " ms");
        return result;
    }

    @Override
    public void onPostExecute(IAsyncTask<DSDevicStateCheckTaskParams, Void, DSDeviceStateCheckTaskResult> async_task,
                              DSDeviceStateCheckTaskResult result) {
        Log.d(TAG, "onPostExecute status: " + result.asyncTaskResult.name());
        // Only StatusSuccess reaches the success callback. Every other status, including the
        // untouched default, goes to the failure callback.
        if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess)
        {
            //Device state check is success. Call the callback method.
            m_completionCallback.onDeviceStateCheckSucceeded(m_profileData, result);
        }
        else
        {
            //Device state check has failed. Call the callback method.
            m_completionCallback.onDeviceStateCheckFailedOrCancelled(m_profileData, result);
        }

    }

    //callback interface for device state check task.
    public interface DSDeviceStateCheckTaskCallback
    {
        //Call back called on device state check success.
        void onDeviceStateCheckSucceeded(ProfileData profileData, DSDeviceStateCheckTaskResult result);

        //Call back called on device state check failed/cancelled.
        void onDeviceStateCheckFailedOrCancelled(ProfileData profileData, DSDeviceStateCheckTaskResult result);
    }

}
