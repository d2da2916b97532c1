/*
 * Fetches a delivery services site's discovery document, then the endpoint service information
 * that document points to, and puts both into one result for the calling async task.
 * doInBackground builds the discovery URL from the profile's server address and asks
 * ServiceRecordClient for the service record. It then reads the endpoint service URL from that
 * record and passes it to EndpointClient. Every exception the method catches is stored on the
 * result and mapped to an AsyncTaskStatus, so the caller gets a result back instead of a thrown
 * error for those cases. The elapsed time is logged before returning.
 */
package com.pelvaro.client.deliveryservices.asynctasks;

import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.deliveryservices.endpointservice.DSConfigAndEndpointTaskResult;
import com.pelvaro.client.deliveryservices.endpointservice.EndpointClient;
import com.pelvaro.client.deliveryservices.servicerecord.ServiceRecordClient;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

/**
 * Retrieves the endpoint localized configuration and runtime service record
 * firm a delivery services site
 *
 */
public class DSConfigAndEndpointTask extends IAsyncTask.DefaultDelegate<Void, Void, DSConfigAndEndpointTaskResult>
{
	
	private static final String TAG = "DSConfigAndEndpointTask";
	/**
	 * The two suffixes let the discovery path be appended with exactly one slash, whether or not
	 * the server address already ends in one.
	 */
	private static final String DiscoveryDocumentPathSlash = "/discovery";
	private static final String DiscoveryDocumentPath = "discovery";

	/**
	 * Supplies the server address, the HTTP client, the gateway auth info and the device id used
	 * for both requests.
	 */
	private ProfileData m_profileData;
	
	public DSConfigAndEndpointTask(ProfileData pData)
	{
		super();
		m_profileData = pData;
	}
	
    @Override
    public DSConfigAndEndpointTaskResult doInBackground(IAsyncTask<Void, Void, DSConfigAndEndpointTaskResult> task, Void... params)
    {
    	Log.d(TAG, "doInBackground");
    	final long startTime = System.currentTimeMillis();
    	// This object is returned on every path; the catch blocks fill in its status and exception
    	// rather than rethrowing.
    	DSConfigAndEndpointTaskResult result = new DSConfigAndEndpointTaskResult();

    	// Copied before the try so the gateway info is on the result even when a request fails.
    	result.agInfo = m_profileData.m_dsInfo.agAuthInfo;
    	String serverAddress = m_profileData.m_serverAddress;
    	// An address ending "/Store" or "/Store/" becomes ".../Store/discovery", and one already
    	// ending "/discovery" is left unchanged. Only the local copy changes, and m_serverAddress
    	// keeps its original value.
    	if (!serverAddress.endsWith(DiscoveryDocumentPathSlash))
    	{
		    if (!serverAddress.endsWith("/"))
		    {
		    	serverAddress = serverAddress + DiscoveryDocumentPathSlash;
		    }
		    else
		    {
		    	serverAddress = serverAddress + DiscoveryDocumentPath;
		    }
    	}
    	
    	try
    	{
			// storeUrl is built from the unmodified profile address, not the discovery URL. A
			// malformed address raises MalformedURLException, which the IOException catch handles.
			result.storeUrl = new URL(m_profileData.m_serverAddress);
			result.serviceRecordParser = ServiceRecordClient.getServiceRecordParser(m_profileData.m_httpClient, new URL(serverAddress), 
					m_profileData.m_dsInfo.deviceMgmtInfo.deviceId, m_profileData.m_dsInfo.agAuthInfo);
			
			String endpointServiceUrl = result.serviceRecordParser.m_endPointServiceUrl;
			Log.d(TAG, "EndpointserviceUrl = " + endpointServiceUrl);
			
			// The endpoint request needs the URL taken from the service record, so these two calls
			// must stay in this order.
			result.endpointParser = EndpointClient.getEndpointServiceInformation(m_profileData.m_httpClient,new URL(endpointServiceUrl),m_profileData.m_dsInfo.agAuthInfo);
			
			// Success needs at least one store in the service record and an endpoint URL.
			// Otherwise the discovery document is reported invalid, even though both calls
			// returned.
			if(result.serviceRecordParser!= null && result.serviceRecordParser.m_stores != null && 
					!result.serviceRecordParser.m_stores.isEmpty() && endpointServiceUrl != null){
				result.asyncTaskResult = AsyncTaskStatus.StatusSuccess;
			}else{
				result.asyncTaskResult = AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument;
			}
			
    	}
    	catch (IllegalArgumentException e)
    	{
    		e.printStackTrace();
    		result.storeException(e);//storing exception for showing the message to user
    		result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
    	}
    	catch (ClientProtocolException e)
    	{
    		// A circular redirect while the gateway is rewriting URLs is reported as an invalid
    		// gateway cookie. Any other protocol error counts as an I/O error.
    		Throwable cause = e.getCause();
    		if(cause instanceof CircularRedirectException)
    		{
    			Log.v(TAG, "CircularRedirectException  with message " + cause.getLocalizedMessage());
    			if ((m_profileData.m_dsInfo.agAuthInfo.bUsingAG) && (m_profileData.m_dsInfo.agAuthInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite))
    			{
    				// this is most likely because the AG cookie is not valid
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
    		
    		e.printStackTrace();
    		result.storeException(e);//storing exception for showing the message to user    		
    	}
    	catch (XPathExpressionException e)
    	{
    		e.printStackTrace();
    		result.storeException(e);//storing exception for showing the message to user
    		result.asyncTaskResult = AsyncTaskStatus.StatusIOException;   		
    	}
    	catch (URISyntaxException e)
    	{
    		e.printStackTrace();
    		result.storeException(e);//storing exception for showing the message to user
    		result.asyncTaskResult = AsyncTaskStatus.StatusURISyntaxException;
    	}
    	catch (SSLException e)
    	{
    		result.storeException(e);//storing exception for showing the message to user
    		e.printStackTrace();
    		
    		// A CertificateRejectedByUserException cause means the user declined the server
    		// certificate, and it gets its own status apart from other SSL failures.
    		Throwable cause = e.getCause(); 
    		if(cause instanceof CertificateRejectedByUserException)
    		{
    			Log.d(TAG, "Certificate rejected by user");
    			result.asyncTaskResult = AsyncTaskStatus.StatusSSLCertificateRejected;
    		}
    		else
    		{
    			result.asyncTaskResult = AsyncTaskStatus.StatusSSLException;
    		}
    	}
    	catch (IOException e)
    	{
    		// This catch must stay after the ClientProtocolException and SSLException catches:
    		// both are IOException subclasses, and Java rejects a subclass catch placed after its
    		// superclass.
    		e.printStackTrace();
    		result.storeException(e);//storing exception for showing the message to user
    		result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
    	}
    	catch (DeliveryServicesException e)
    	{
    		e.printStackTrace();
    		result.storeException(e);
    		// The delivery services exception carries its own status code, which is passed on
    		// unchanged.
    		result.asyncTaskResult = e.getErrorCode();
    	}
    	catch (SAXException e)
    	{
    		e.printStackTrace();
    		result.storeException(e);//storing exception for showing the message to user
    		result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
    	}
    	catch(ParserConfigurationException e)
    	{
    		e.printStackTrace();
    		result.storeException(e);//storing exception for showing the message to user
    		result.asyncTaskResult = AsyncTaskStatus.StatusParserConfigurationException;
    	}
    	final long endtime = System.currentTimeMillis();
    	Log.d(TAG, "doInBackground time = " + (endtime - startTime) + " ms");
    	return result;
   }
	
}
