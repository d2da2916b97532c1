/*
 * Sends updated device properties for a known device id to the device-management endpoint on a
 * background thread. The endpoint URL and service token come from the profile's storefront
 * information, while the device id and the properties object come from the task parameters.
 * DeviceManagementUtility.updateDevice does the request, and each exception type is turned into an
 * AsyncTaskStatus. onPostExecute routes the result to the success or failure callback. The UI sink
 * receives a cancel hook that cancels the task and reports StatusUserCancelled directly.
 */
package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.devicemanagement.DevicePropertiesDto;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDeviceUpdateTaskParams;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceUpdateTaskResult;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;

/**
 * The DSDeviceUpdateTask updates the device properties at the device management endpoint.
 */


public class DSDeviceUpdateTask extends IAsyncTask.DefaultDelegate<DSDeviceUpdateTaskParams, Void, DSDeviceUpdateTaskResult> {

    private static final String TAG = "DSDeviceUpdateTask";
    //Callback for updating the UI.
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    //Callback when the task is completed (with success or failed).
    private DSDeviceUpdateTaskCallback m_completionCallback;
    //Profile data.
    private ProfileData m_profileData;

    /**
     * Constructs DSDeviceUpdateTask with the UI and completion callback methods as a parameter.
     * */
    public DSDeviceUpdateTask(ProfileData profileData, AsyncTaskEventSinks.UIEventSink uiCallback,
                                    DSDeviceUpdateTaskCallback  completionCallback)
    {
        m_profileData = profileData;
        m_uiCallback = uiCallback;
        m_completionCallback = completionCallback;
    }

    @Override
    public void onPreExecute(final IAsyncTask<DSDeviceUpdateTaskParams, Void, DSDeviceUpdateTaskResult> task)
    {
        // m_uiCallback is dereferenced without a check, so this task requires a non-null UI sink.
        Log.d(TAG, "onPreExecute");
        //Notify the UI.On cancel update the state of the task to cancelled and call the complete callback.
        m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
            @Override
            public void onCancelled() {
                // The cancel path reports StatusUserCancelled straight to the failure callback,
                // independent of onPostExecute.
                task.cancel(true);
                DSDeviceUpdateTaskResult result =  new DSDeviceUpdateTaskResult();
                result.asyncTaskResult = AsyncTaskStatus.StatusUserCancelled;
                m_completionCallback.onDeviceUpdateFailedOrCancelled(m_profileData, result);
            }
        }, true);
    }

    @Override
    public DSDeviceUpdateTaskResult doInBackground(
            IAsyncTask<DSDeviceUpdateTaskParams, Void,
                    DSDeviceUpdateTaskResult> task, DSDeviceUpdateTaskParams... param)
    {

        Log.d(TAG, "doInBackground entry");
        long currentTime = System.currentTimeMillis();

        DSDeviceUpdateTaskResult result = new DSDeviceUpdateTaskResult();
        // The starting status is StatusErrorDeviceRegistrationFailed, the same value the
        // registration task uses. An early return or an unreplaced result therefore reports that
        // status.
        result.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceRegistrationFailed;

        // Only the first parameter is read, and an empty varargs array throws here.
        DSDeviceUpdateTaskParams params =  param[0];
        final StorefrontInformation dsAuthInfo = m_profileData.m_dsInfo;

        final URL deviceManagementEndpointAddress = dsAuthInfo.deviceMgmtInfo.deviceManagementEndpointAddress;
        RequestTokenResponse  deviceManagementServiceToken = dsAuthInfo.deviceManagementToken;

        final String deviceId = params.deviceID;

        // TextUtils.isEmpty rejects both a null and an empty device id, so no request is made
        // without a usable id or endpoint.
        if ((null == deviceManagementEndpointAddress) || (TextUtils.isEmpty(deviceId)))
        {
            //Nothing to update.
            Log.d(TAG, "doInBackground time = " + (System.currentTimeMillis() - currentTime) + " ms");
            return result;
        }

        //Get the device properties
        DevicePropertiesDto deviceProperties = params.deviceProperties;

        try
        {
            // The caller's properties object is sent as given, with no null check here. On success
            // the utility's result replaces the default object.
            result =
                    DeviceManagementUtility.updateDevice(m_profileData.m_httpClient, deviceManagementEndpointAddress, deviceManagementServiceToken,
                            dsAuthInfo.agAuthInfo, deviceId, deviceProperties);
        }
        catch (ClientProtocolException cpe)
        {
            Throwable t = cpe.getCause();
            // Only a redirect loop wrapped as the cause of a ClientProtocolException gets the
            // special handling below.
            if (t instanceof CircularRedirectException) {
                Log.v(TAG, "CircularRedirectException  with message " + t.getLocalizedMessage());
                // Example: with bUsingAG true and a rewrite mode other than NoRewrite, a redirect
                // loop yields StatusErrorInvalidAGCookie. Otherwise it yields StatusIOException.
                if (dsAuthInfo.agAuthInfo.bUsingAG && dsAuthInfo.agAuthInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite)
                {
                    result.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidAGCookie;
                }
                else
                {
                    result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
                }
            }
            else
            {
                Log.v(TAG, "Caught ClientProtocolException");
                result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
            }
            cpe.printStackTrace();
        }
        catch (IllegalStateException ise)
        {
            ise.printStackTrace();
            result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        }
        catch (IOException ioe)
        {
            // Covers IOExceptions other than ClientProtocolException, which is a subclass and
            // therefore must keep its earlier catch.
            ioe.printStackTrace();
            result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
        }
        catch (TransformerException e)
        {
            e.printStackTrace();
            // XML transform and parser-configuration failures both map to StatusSAXException.
            result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
            result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
        }
        catch (DeliveryServicesException e)
        {
            e.printStackTrace();
            // The exception supplies its own status code, passed through as the result.
            result.asyncTaskResult = e.getErrorCode();
        }  catch (URISyntaxException e) {
            e.printStackTrace();
            result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        }

        Log.d(TAG, "doInBackground time = " + (System.currentTimeMillis() - currentTime) + " ms");
        return result;
    }


    @Override
    public void onPostExecute(IAsyncTask<DSDeviceUpdateTaskParams, Void, DSDeviceUpdateTaskResult> async_task,
                              DSDeviceUpdateTaskResult result) {
        Log.d(TAG, "onPostExecute status: " + result.asyncTaskResult.name());
        // Only StatusSuccess counts as success. Any other status, including the default, goes to
        // the failure callback.
        if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess)
        {
            //Device update is success. Call the callback method.
            m_completionCallback.onDeviceUpdateSucceeded(m_profileData, result);
        }
        else
        {
            //Device update has failed. Call the callback method.
            m_completionCallback.onDeviceUpdateFailedOrCancelled(m_profileData, result);
        }
    }

    //callback interface for device update task.
    public interface DSDeviceUpdateTaskCallback
    {
        //Call back called on device update success.
        void onDeviceUpdateSucceeded(ProfileData profileData, DSDeviceUpdateTaskResult result);

        //Call back called on device update failed/cancelled.
        void onDeviceUpdateFailedOrCancelled(ProfileData profileData, DSDeviceUpdateTaskResult result);
    }
}
