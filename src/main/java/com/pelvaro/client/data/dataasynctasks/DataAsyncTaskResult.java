/*
 * A mutable outcome record shared by a data task's background work, the DataService calls it makes
 * and its completion callbacks. It holds a status, optional detail text, the task kind, an error
 * code and any caught exception.
 */
package com.pelvaro.client.data.dataasynctasks;

public class DataAsyncTaskResult
{
    private DataAsyncTaskStatus m_completionStatus;
    private String m_additionalDetail;
    private DataAsyncTasks m_task;
    private int m_errorCode; 
    private Exception m_exception;
    /**
     * Starts out as a success: status STATUS_SUCCESS, empty detail, error code -1 and no
     * exception. A failure therefore shows only if some code sets a different status, and
     * getException returns null until setException is called.
     */
    public DataAsyncTaskResult(DataAsyncTasks task)
    {
        m_completionStatus = DataAsyncTaskStatus.STATUS_SUCCESS;
        m_additionalDetail = "";
        m_task = task;
        m_errorCode = -1;
    }

    public void setTaskCompletionStatus(DataAsyncTaskStatus status)
    {
        m_completionStatus = status;
    }
    
    public DataAsyncTaskStatus getTaskCompletionStatus()
    {
        return m_completionStatus;
    }
    
    public void setAdditionalDetail(String additionalDetail)
    {
        m_additionalDetail = additionalDetail;
    }
    public String getAdditionalDetail()
    {
        return m_additionalDetail;
    }
    public void setException(Exception e)
    {
    	m_exception = e;
    }
    public Exception getException()
    {
    	return m_exception;
    }
    public DataAsyncTasks getTask()
    {
    	return m_task;
    }
    
    public void setErrorCode(int errorCode)
    {
        m_errorCode = errorCode;
    }
    
    public int getErrorCode()
    {
        return m_errorCode;
    }

}
