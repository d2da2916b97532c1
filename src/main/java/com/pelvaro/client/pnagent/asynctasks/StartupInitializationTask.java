/*
 * Prepares startup state on a background thread. It initializes the client name from the content
 * resolver and chooses the HTTP client returned in the result. With a UI, a smart-card profile
 * reuses the client already on the profile data. Other profiles with a UI get a new client whose
 * trust manager uses a CertificateValidator built from the context, handler and resources. Without
 * a UI, a new client is created with AcceptAllTrustManager.
 */
package com.pelvaro.client.pnagent.asynctasks;

import com.pelvaro.client.ClientName;
import com.pelvaro.client.certificatehandling.AcceptUserSelectedCertsTrustManager;
import com.pelvaro.client.certificatehandling.CertificateValidator;
import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.asynctasks.parameters.StartupInitializationTaskParams;
import com.pelvaro.client.pnagent.asynctasks.results.IAsyncTask;
import com.pelvaro.client.pnagent.asynctasks.results.StartupInitializationTaskResult;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
import com.pelvaro.client.pnagent.profiledata.ProfileData;

public class StartupInitializationTask extends IAsyncTask.DefaultDelegate<StartupInitializationTaskParams, Void, StartupInitializationTaskResult> 
{
	private final ProfileData m_profileData;
	/**
	 * This flag selects the client: the certificate-validating client or the reused smart card
	 * client when set, and the AcceptAllTrustManager client when not.
	 */
	private final boolean m_hasUI;
	
	public StartupInitializationTask(final ProfileData profileData, boolean hasUI)
	{
		m_profileData = profileData;
		m_hasUI = hasUI;
	}

	@Override
	public StartupInitializationTaskResult doInBackground(
			final IAsyncTask<StartupInitializationTaskParams, Void, StartupInitializationTaskResult> task,
			StartupInitializationTaskParams... params) {
		
		// Only params[0] is read. It must carry a context, and a handler for the UI path.
		StartupInitializationTaskParams p = params[0];
		
		StartupInitializationTaskResult startupInitializationTaskResult = new StartupInitializationTaskResult();
		
		try
		{
			ClientName.getInstance().initialize(p.context.getContentResolver());

			if (m_hasUI)
			{
				if(m_profileData.getProfileProxy().isUsingSmartCardAuth())
				{
					startupInitializationTaskResult.m_httpClient = m_profileData.m_httpClient;
				}
				else
				{
					startupInitializationTaskResult.m_httpClient = HttpClientHelper.createHttpClient(
							10000,
							60000, 
							null, 
							AcceptUserSelectedCertsTrustManager.getInstance(
									new CertificateValidator(
											p.context, 
											p.handler,
											p.context.getResources()
											))
									);
				}
			}
			else
			{
				startupInitializationTaskResult.m_httpClient = HttpClientHelper.createHttpClient(
						10000,
						60000, 
						null,
						HttpClientHelper.AcceptAllTrustManager
				);
			}

			// The status and m_bResult are set only after every step has succeeded. Any exception
			// skips them and returns the result with these fields left at their defaults, and
			// m_httpClient possibly unset.
			startupInitializationTaskResult.mAsyncTaskStatus = AsyncTaskStatus.StatusSuccess;
			
			startupInitializationTaskResult.m_bResult = true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return startupInitializationTaskResult;
	}
}
