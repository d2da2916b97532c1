package com.pelvaro.client.pnagent.asynctasks.results;

import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

/**
 * Result from the StartupSmartcardInitializationTask
 */
public class StartupSmartcardInitializationTaskResult {

	/**
	 * Public fields with no defaults: the client starts null and the status starts null until the
	 * task sets them.
	 */
	public HttpClientHelper.IExtendedHttpClient m_httpClient; ///< HTTP client
	public AsyncTaskStatus m_taskStatus; ///<  Task completion status
}
