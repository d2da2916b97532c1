/*
 * Sends a password change request for the profile's user on a background thread and forwards the
 * server's result to the completion callback. onPreExecute registers a cancel hook with the UI
 * sink. doInBackground builds the XML request from the profile's user name and domain plus the old
 * and new passwords. It re-encodes the request for JSP servers, adds gateway cookies when
 * applicable, and posts it to the change-password URL from the config. onPostExecute forwards the
 * result without checking it, so the callback handles both success and failure.
 */
package com.pelvaro.client.pnagent.asynctasks;

import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.httputilities.CookieKeyValuePair;
import com.pelvaro.client.pnagent.JSPUtils;
import com.pelvaro.client.pnagent.asynctasks.parameters.PasswordChangeParameters;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.PasswordChangeTaskResult;
import com.pelvaro.client.pnagent.codec.Ctx1Codec;
import com.pelvaro.client.pnagent.networking.XMLRequestBuilder;
import com.pelvaro.client.pnagent.networking.XenAppServices;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

/**
 * Runs a task to change password
 */
public class PasswordChangeTask extends IAsyncTask.DefaultDelegate<PasswordChangeParameters, Void, PasswordChangeTaskResult> 
{
	private static final String TAG = "PasswordChangeTask";
	
    ///////////////////////DEPENDENCY INJECTED CALLBACKS/////////////////////////////////////////////////////////
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    
    //////////////////////CALLBACK THAT NOTIFIES TASK COMPLETION/////////////////////////////////////////////////
    private AsyncTaskCallbackInterfaces.PasswordChangeCallbacks m_completionCallback;

    /////////////////////PROFILE DATA///////////////////////////////////////////////////////////////////////////
    private ProfileData m_profileData;
    
    public PasswordChangeTask
    (
    		AsyncTaskEventSinks.UIEventSink uiCallback,
    		AsyncTaskCallbackInterfaces.PasswordChangeCallbacks completionCallback,
    		ProfileData profileData
    )
    {
    	m_uiCallback = uiCallback;
    	m_completionCallback = completionCallback;
    	m_profileData = profileData;
    }
    
    @Override public void onPreExecute(final IAsyncTask<PasswordChangeParameters, Void, PasswordChangeTaskResult> task) 
    {
    	Log.v(TAG,"onPreExecute");
    	//notify ui thread
    	AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback = new AsyncTaskEventSinks.AsyncTaskCancelCallback() 
    	{
    		@Override	public void onCancelled() 
    		{
    			// Cancelling both stops the task with interrupt set to true and reports the
    			// cancellation with the profile data.
    			task.cancel(true);
    			m_completionCallback.onPasswordChangeTaskCancelled(m_profileData);
    		}
    	};
    	m_uiCallback.onAysncTaskPreExecute(this, cancelCallback, true);
    }
    
    @Override
    public PasswordChangeTaskResult doInBackground(IAsyncTask<PasswordChangeParameters, Void, PasswordChangeTaskResult> task, PasswordChangeParameters... params) 
    { 
        Log.v(TAG,"doInBackground");
    	
    	long l1 = System.currentTimeMillis();
    	
		// Only params[0] is read, and it supplies only the passwords. The user name and domain
		// come from the profile data.
		PasswordChangeParameters p = params[0];
    	
        // Both passwords are encoded with Ctx1Codec before being placed in the request.
        String passwordChangeXmlRequest = XMLRequestBuilder.buildPasswordChangeRequest
        (
        		m_profileData.m_userName,
        		m_profileData.m_domain,
        		new String(Ctx1Codec.encodeArray(p.m_oldPassword)),
        		new String(Ctx1Codec.encodeArray(p.m_newPassword))
        );
        
        //is this a JSP server?
        if(m_profileData.m_configXmlParser.isJspServer()) 
        {
        	// This must run after the XML is fully built, because it re-encodes the whole body.
        	passwordChangeXmlRequest = JSPUtils.EncodeForJSP(passwordChangeXmlRequest);
        }
        
    	// The cookies stay null unless the gateway type differs from -1. In that case they come
    	// from the stored gateway authentication result.
    	CookieKeyValuePair[] cookiesKVPs = null;
        if(m_profileData.m_agInfo.m_agType != -1) 
        {
        	//Use the auth cookies if using Access Gateway
            cookiesKVPs = m_profileData.m_agInfo.m_authResult.getCookies();
        }
        
        // The result object comes straight from XenAppServices and is returned without changes.
        PasswordChangeTaskResult result = XenAppServices.sendChangePasswordInformation
        (
            m_profileData.m_httpClient, 
            m_profileData.m_configXmlParser.getChangePasswordURL(), 
            passwordChangeXmlRequest, 
            cookiesKVPs
        );
        
        long l2 = (System.currentTimeMillis() - l1);
        
        Log.d(TAG,"doInBackground time = " + l2 + " ms");		
        
        return result;
    }


    @Override public void onPostExecute(IAsyncTask<PasswordChangeParameters, Void, PasswordChangeTaskResult> task,final PasswordChangeTaskResult result)
    {
    	Log.v(TAG, "onPostExecute");
		// Every result reaches the same callback, whatever its status.
		m_completionCallback.onPasswordChangeTaskComplete(result, m_profileData);
	}
}
