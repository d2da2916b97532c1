/*
 * Registers this device with the device-management endpoint on a background thread, as a delegate
 * driven through an IAsyncTask lifecycle. onPreExecute gives the UI sink a cancel hook, and
 * doInBackground reads the endpoint URL and service token from the profile's storefront
 * information. It builds device properties from the device token, calls
 * DeviceManagementUtility.registerDevice and turns each exception type into an AsyncTaskStatus.
 * onPostExecute sends the result to the success or failure callback. The profile data and
 * completion callback given to the constructor are shared by every phase and handed back unchanged
 * to whichever callback fires.
 */
package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks;

import android.os.Build;
import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.authmanager.storefront.StorefrontInformation;
import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementUtility;
import com.pelvaro.client.deliveryservices.devicemanagement.DevicePropertiesDto;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params.DSDeviceRegistrationTaskParams;
import com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results.DSDeviceRegistrationTaskResult;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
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
 * DSDeviceRegistrationTask performs the device registration with the device management endpoint.
 */

public class DSDeviceRegistrationTask extends IAsyncTask.DefaultDelegate<DSDeviceRegistrationTaskParams, Void, DSDeviceRegistrationTaskResult> {

    private static final String TAG = "DSDeviceRegistrationTask";
    /**
     * Fixed device type written as the first field of every DevicePropertiesDto built by
     * getDeviceProperties.
     */
    private static final String DEVICE_TYPE = "Android";
    //Callback for updating the UI.
    private  AsyncTaskEventSinks.UIEventSink m_uiCallback;
    //Callback when the task is completed (with success or failed).
    private  DSDeviceRegistrationTaskCallback m_completionCallback;
    //Profile data.
    private  ProfileData m_profileData;

    /**
     * Constructs DSDeviceRegistrationTask with the UI and completion callback methods as a parameter.
     * */
    public DSDeviceRegistrationTask(ProfileData profileData, AsyncTaskEventSinks.UIEventSink uiCallback,
                                    DSDeviceRegistrationTaskCallback  completionCallback)
    {
        m_profileData = profileData;
        m_uiCallback = uiCallback;
        m_completionCallback = completionCallback;
    }

