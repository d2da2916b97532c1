package com.pelvaro.client.pnagent.asynctasks.results;

import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

/**
 * Base class for AsyncTask results
 */
public class AsyncTaskResult {

	/** The concrete status of the task execution. Initialized to success by default. */ 
    private AsyncTaskStatus m_completionStatus = AsyncTaskStatus.StatusSuccess;

    /**
     * Sets the task completion status.
     */
    public void setTaskCompletionStatus(AsyncTaskStatus status) {
    	// Null is accepted here, but toString would then throw NullPointerException.
    	m_completionStatus = status;
    }
    
    /**
     * Returns the task completion status.
     */
    public AsyncTaskStatus getTaskCompletionStatus() {
    	return m_completionStatus;
    }

    @Override
    public String toString() {
        // Prints the runtime subclass name, so subclasses are told apart in logs without
        // overriding this.
        return "{" + 
                this.getClass().getName() + ", " +
                m_completionStatus.name() + "}";
    }
}
