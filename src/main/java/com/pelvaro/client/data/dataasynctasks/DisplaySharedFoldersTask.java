/*
 * Loads the list of shared folders for a folder item on a background thread and hands the list to
 * a callback on the UI thread. doInBackground takes the service and folder from the parameters
 * given to execute and checks authentication. It then asks the service for the shared folders with
 * a new HTTP request, keeps the list in m_dataItems and returns the result object. onPostExecute
 * chooses the success or failure callback from that result's status.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FolderDataItem;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class DisplaySharedFoldersTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult> {
	
	private final static String TAG = "DisplaySharedFoldersTask";

	private DataAsyncCallbackInterfaces.DisplaySharedFoldersTask m_callback;
	private AsyncTaskEventSinks.UIEventSink m_uiCallBack;
	private DataUIParams m_uiParams;
	
	private Object m_lock;

	/**
	 * Null until the service call returns; stays null when the task is cancelled first or the call
	 * fails.
	 */
	private ArrayList<DataItem> m_dataItems;
	private DataService m_dataService;
	private FolderDataItem m_folderItem;
		
	private AbortableHttpRequest m_httpRequest;

	private DataAsyncTaskResult m_taskResult;

	public DisplaySharedFoldersTask(AsyncTaskEventSinks.UIEventSink uiCallback, 
							DataAsyncCallbackInterfaces.DisplaySharedFoldersTask callback, 
							DataUIParams uiParams) {
		m_uiParams = uiParams;
		m_callback = callback;
		m_uiCallBack = uiCallback;
		m_lock = new Object();
	}
	
	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... params) {
		TaskParamsBuilder tpb = params[0];
		m_dataService = tpb.getDataService();
		// The item must be a FolderDataItem; any other type throws ClassCastException, which none
		// of the catch clauses below covers.
		m_folderItem = (FolderDataItem) tpb.getDataItem();
		m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.DisplaySharedFoldersTask);
	
		if (m_dataService.isAuthenticated())
		{
			// process and fetch the content, first get an http request object in thread safe manner
			try {
				synchronized(m_lock)
				{
					m_httpRequest = new HttpGet();
				}
				// A cancelled task skips the request, and Android then calls onCancelled instead
				// of onPostExecute.
				if(!isCancelled())
				{
					m_dataItems = m_dataService.listSharedFoldersEx(m_httpRequest, m_folderItem, m_taskResult);
				}
				
			} catch (URISyntaxException e) {
				// Each checked failure sets its own status and stores the exception; m_dataItems
				// is left unset in that case.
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
			// No request is made without authentication, and the failure callback receives this
			// status.
			m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
		}
		return m_taskResult;
	}

	@Override
	protected void onPostExecute(DataAsyncTaskResult taskResult) {
		
		if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS )
		{
			// Success relies on the service setting the status, since this task sets only error
			// statuses.
			m_callback.onDisplaySharedFoldersTaskSuccess(taskResult, m_dataItems);
		}	
		else
		{
			m_callback.onDisplaySharedFoldersTaskFailure(taskResult);
		}
		
	}
}
