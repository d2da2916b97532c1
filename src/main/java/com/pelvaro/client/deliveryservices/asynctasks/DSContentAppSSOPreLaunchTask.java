/*
 * Checks that a content-based app is subscribed, refreshing its subscription state from the server
 * when needed, and then requests a launch URL that carries an SSO token. onPreExecute registers a
 * cancel handler with the UI sink. doInBackground calls isSubscribed and, only if that returns
 * true and the task is not cancelled, calls SSOPreLaunchClient. onPostExecute hands the result to
 * the completion callback as a success or a failure. Exceptions thrown in doInBackground are
 * caught there, stored on the result and mapped to an AsyncTaskStatus. The result's state field
 * records which stage was running: the resource fetch or the launch URL fetch.
 */
package com.pelvaro.client.deliveryservices.asynctasks;

import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.deliveryservices.asynctasks.parameters.DSContentAppSSOPreLaunchParams;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSContentAppSSOPreLaunchResult;
import com.pelvaro.client.deliveryservices.asynctasks.results.DSResourcesResult;
import com.pelvaro.client.deliveryservices.parser.Resource;
import com.pelvaro.client.deliveryservices.parser.ResourcesContentHandler;
import com.pelvaro.client.deliveryservices.parser.SingleResourceParserCallback;
import com.pelvaro.client.deliveryservices.resources.ResourcesClient;
import com.pelvaro.client.deliveryservices.resources.SSOPreLaunchClient;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.contenthandlers.ContentHandlersUtil;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.profilemanager.ProfileDatabase;

import java.io.IOException;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This async task performs the logic of "add app" followed by 
 * SSO pre-launch URL fetch for a content based app
 *
 */
public class DSContentAppSSOPreLaunchTask extends IAsyncTask.DefaultDelegate<DSContentAppSSOPreLaunchParams, Void, DSContentAppSSOPreLaunchResult> 
{
	/**
	 * Told about cancellation from the handler registered in onPreExecute, and about success or
	 * failure from onPostExecute.
	 */
	private DeliveryServicesAsyncTaskCallbackInterfaces.DSContentAppSSOPreLaunchCallback m_completionCallback;
	/**
	 * Supplies the HTTP client, and the device id sent with the resource request.
	 */
	private ProfileData m_profileData;


	private static final String TAG = "DSContentAppSSOPreLaunchTask";

	private AsyncTaskEventSinks.UIEventSink m_uiCallback;


	public DSContentAppSSOPreLaunchTask(AsyncTaskEventSinks.UIEventSink uiCallback, DeliveryServicesAsyncTaskCallbackInterfaces.DSContentAppSSOPreLaunchCallback completionCallback, ProfileData profileData)
	{
		m_uiCallback = uiCallback;
		m_completionCallback = completionCallback;
		m_profileData = profileData;
	}

