/*
 * Runs one secondary-token request off the UI thread and reports the outcome through a
 * TokenFromTokenCallback. onPreExecute hands an optional UI sink a cancel hook. doInBackground
 * passes the first params entry to AuthFromPrimaryToken.getSecondaryToken and turns each caught
 * failure into an AsyncTaskStatus on a StorefrontAuthResult. onPostExecute sends that result to
 * the success or failure callback according to its status. Both the cancel hook and onPostExecute
 * call the completion callback without a null check, so it must be non-null; the UI sink may be
 * null.
 */
package com.pelvaro.client.authmanager.storefront;

import android.util.Log;

import com.pelvaro.client.UrlRewriter.UrlRewriter;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.deliveryservices.security.messages.RequestTokenResponse;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

public class StorefrontTokenFromTokenTask extends IAsyncTask.DefaultDelegate<TokenFromTokenParams, Void, StorefrontAuthResult> 
{

	private static final String TAG = "public class " + StorefrontTokenFromTokenTask.class.getSimpleName();

	/** @brief Reference to the persistent UI callback instance to call while the AsyncTask is running **/
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
	/** @brief Callback reference. This is implemented by the object that kicks off the task so the 
	 * object can be called back with the status of the asynchronous transaction. */
	private TokenFromTokenCallback m_completionCallback;

	/** @brief Constructor for building with dependency injection.
	 * 
	 */
	public StorefrontTokenFromTokenTask(final AsyncTaskEventSinks.UIEventSink uiCallback, final TokenFromTokenCallback completionCallback) 
	{
		m_uiCallback = uiCallback;
		m_completionCallback = completionCallback;
	}

	@Override
	public void onPreExecute(final IAsyncTask<TokenFromTokenParams, Void, StorefrontAuthResult> task) 
	{
		Log.d(TAG, "onPreExecute");
		// The UI sink is optional; when it is null, no cancel hook is handed out.
		if (m_uiCallback != null)
		{
			m_uiCallback.onAysncTaskPreExecute(
					this, 
					new AsyncTaskEventSinks.AsyncTaskCancelCallback() 
					{
						@Override
						public void onCancelled() 
						{
							// The task is cancelled before the owner is notified, so the owner
							// learns of the cancel only after the task has been told to stop.
							task.cancel(true);
							m_completionCallback.onTokenFromTokenAuthCancelled();
						}
					}, 
					true); 
		}
	}

	@Override
	public StorefrontAuthResult doInBackground(final IAsyncTask<TokenFromTokenParams, Void, StorefrontAuthResult> task, final TokenFromTokenParams... taskParams) 
	{
		Log.d(TAG, "doInBackground entry");
		long timerStart = System.currentTimeMillis();
		// Only the first params entry is used and any extra entries are ignored; an empty array
		// throws ArrayIndexOutOfBoundsException.
		TokenFromTokenParams params = taskParams[0];
		StorefrontAuthResult result = new StorefrontAuthResult();
		try 
		{
			RequestTokenResponse response = AuthFromPrimaryToken.getSecondaryToken(params.authChallenge, params.primaryToken, params.tokenManager, params.agInfo, params.m_deviceId, params.httpClient);
			// secondaryToken is set only on success; after any caught failure it keeps whatever a
			// new StorefrontAuthResult starts with.
			result.secondaryToken = response;
			result.status = AsyncTaskStatus.StatusSuccess;
		} 
		catch (SSLException e) 
		{
			// SSLException is a subclass of IOException, so this catch must stay above the
			// IOException catch or the code no longer compiles; the same holds for
			// ClientProtocolException.
			result.status = AsyncTaskStatus.StatusSSLException;
		} 
		catch (IllegalStateException e) 
		{
			result.status = AsyncTaskStatus.StatusErrorOther;
		} 
		catch (ClientProtocolException e) 
		{
			Throwable c = e.getCause();
			// A redirect loop is told apart from other protocol errors only through the
			// exception's cause.
			if (c instanceof CircularRedirectException) 
			{
				Log.v(TAG, "CircularRedirectException  with message "
						+ ((CircularRedirectException) c).getLocalizedMessage());
				// Example: bUsingAG true with a rewrite mode other than NoRewrite gives
				// StatusErrorInvalidAGCookie, while bUsingAG false or NoRewrite falls back to
				// StatusIOException.
				if (params.agInfo.bUsingAG && params.agInfo.urlRewriter.getUrlRewriteMode() != UrlRewriter.UrlRewriteMode.NoRewrite) 
				{
					result.status = AsyncTaskStatus.StatusErrorInvalidAGCookie;
				} 
				else 
				{
					result.status = AsyncTaskStatus.StatusIOException;
				}
			}
			else 
			{
				result.status = AsyncTaskStatus.StatusIOException;
			}
		} 
		catch (XPathExpressionException e) 
		{
			result.status = AsyncTaskStatus.StatusXPathException;
		} 
		catch (TransformerException e) 
		{
			result.status = AsyncTaskStatus.StatusTransformerException;
		} 
		catch (ParserConfigurationException e) 
		{
			result.status = AsyncTaskStatus.StatusParserConfigurationException;
		} 
		catch (IOException e) 
		{
			result.status = AsyncTaskStatus.StatusIOException;
		} 
		catch (SAXException e) 
		{
			result.status = AsyncTaskStatus.StatusSAXException;
		} 
		catch (DeliveryServicesException e) 
		{
			// DeliveryServicesException carries its own status, so server rejections keep their
			// specific code. Unchecked exceptions other than IllegalStateException are not caught
			// and leave the method.
			result.status = e.getErrorCode();
		}
		// The elapsed milliseconds since timerStart are logged on every path that returns a
		// result.
		Log.d(TAG, "doInBackground exit result = " + result.status + " time = " + (System.currentTimeMillis() - timerStart) + " ms");
		return result;
	}

	@Override
	public void onPostExecute(final IAsyncTask<TokenFromTokenParams, Void, StorefrontAuthResult> task, final StorefrontAuthResult result) 
	{
		// Any status other than StatusSuccess, including codes taken from
		// DeliveryServicesException, goes to the failure callback.
		if (result.status == AsyncTaskStatus.StatusSuccess) 
		{
			m_completionCallback.onTokenFromTokenAuthSucceeded(result);
		}
		else 
		{
			m_completionCallback.onTokenFromTokenAuthFailed(result);
		}
	}
}
