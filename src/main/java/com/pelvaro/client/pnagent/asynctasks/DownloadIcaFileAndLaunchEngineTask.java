/*
 * Downloads the ICA launch file for one app on a background thread and passes it to the completion
 * callback. onPreExecute registers a cancel hook with the UI sink. doInBackground picks the launch
 * URL and credentials and posts a launch request through getIcaFileStream. createIcaFileFromStream
 * then turns the response into an ICA file and applies credentials and launch settings to it. Both
 * helpers record failures in the shared result.taskResult, and onPostExecute chooses the success
 * or failure callback from that status. m_profileData supplies the HTTP client and is handed back
 * to every completion callback.
 */
package com.pelvaro.client.pnagent.asynctasks;

import android.util.Log;

import com.pelvaro.client.ClientName;
import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.authmanager.accessgateway.AccessGatewayInformation;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.AppLaunchParameters;
import com.pelvaro.client.pnagent.IcaFileFactory;
import com.pelvaro.client.pnagent.JSPUtils;
import com.pelvaro.client.pnagent.PNAgentUtil;
import com.pelvaro.client.pnagent.asynctasks.results.AsyncTaskResult;
import com.pelvaro.client.pnagent.asynctasks.results.DownloadIcaFileResult;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.codec.Ctx1Codec;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.networking.XMLRequestBuilder;
import com.pelvaro.client.pnagent.networking.XenAppServices;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.io.InputStream;
import java.net.URL;

public class DownloadIcaFileAndLaunchEngineTask extends IAsyncTask.DefaultDelegate<AppLaunchParameters, Void, DownloadIcaFileResult> 
{
	private static final String TAG = "DownloadIcaFileAndLaunchEngineTask";
    
    ////////////////////////////UI INVOKED CALLBACKS-executes on UI thread///////////////////////////////////////
    AsyncTaskEventSinks.UIEventSink m_uiCallback;

    /**
     * Supplies the HTTP client used for the download and is passed back unchanged to each
     * completion callback.
     */
    private ProfileData m_profileData; 
    
    ///////////////// FINAL COMPLETION CALLBACK-INVOKED ON UI THREAD//////////////////////////////
    AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks m_completionCallback;
    
    public DownloadIcaFileAndLaunchEngineTask
    (
    		AsyncTaskEventSinks.UIEventSink uiCallback,
    		AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks completionCallback,
    		ProfileData profileData
    )
    {
    	m_uiCallback = uiCallback;
    	m_completionCallback = completionCallback;
    	m_profileData = profileData;
    }
    
    /**
     * The cancel hook cancels the task with interrupt set to true and reports the cancellation,
     * with the profile data, through the completion callback.
     */
    @Override public void onPreExecute(final IAsyncTask<AppLaunchParameters, Void, DownloadIcaFileResult> task) 
    {
    	Log.v(TAG, "onPreExecute");
    	//notify ui thread
    	AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback = new AsyncTaskEventSinks.AsyncTaskCancelCallback() 
    	{
    		@Override	public void onCancelled() 
    		{
    			task.cancel(true);
    			m_completionCallback.onDownloadIcaFileAndLaunchEngineTaskCancelled(m_profileData);
    		}
    	};
    	m_uiCallback.onAysncTaskPreExecute(this, cancelCallback, true);
    }
    
    
    /**
     * Only params[0] is read, so extra parameters are ignored.
     */
    @Override
    public DownloadIcaFileResult doInBackground(final IAsyncTask<AppLaunchParameters, Void, DownloadIcaFileResult> task, AppLaunchParameters... params) 
    {
    	long l1 = System.currentTimeMillis();
    	
    	DownloadIcaFileResult result = new DownloadIcaFileResult();
    	
    	AppLaunchParameters p = params[0];
    	
    	URL url = null;
    	
    	// Smart card launches go to the separate smart card launch URL from the config parser.
    	if(p.bUsingSmartCard)
    	{
    		url = p.configXmlParser.getSCLaunchURL();
    	}
    	else
    	{
    		url = p.configXmlParser.getLaunchURL();
    	}
    	
        // With smart card auth, the user name, password and domain are all blanked, so both the
        // launch request and the ICA file get empty credentials. Otherwise the parameter values
        // are used as given.
        String username =  p.bUsingSmartCard ? "" : p.userName;
        char[] password = p.bUsingSmartCard ? "".toCharArray() : p.password; 
        String domain = p.bUsingSmartCard ? "" : p.domain;
    	
        Log.v(TAG,"doInBackground appInName = " + p.app.getInName() + " launchurl = " + url.toExternalForm());	        
    	
        // result.taskResult is passed down so the download step can record its own failure status.
        // For example, when no local IP is found, the status becomes StatusUnknownLocalIP and the
        // returned stream is null.
        InputStream is = getIcaFileStream
    	(
        	p.app.getInName(),
    		url,
    		p.configXmlParser.isJspServer(),
    		m_profileData.m_httpClient, 
	        p.agInfo, 
	        username, 
	        password, 
	        domain,
	        ClientName.getInstance().getClientName(),
	        PNAgentUtil.getLocalIPAddress(),
	        result.taskResult
	    );
		
	    // With no stream, icaFile stays unset and onPostExecute acts on whatever status the
	    // download step wrote.
	    if (is != null) 
	    {
	    	result.icaFile = createIcaFileFromStream(
	    		is, 
	    		username, 
	    		password, 
	    		domain, 
	    		url, 
	    		p.longCmdLine, 
	    		p.cdmFtaMountPoint, 
	    		p.bRespectLongCmdLine, 
	    		p.bFtaAppLaunch,
	    		result.taskResult
	    	);
	    	// The stream is closed only after the ICA file has been built from it.
	    	Util.closeInputStream(is);
	    }
	    
	    long l2 = (System.currentTimeMillis() - l1);
	    
	    Log.d(TAG,"doInBackground time = " + l2 + " ms");
	    
	    return result;
    }
    
