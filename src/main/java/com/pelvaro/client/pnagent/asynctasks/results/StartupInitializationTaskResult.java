package com.pelvaro.client.pnagent.asynctasks.results;

import com.pelvaro.client.httputilities.HttpClientHelper;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

/**
 * Result from the {StartupInitializationTask}
 */
public class StartupInitializationTaskResult {

	/**
	 * A null status makes toString throw NullPointerException.
	 */
	public AsyncTaskStatus mAsyncTaskStatus; ///< Execution result
	public boolean m_bResult; ///< Task result (true / false)
	public HttpClientHelper.IExtendedHttpClient m_httpClient; ///< HTTP client

	
    /**
     * Returns the task result in string format (for logging and debugging purposes).
     *
     * @return The correct string representation of the task result.
     */
	@Override
	public String toString() {
		// The HTTP client is printed through its own toString; a null client prints "null".
		return "StartupInitializationTaskResult { asyncTaskStatus="+mAsyncTaskStatus.name()+", result="+((m_bResult)? "true" : "false")+", httpClient="+m_httpClient+" }";
	}

}