	@Override
	public void onPreExecute(final IAsyncTask<DSContentAppSSOPreLaunchParams, Void, DSContentAppSSOPreLaunchResult> task)
	{
		Log.d(TAG, "onPreExecute");
		// The cancel handler first cancels the task and then notifies the completion callback,
		// passing the profile along.
		m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
		{

			@Override
			public void onCancelled()
			{
				task.cancel(true);
				m_completionCallback.onContentAppSSOPreLaunchCancelled(m_profileData);
			}
		},true);
	}

	@Override
	public DSContentAppSSOPreLaunchResult doInBackground(IAsyncTask<DSContentAppSSOPreLaunchParams, Void, DSContentAppSSOPreLaunchResult> task,
			DSContentAppSSOPreLaunchParams... params0)
	{
		final long startTime = System.currentTimeMillis();
		Log.d(TAG, "doInBackground Entry");

		// Only the first parameter is used. An empty array would throw
		// ArrayIndexOutOfBoundsException, which none of the catches below handles.
		DSContentAppSSOPreLaunchParams params = params0[0];
		DSContentAppSSOPreLaunchResult result = new DSContentAppSSOPreLaunchResult();

		try
		{
			// isSubscribed may leave an error status on result even when it returns true.
			boolean isAppSubscribed = isSubscribed(task, params, result);
			if(isAppSubscribed && !task.isCancelled())
			{
				// Marks the stage, so a failure thrown by the call below is attributed to the
				// launch URL fetch.
				result.state = DSContentAppSSOPreLaunchResult.DSContentAppSSOPreLaunchState.StateFetchingPreLaunchUrl;
				// The returned object replaces result entirely. Any status or state set earlier,
				// including a provisional error from isSubscribed, is therefore dropped, and the
				// app is copied back onto the new object below.
				result = SSOPreLaunchClient.getURLWithSSOToken(
						params.prelaunchServiceUrl,
						params.contentAppUrl,
						params.dsInfo.preLauchServiceToken.getToken(),
						m_profileData.m_httpClient,
						params.dsInfo.agAuthInfo,
						params.dsInfo.deviceMgmtInfo.deviceId);

				result.app = params.app;				
			}
		}
		catch (ClientProtocolException e)
		{
			// As in the resource fetch, a circular redirect while the gateway rewrites URLs points
			// to an invalid gateway cookie rather than a plain I/O error.
			Throwable cause = e.getCause();
			if(cause instanceof CircularRedirectException)
			{
				Log.v(TAG, "CircularRedirectException  with message " + cause.getLocalizedMessage());
				if ((params.dsInfo.agAuthInfo.bUsingAG) && (params.dsInfo.agAuthInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite))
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
		catch (IllegalStateException e)
		{
			e.printStackTrace();
			result.storeException(e);//storing exception for showing the message to user
			result.asyncTaskResult = AsyncTaskStatus.StatusErrorOther;
		}
		catch (TransformerException e)
		{
			e.printStackTrace();
			result.storeException(e);//storing exception for showing the message to user
			result.asyncTaskResult = AsyncTaskStatus.StatusIOException;
		}
		catch (SSLException e)
		{
			// SSLException and ClientProtocolException are IOException subclasses, so their
			// catches must stay ahead of the IOException catch. A rejected certificate gets its
			// own status.
			result.storeException(e);//storing exception for showing the message to user
			e.printStackTrace();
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
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			result.storeException(e);//storing exception for showing the message to user
			result.asyncTaskResult = AsyncTaskStatus.StatusParserConfigurationException;
		}
		catch (DeliveryServicesException e)
		{
			e.printStackTrace();
			result.storeException(e);//storing exception for showing the message to user
			// The delivery services exception carries its own status code, which is used directly.
			result.asyncTaskResult = e.getErrorCode();
		}
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
			result.storeException(e);//storing exception for showing the message to user
			result.asyncTaskResult = AsyncTaskStatus.StatusXPathException;
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			result.storeException(e);//storing exception for showing the message to user
			result.asyncTaskResult = AsyncTaskStatus.StatusSAXException;
		}	

		final long endTime = System.currentTimeMillis();
		Log.d(TAG, "doInBackground complete time = " + (endTime - startTime) + " ms");

		return result;
	}

	/**
	 * this method makes a web callto resources uri and checks the status of the subscription and takes
	 * action based on it 
	 * 
	 * @return true if the app is subscribed or approved
	 */
	private boolean isSubscribed(final IAsyncTask<DSContentAppSSOPreLaunchParams, Void, DSContentAppSSOPreLaunchResult> task,
			DSContentAppSSOPreLaunchParams params, DSContentAppSSOPreLaunchResult result) throws IllegalStateException,
			XPathExpressionException, IOException, URISyntaxException, SAXException, ParserConfigurationException, DeliveryServicesException {
		//checks whether the app is subscribed or not
		boolean isAppSubscribed = false;
		//apps without a client interaction workflow count as subscribed
		if(params.app.isWorkflowEnabledWithClientInteraction())
		{
			// For apps with a client-interaction workflow, the subscription status already held on
			// the app decides the first answer, with no network call.
			isAppSubscribed = StoreFrontUtilities.isSubscribedOrApproved(params.app.getSubscriptionStatus());
		}
		else
		{
			isAppSubscribed = true;
		}

		// When the held status is not subscribed, an error status is recorded first as a
		// provisional answer. The server's current resource is then fetched to check again.
		if(!isAppSubscribed)
		{
			if(StoreFrontUtilities.isSubscriptionDenied(params.app.getSubscriptionStatus()))
			{
				result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied;
			}
			else
			{
				result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceSubscriptionStatusInvalid;
			}


			// Marks the stage, so a failure during the fetch or parse is attributed to the
			// resource step.
			result.state = DSContentAppSSOPreLaunchResult.DSContentAppSSOPreLaunchState.StateFetchingResource;
			DSResourcesResult resResult = ResourcesClient.GetResources(
					params.app.getDSResourceDetailURL(),
					m_profileData.m_httpClient,
					params.dsInfo.resourcesToken.getToken(),
					m_profileData.m_dsInfo.deviceMgmtInfo.deviceId,
					params.dsInfo.agAuthInfo);

			// A null entity means the resource request returned no body. Its challenge and status
			// are copied instead, which lets onPostExecute report the challenge.
			if(resResult.entity != null)
			{
				// The response is parsed with SAX into a single Resource collected by the callback
				// object.
				SAXParser parser = ContentHandlersUtil.getSaxParserFactoryInstance().newSAXParser();
				XMLReader xmlRe = parser.getXMLReader();
				SingleResourceParserCallback resourceParser = new SingleResourceParserCallback();

				xmlRe.setContentHandler(new ResourcesContentHandler(resourceParser));

				// Cancellation is checked before and after the parse, so a cancelled task neither
				// parses nor writes to the database. The entity is still consumed below in either
				// case.
				if(!task.isCancelled())
				{
					xmlRe.parse(new InputSource(resResult.entity.getContent()));
					if(!task.isCancelled())
					{
						Resource resource = resourceParser.m_Resource;	

						// No resource gives not-found, and a disabled resource gives its own
						// error. A resource that is enabled but has no workflow leaves
						// isAppSubscribed false and keeps the provisional status.
						if(resource == null)
						{
							result.asyncTaskResult = AsyncTaskStatus.StatusDeliveryServicesErrorNotFound;
						}
						else if(!resource.getIsEnabled())
						{
							result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceDisabled;
						}
						else if(resource.isWorkFlowEnabled())
						{
							String newSubscriptionStatus = resource.getsubscriptionStatus();							
							isAppSubscribed = StoreFrontUtilities.isSubscribedOrApproved(newSubscriptionStatus);
							// Example: the app holds a not-subscribed status and the server now
							// reports subscribed. The app's database row is updated, the method
							// returns true, and doInBackground goes on to fetch the launch URL.
							if(isAppSubscribed && !task.isCancelled())
							{
								//store the new subscription status in the database
								ProfileDatabase db = ProfileDatabase.obtainProfileDatabase(params.context);
								Log.d(TAG, "Received subscription action response updating database. SubscriptionId = " + resource.getId() +
										" subscription status = " + newSubscriptionStatus);
								// The favorite flag stored with the row is derived from the new
								// subscription status.
								boolean bFavorite = StoreFrontUtilities.isFavoriteBasedOnSubscriptionState(newSubscriptionStatus);
								db.updateDsSubscriptionInfo(params.context, (int)params.app.getRowId(), resource.getId(), resource.getSubscriptionId(), newSubscriptionStatus, bFavorite);
								ProfileDatabase.releaseProfileDatabase(db);
							}
							else if(StoreFrontUtilities.isSubscriptionDenied(newSubscriptionStatus))
							{
								// A denied status overrides the provisional one. A status that is
								// neither subscribed nor denied keeps the provisional error in
								// place.
								result.asyncTaskResult = AsyncTaskStatus.StatusErrorResourceSubscriptionStatusDenied;
							}
						}
					} 
				}
				// Consumes the rest of the response content on both the parsed and the cancelled
				// paths, then drops the reference.
				resResult.entity.consumeContent();
				resResult.entity = null;
			}
			else
			{
				result.Challenge = resResult.Challenge;
				result.asyncTaskResult = resResult.asyncTaskResult;
			}
		}
		// Stays false unless the held status or the refreshed server status counts as subscribed
		// or approved.
		return isAppSubscribed;
	}	

	@Override
	public void onPostExecute(IAsyncTask<DSContentAppSSOPreLaunchParams, Void, DSContentAppSSOPreLaunchResult> task,
			DSContentAppSSOPreLaunchResult result)
	{
		// A challenge, a stored exception or a missing launch URL each count as failure, and they
		// are checked in that order only to pick the log message. asyncTaskResult itself is not
		// examined here.
		if (result.Challenge != null || result.exception != null || result.launchURLwithSSOToken == null)
		{
			if (result.Challenge != null)
			{
				Log.e(TAG, "onPostExecute content app launch failed due to challenge being received");
			}
			else if(result.exception != null)
			{
				Log.e(TAG, "onPostExecute content app launch failed due to exception being caught");
			}
			else
			{
				Log.e(TAG, "onPostExecute content app launch failed due to null or empy launch URL");
			}
			m_completionCallback.onContentAppSSOPreLaunchFailed(result, m_profileData);
		}
		else
		{
			Log.d(TAG, "onPostExecute resources download succeeded");
			m_completionCallback.onContentAppSSOPreLaunchSucceeded(result, m_profileData);

		}

	}

}