    @Override
    public void onPreExecute(final IAsyncTask<DSDeviceRegistrationTaskParams, Void, DSDeviceRegistrationTaskResult> task)
    {
        // m_uiCallback is used here without a null check, so this task needs a non-null UI sink.
        Log.d(TAG, "onPreExecute");
        //Notify the UI.On cancel update the state of the task to cancelled and call the complete callback.
         m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback() {
            @Override
            public void onCancelled() {
                // Cancelling passes true to task.cancel and reports StatusUserCancelled straight
                // to the failure callback from here, not through onPostExecute's status routing.
                task.cancel(true);
                DSDeviceRegistrationTaskResult result =  new DSDeviceRegistrationTaskResult();
                result.asyncTaskResult = AsyncTaskStatus.StatusUserCancelled;
                    m_completionCallback.onDeviceRegistrationFailedOrCancelled(m_profileData, result);
            }
        }, true);
    }

    @Override
    public DSDeviceRegistrationTaskResult doInBackground(
            IAsyncTask<DSDeviceRegistrationTaskParams, Void,
                    DSDeviceRegistrationTaskResult> task, DSDeviceRegistrationTaskParams... param)
    {

        Log.d(TAG, "doInBackground entry");
        long currentTime = System.currentTimeMillis();

        DSDeviceRegistrationTaskResult result = new DSDeviceRegistrationTaskResult();
        // Failure is the starting status, so the early return and any path that never overwrites
        // it report a failed registration.
        result.asyncTaskResult = AsyncTaskStatus.StatusErrorDeviceRegistrationFailed;

        // Only the first parameter is read, and an empty varargs array throws
        // ArrayIndexOutOfBoundsException here.
        DSDeviceRegistrationTaskParams params =  param[0];
        final StorefrontInformation dsAuthInfo = m_profileData.m_dsInfo;

        final URL deviceManagementEndpointAddress = dsAuthInfo.deviceMgmtInfo.deviceManagementEndpointAddress;
        // Only the endpoint address and device token are checked below, so the service token goes
        // to registerDevice as found, even if null.
        RequestTokenResponse  deviceRegistartionServiceToken = dsAuthInfo.deviceManagementToken;

        final String deviceToken = params.deviceToken;

        // With no endpoint or no device token, no network call is made and the default failed
        // status is returned.
        if ((null == deviceManagementEndpointAddress) || (null == deviceToken))
        {
            //Nothing to register with.
            Log.d(TAG, "doInBackground time = " + (System.currentTimeMillis() - currentTime) + " ms");
            return result;
        }

        //Get the device properties
        DevicePropertiesDto deviceProperties = DSDeviceRegistrationTask.getDeviceProperties(deviceToken);

        try
        {
           // On success the result object built by registerDevice replaces the default one. If it
           // throws, the default object is kept and only its status is changed by the matching
           // catch.
           result =  
                DeviceManagementUtility.registerDevice(m_profileData.m_httpClient, deviceManagementEndpointAddress, deviceRegistartionServiceToken,
                        dsAuthInfo.agAuthInfo, deviceToken, deviceProperties);
        }
        catch (ClientProtocolException cpe)
        {
            Throwable t = cpe.getCause();
            // A redirect loop is detected only as the cause of a ClientProtocolException. Any
            // other cause is treated as a plain IO failure.
            if (t instanceof CircularRedirectException) {
                Log.v(TAG, "CircularRedirectException  with message " + t.getLocalizedMessage());
                // Example: with bUsingAG true and a rewrite mode other than NoRewrite, a redirect
                // loop yields StatusErrorInvalidAGCookie. If either condition fails, it yields
                // StatusIOException.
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
            // Reached only for IOExceptions other than ClientProtocolException, which is a
            // subclass and so must be caught first. Swapping the two catches would make the
            // earlier one unreachable and fail to compile.
            ioe.printStackTrace();
            result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
        }
        catch (TransformerException e)
        {
            e.printStackTrace();
            // Both XML processing failures, here and for ParserConfigurationException below, map
            // to the same StatusSAXException.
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
            // The exception carries its own status code, which is passed through as the task
            // result.
            result.asyncTaskResult = e.getErrorCode();
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
            result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
        }

        Log.d(TAG, "doInBackground time = " + (System.currentTimeMillis() - currentTime) + " ms");
        return result;
    }

    /**
     * @return DevicePropertiesDto with the device properties
     * */
    private static DevicePropertiesDto getDeviceProperties(String hashedDeviceToken){
       // Properties are the fixed type, the hardware model from Build.MODEL, the OS version, and
       // the token as given.
       return  new DevicePropertiesDto(DEVICE_TYPE, android.os.Build.MODEL, StoreFrontUtilities.getCurrentOSVersion(), hashedDeviceToken);
    }

    @Override
    public void onPostExecute(IAsyncTask<DSDeviceRegistrationTaskParams, Void, DSDeviceRegistrationTaskResult> async_task,
                              DSDeviceRegistrationTaskResult result) {
        Log.d(TAG, "onPostExecute status: " + result.asyncTaskResult.name());
        // Only StatusSuccess counts as success. Every other status, including the untouched
        // default, goes to the failure callback.
        if (result.asyncTaskResult == AsyncTaskStatus.StatusSuccess)
        {
            //Device registration is success. Call the callback method.
            m_completionCallback.onDeviceRegistrationSucceeded(m_profileData, result);
        }
        else
        {
            //Device registration has failed. Call the callback method.
            m_completionCallback.onDeviceRegistrationFailedOrCancelled(m_profileData, result);
        }
    }

    //callback interface for device registration task.
    public interface DSDeviceRegistrationTaskCallback
    {
        //Call back called on device registration success.
        void onDeviceRegistrationSucceeded(ProfileData profileData, DSDeviceRegistrationTaskResult result);

        //Call back called on device registration failed/cancelled.
        void onDeviceRegistrationFailedOrCancelled(ProfileData profileData, DSDeviceRegistrationTaskResult result);
    }
}