    /**
     * Only StatusSuccess leads to the success callback with the ICA file. Every other status goes
     * to the failure callback, including StatusIOException and StatusInvalidICAFileReceived set
     * while building the file.
     */
    @Override
    public void onPostExecute(final IAsyncTask<AppLaunchParameters, Void, DownloadIcaFileResult> task, final DownloadIcaFileResult result) 
    {
    	AsyncTaskStatus taskResult = result.taskResult.getTaskCompletionStatus();
    		
    	Log.v(TAG,"onPostExecute taskResult = " + taskResult);

    	if (AsyncTaskStatus.StatusSuccess == taskResult )    		
    	{
			m_completionCallback.onDownloadIcaFileAndLaunchEngineTaskSuccess(result.icaFile, m_profileData);
    	}
    	else
    	{
    		m_completionCallback.onDownloadIcaFileAndLaunchEngineTaskFailure(taskResult, m_profileData);
    	}
    }
    
    /**
     * Download ICA file. 
     * <br>ALWAYS called on background thread!!!!
     * @param appName cdm app name
     * @param url Launch url
     * @param bJsp indicates JSP server
     * @param httpClient HTTP client
     * @param agInfo gateway info
     * @param userName username
     * @param password password
     * @param domain domain
     * @param clientName client name
     * @param clientAddr client ip address
     * @param result receives the task completion status
     * @return InputStream ICA file stream
     */
    private static InputStream getIcaFileStream
    (
    		String appName,
    		final java.net.URL url,
            boolean bJsp,
            final HttpClientHelper.IExtendedHttpClient httpClient,
            AccessGatewayInformation agInfo,
            String userName,
            char[] password,
            
            String domain, 
            String clientName, 
            String clientAddr, 
            AsyncTaskResult result
    ) 
    {
	    InputStream is = null;
	    // The local address is fetched here only to check that one exists. The clientAddr argument
	    // is what goes into the request. With no address, no request is sent.
	    String local_ip = PNAgentUtil.getLocalIPAddress();
	    if (local_ip != null) 
	    {
	        // The password is encoded with Ctx1Codec before it is embedded in the XML request
	        // body.
	        String body = XMLRequestBuilder.buildRequestForAppLaunchEx
	        (
	        		appName, 
	        		userName, 
	        		new String(Ctx1Codec.encodeArray(password)), 
	        		domain, 
	        		clientName, 
	        		clientAddr
	        );
	        String contentType= "text/xml";
	        // For a JSP server, the finished XML body is re-encoded by JSPUtils and sent as
	        // form-urlencoded instead of text/xml.
	        if (bJsp) 
	        {
	            body = JSPUtils.EncodeForJSP(body);
	            contentType= "application/x-www-form-urlencoded";
	        }
	        
	        is = XenAppServices.getIcaFile(httpClient, url, body, contentType, agInfo, result);
	    } 
	    else 
	    {
	        result.setTaskCompletionStatus(AsyncTaskStatus.StatusUnknownLocalIP);
	    }
	    // This is null on the no-local-IP path, and otherwise whatever XenAppServices returned.
	    return is;
    }
    

	/**
	 * Creates the ICA file from the stream and applies credentials and launch settings to it.
	 * @param result Receives result of call
	 * @return the ICA file, or null if it is not valid
	 */
	private static String createIcaFileFromStream 
	(
	    InputStream is,
	    String userName,
	    char[] password,
        String domain,
        URL launchUrl,
        String longCmdLine,
        String cdmFtaMountPoint,
        boolean bRespectLongCmdLine,
        boolean isFtaAppLaunch,
        AsyncTaskResult result
	) 
	{
	    // The returned string is the path that every later IcaFileFactory call edits in place.
	    String icaFilePath = IcaFileFactory.createICAFileFromStream( is );
	    
	    // A null or empty path sets StatusIOException and is returned as it is, so the caller may
	    // receive an empty string rather than null.
	    if (null == icaFilePath || icaFilePath.isEmpty())
	    {
	    	result.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);
	        return icaFilePath;
	    }
	    
	    // Edits are applied in a fixed order: credentials and launch URL first, then the FTA flag,
	    // then the optional command line and mount point.
	    if (IcaFileFactory.icaFileContainsWfClientSection(icaFilePath)) 
	    {
	    	IcaFileFactory.modifyICAFileCreds
	    	(
	            icaFilePath, 
	            userName, 
	            password, 
	            domain, 
	            launchUrl.toExternalForm()
	        );
	    	
	    	IcaFileFactory.setIsFTALaunch(icaFilePath, isFtaAppLaunch);
	
	        // The long command line replaces the file's command line only when bRespectLongCmdLine
	        // is set.
	        if (bRespectLongCmdLine) 
	        {
	            IcaFileFactory.modifyICACommandLine(icaFilePath, longCmdLine);
	
	        }
	
	        // The mount point is written only for FTA launches, the same flag already stored in
	        // the file above.
	        if (isFtaAppLaunch) 
	        {
	            IcaFileFactory.setCdmFtaMountPoint(icaFilePath, cdmFtaMountPoint);
	
	        }
	    } else {
            Log.v(TAG, "wfclient section not found in file-this is not a valid ICA file");
            // Clearing the path together with StatusInvalidICAFileReceived makes onPostExecute
            // take the failure branch.
            icaFilePath = null;
            result.setTaskCompletionStatus(AsyncTaskStatus.StatusInvalidICAFileReceived);
        }
        
	
	    // On the valid path the status is not touched here. It keeps the value set by the download
	    // step.
	    return icaFilePath;
	}
}
