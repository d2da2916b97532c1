/*
 * Holds one completion status for an asynchronous task; it starts as STATUS_SUCCESS and keeps that
 * value until setTaskCompletionStatus replaces it.
 */
package com.pelvaro.client.pnagent.asynctasks;

import com.pelvaro.client.pnagent.enums.PnAgentAsyncTaskStatus;

public class AsyncTaskResult
{
	private PnAgentAsyncTaskStatus m_completionStatus = PnAgentAsyncTaskStatus.STATUS_SUCCESS;
	
	public void setTaskCompletionStatus(PnAgentAsyncTaskStatus completionStatus)
	{
		m_completionStatus = completionStatus;
	}

	public PnAgentAsyncTaskStatus getTaskCompletionStatus()
	{
		return m_completionStatus;
	}
}
