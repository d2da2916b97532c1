/*
 * Deletes one item through the data service on a background thread and reports to a callback on
 * the UI thread. doInBackground reads the service and item from the parameters given to execute
 * and checks authentication. It then issues the delete with a new HTTP request and returns a
 * result object. onPostExecute calls the success callback with the deleted item, or the failure
 * callback with only the result.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class DeleteTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult> {
	
	private final static String TAG = "DeleteTask";

	private DataAsyncCallbackInterfaces.DeleteTask m_callback;
	private AsyncTaskEventSinks.UIEventSink m_uiCallBack;
	private DataUIParams m_uiParams;
	
	private Object m_lock;

	private DataItem m_dataItem;
	private DataService m_dataService;
		
	private AbortableHttpRequest m_httpRequest;

	private DataAsyncTaskResult m_taskResult;

	public DeleteTask(AsyncTaskEventSinks.UIEventSink uiCallback,
				DataAsyncCallbackInterfaces.DeleteTask callback,
				DataUIParams uiparams) {
		m_callback = callback;
		m_uiCallBack = uiCallback;
		m_uiParams = uiparams;
		m_lock = new Object();
	}
	
	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... params) {
		TaskParamsBuilder tpb = params[0];
		m_dataService = tpb.getDataService();
		m_dataItem = tpb.getDataItem();
		m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.CreateFolderTask);
		
		if (m_dataService.isAuthenticated())
		{
			// process and fetch the content, first get an http request object in thread safe manner
			try {
				synchronized(m_lock)
				{
					m_httpRequest = new HttpGet();
				}
				// If the task was cancelled before this check, no delete is sent and the result
				// keeps whatever status it was created with.
				if(!isCancelled())
				{
					// This method sets only error statuses, so success relies on the service
					// marking m_taskResult.
					m_dataService.delete(m_httpRequest, m_dataItem, m_taskResult);
				}
				
			} catch (URISyntaxException e) {
				// Each caught failure maps to its own status and keeps the exception on the result
				// for the failure callback. Other runtime exceptions are not caught here.
				Log.e(TAG, "URISyntaxException::" + e.getMessage());
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_URI_EXCEPTION);
				m_taskResult.setException(e);
			} catch (JsonParseException e) {
				Log.e(TAG, "JsonParseException::" + e.getMessage());
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_JSON_EXCEPTION);
				m_taskResult.setException(e);
			} catch (ClientProtocolException e) {
				Log.e(TAG, "ClientProtocolException::" + e.getMessage());
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_EXCEPTION_CLIENT_PROTO);
				m_taskResult.setException(e);
			} catch (IOException e) {
				Log.e(TAG, "IOException::" + e.getMessage());
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
				m_taskResult.setException(e);
			}
		}
		else
		{
			// report not authenticated error
			Log.e(TAG, "doInBackground: authentication failed");
			m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
		}
		return m_taskResult;
	}

	@Override
	protected void onPostExecute(DataAsyncTaskResult taskResult) {
	
		if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS )
		{
			// The item read in doInBackground is handed back alongside the result.
			m_callback.onDeleteTaskSuccess(taskResult, m_dataItem);
		}	
		else
		{
			m_callback.onDeleteTaskFailure(taskResult);
		}
		
	}

}
