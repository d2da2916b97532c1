/*
 * Fetches a launch file over HTTP and reports the outcome to a completion callback, acting as the
 * delegate for an async task. onPreExecute lets the UI sink show the task with a cancel hook.
 * doInBackground then fetches params.launchUrl with the WebView's cookies, parses the response
 * body and checks it for a WfClient section, recording a status in the result. onPostExecute
 * chooses the success or failure callback from that status. The profile data given at construction
 * goes along with every completion callback.
 */
package com.pelvaro.client.wistore.asynctasks;

import android.util.Log;
import android.webkit.CookieManager;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.certificatehandling.AcceptUserSelectedCertsTrustManager;
import com.pelvaro.client.certificatehandling.CertificateRejectedByUserException;
import com.pelvaro.client.certificatehandling.CertificateValidator;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.IcaFileFactory;
import com.pelvaro.client.pnagent.asynctasks.AsyncTaskCallbackInterfaces;
import com.pelvaro.client.pnagent.asynctasks.results.DownloadIcaFileResult;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;
import com.pelvaro.client.wistore.asynctasks.params.DownloadIcaFileParams;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;

public class DownloadIcaFileAndLaunchEngineTask extends
		IAsyncTask.DefaultDelegate<DownloadIcaFileParams, Void, DownloadIcaFileResult>
{
	private static final String TAG = "DownloadIcaFileAndLaunchEngineTask";
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
	/**
	 * This callback is called without a null check in onPostExecute and in the cancel hook, so it
	 * must be non-null.
	 */
	private AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks m_completionCallback;
	private ProfileData m_profileData;
	
	public DownloadIcaFileAndLaunchEngineTask(
			AsyncTaskEventSinks.UIEventSink uiCallback,
			AsyncTaskCallbackInterfaces.DownloadIcaFileAndLaunchEngineCallbacks completionCallback,
			ProfileData profileData)
	{
		m_uiCallback = uiCallback;
		m_completionCallback = completionCallback;
		m_profileData = profileData;
	}	
	
	@Override
	public void onPreExecute(final IAsyncTask<DownloadIcaFileParams, Void, DownloadIcaFileResult> task)
	{		
		Log.d(TAG, "onPreExecute");
		// With no UI sink, no cancel hook is registered, and the task can't be cancelled from the
		// UI.
		if (m_uiCallback != null)
		{
			m_uiCallback.onAysncTaskPreExecute(this, new AsyncTaskEventSinks.AsyncTaskCancelCallback()
			{
				@Override
				public void onCancelled()
				{
					// The cancel hook cancels the task first, then reports the cancellation with
					// the profile data instead of going through onPostExecute.
					task.cancel(true);
					m_completionCallback.onDownloadIcaFileAndLaunchEngineTaskCancelled(m_profileData);
				}
			}, true);
		}
	}
	
	@Override
	public DownloadIcaFileResult doInBackground(IAsyncTask<DownloadIcaFileParams, Void, DownloadIcaFileResult> task, DownloadIcaFileParams... paramsList)
	{
		long executionStartTime = System.currentTimeMillis();
		// Only the first params object is read; any others passed are ignored.
		DownloadIcaFileParams params = paramsList[0];
		DownloadIcaFileResult result = new DownloadIcaFileResult();
		
		try
		{
			// The trust manager validates server certificates with the context and handler from
			// params. A certificate the user rejects surfaces later as an SSLException whose cause
			// is CertificateRejectedByUserException.
			HttpClient client = HttpClientHelper.createHttpClient(10000, 60000, params.userAgent, AcceptUserSelectedCertsTrustManager
			        .getInstance(new CertificateValidator(params.context, params.handler, params.context.getResources())));
			
			HttpGet httpGetICA = new HttpGet(params.launchUrl);
			// The cookies the WebView holds for this URL are copied onto the request, so the
			// server sees the same session as the web UI.
			String cookieString = CookieManager.getInstance().getCookie(params.launchUrl);
			httpGetICA.setHeader("Cookie", cookieString);
			HttpClientParams.setRedirecting(httpGetICA.getParams(), true);
            HttpResponse resp = client.execute(httpGetICA);
            HttpEntity entity = resp.getEntity();
			InputStream icaStream = entity.getContent();

			// Create IcaFile structure from input stream.
			// This will load the whole file in memory.
			result.icaFile = IcaFileFactory.createICAFileFromStream(icaStream);
			
			// A file without a WfClient section is treated as invalid. Clearing icaFile keeps a
			// parsed but unusable file from reaching any callback.
			if (IcaFileFactory.icaFileContainsWfClientSection(result.icaFile))
			{
				result.taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusSuccess);
			}
			else
			{
				result.icaFile = null;
				result.taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusInvalidICAFileReceived);
			}
		}
		catch (ClientProtocolException e)
		{
			result.taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			result.taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);
			e.printStackTrace();
		}
		catch (SSLException e)
		{
			e.printStackTrace();
			Throwable cause = e.getCause();
			
			if (cause instanceof CertificateRejectedByUserException)
			{
				Log.d(TAG, "Certificate rejected by user");
				result.taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusSSLCertificateRejected);
			}
			else
			{
				result.taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusSSLException);
			}
		}
		catch (IOException e)
		{
			result.taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusIOException);
			e.printStackTrace();
		}
		catch (Exception e)
		{
			result.taskResult.setTaskCompletionStatus(AsyncTaskStatus.StatusErrorOther);
			e.printStackTrace();
		}
		
		// Every path, including each exception, reaches this point and returns a result with a
		// status set.
		Log.d(TAG, "doInBackground time = " + (System.currentTimeMillis() - executionStartTime) + " ms");
		return result;
	}
	
	@Override
	public void onPostExecute(IAsyncTask<DownloadIcaFileParams, Void, DownloadIcaFileResult> task, DownloadIcaFileResult result)
	{
		// Any status other than StatusSuccess, such as StatusInvalidICAFileReceived or
		// StatusSSLCertificateRejected, goes to the failure callback, and only the status is
		// passed on.
		if (result.taskResult.getTaskCompletionStatus() == AsyncTaskStatus.StatusSuccess)
		{
			m_completionCallback.onDownloadIcaFileAndLaunchEngineTaskSuccess(result.icaFile, m_profileData);
		}
		else
		{
			m_completionCallback.onDownloadIcaFileAndLaunchEngineTaskFailure(result.taskResult.getTaskCompletionStatus(), m_profileData);
		}
	}
}
