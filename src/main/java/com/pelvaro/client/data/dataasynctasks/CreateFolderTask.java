/*
 * Creates a folder through DataService in the background and reports the outcome on the UI thread.
 * doInBackground takes the service, folder item and new name from the first TaskParamsBuilder. It
 * sends the request only when the service is already authenticated and the task is not cancelled.
 * Any failure is recorded as a status plus an exception in the DataAsyncTaskResult, which
 * onPostExecute then hands to the success or failure callback.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FolderDataItem;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class CreateFolderTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>
{
    private static final String TAG = "CreateFolderTask";
    private DataService m_dataService;
    private FolderDataItem m_dataItem;
    private DataAsyncCallbackInterfaces.CreateFolderTask m_callback;
    private String m_folderName;
    private DataUIParams m_uiParams;
    private AsyncTaskEventSinks.UIEventSink m_uiCallBack;
    private AbortableHttpRequest m_httpRequest;
    private Object m_lock;
    private DataAsyncTaskResult m_taskResult;

    public CreateFolderTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.CreateFolderTask callback, DataUIParams uiparams)
    {
        m_callback = callback;
        m_uiCallBack = uiCallback;
        m_uiParams = uiparams;
        m_lock = new Object();
    }

    @Override
    protected void onPreExecute()
    {
       
    }

    @Override
    protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... p)
    {
        TaskParamsBuilder params = p[0];
        m_dataService = params.getDataService();
        // The cast throws ClassCastException if the builder carries a data item that is not a
        // FolderDataItem.
        m_dataItem = (FolderDataItem)params.getDataItem();
        m_folderName = params.getFolderName();
        m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.CreateFolderTask);
        // No authentication is attempted here. An unauthenticated service yields
        // STATUS_NOT_AUTHENTICATED and therefore the failure callback.
        if(m_dataService.isAuthenticated())
        {
            try
            {
                synchronized(m_lock)
                {
                    // A fresh request is created for each run and assigned under m_lock.
                    m_httpRequest  = new HttpGet();
                }
                // If the task is cancelled here, no request is sent and the result keeps its
                // default STATUS_SUCCESS. AsyncTask then skips onPostExecute.
                if(!isCancelled())
                {
                    m_dataService.createFolder(m_httpRequest,m_dataItem,m_folderName,m_taskResult);
                }
            }
            catch (URISyntaxException e)
        	{
        		// Each exception maps to a distinct status and is kept on the result so the
        		// failure callback can inspect it.
        		Log.e(TAG, "URISyntaxException::" + e.getMessage());
                m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_URI_EXCEPTION);
                m_taskResult.setException(e);
        	}

        	catch (JsonParseException e)
        	{
        		Log.e(TAG, "JsonParseException::" + e.getMessage());
                m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_JSON_EXCEPTION);
                m_taskResult.setException(e);
        	}
        	catch (ClientProtocolException e)
        	{
        		Log.e(TAG, "ClientProtocolException::" + e.getMessage());
                m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_EXCEPTION_CLIENT_PROTO);
                m_taskResult.setException(e);
        	}

        	catch (IOException e)
        	{
        		Log.e(TAG, "IOException::" + e.getMessage());
                m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
                m_taskResult.setException(e);
        	}

        }
        else
        {
        	Log.e(TAG, "doInBackground: authentication failed");
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
        }
        return m_taskResult;
    }

    @Override
    protected void onPostExecute(DataAsyncTaskResult taskResult)
    {
        // Any status other than STATUS_SUCCESS, whether set in doInBackground or by createFolder,
        // goes to the failure callback.
        if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS)
        {
            m_callback.onCreateFolderSuccess(taskResult);
        }
        else
        {
            m_callback.onCreateFolderFailure(taskResult);
        }
    }
}
