/*
 * Lists the contents of one folder on a background thread and hands the items to a callback on the
 * UI thread. doInBackground reads the service and folder from the parameters given to execute and
 * checks authentication. It then calls listFolderContents with a new HTTP request and returns a
 * result object, and onPostExecute picks success or failure from its status. Both callbacks also
 * receive the folder and the parameter builder given to the constructor, which may differ from the
 * one given to execute.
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

public class DownloadAndParseDataFoldersTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult> {
	
	private final static String TAG = "DownloadAndParseDataFoldersTask";

	private DataAsyncCallbackInterfaces.DownloadAndParseDataFoldersTask m_callback;
	private AsyncTaskEventSinks.UIEventSink m_uiCallBack;
	private DataUIParams m_uiParams;
	
	private Object m_lock;

	private ArrayList<DataItem> m_dataItems;
	private DataService m_dataService;
	private FolderDataItem m_folderItem;
		
	private AbortableHttpRequest m_httpRequest;
	
	/**
	 * Set only by the four-argument constructor and passed back unchanged to both callbacks; it is
	 * null with the three-argument constructor.
	 */
	private TaskParamsBuilder m_params = null;

	private DataAsyncTaskResult m_taskResult;

	public DownloadAndParseDataFoldersTask(AsyncTaskEventSinks.UIEventSink uiCallback,
								DataAsyncCallbackInterfaces.DownloadAndParseDataFoldersTask callback, 
								DataUIParams uiParams) {
		m_uiParams = uiParams;
		m_callback = callback;
		m_uiCallBack = uiCallback;
		m_lock = new Object();
		m_params = null;
	}
    public DownloadAndParseDataFoldersTask(AsyncTaskEventSinks.UIEventSink uiCallback,
			DataAsyncCallbackInterfaces.DownloadAndParseDataFoldersTask callback,
			DataUIParams uiParams,
			TaskParamsBuilder params ) {
        m_uiParams = uiParams;
        m_callback = callback;
        m_uiCallBack = uiCallback;
        m_lock = new Object();
        m_params = params;
    }
	@Override
	protected void onPreExecute() {
		// nothing to do here
	}

	@Override
	protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... params) {
		TaskParamsBuilder tpb = params[0];
		m_dataService = tpb.getDataService();
		// The parameters must carry a FolderDataItem; another item type throws ClassCastException,
		// which is outside the caught exceptions.
		m_folderItem = (FolderDataItem) tpb.getDataItem();
		m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.DownloadAndParseDataFoldersTask);
	
		if (m_dataService.isAuthenticated())
		{
			// process and fetch the content, first get an http request object in thread safe manner
			try {
				synchronized(m_lock)
				{
					m_httpRequest = new HttpGet();
				}
				// When the task is cancelled, no listing is fetched and m_dataItems stays null.
				if(!isCancelled())
				{
					// Any of the four caught exceptions leaves m_dataItems null and records its
					// own status, with the exception, on the result.
					m_dataItems = m_dataService.listFolderContents(m_httpRequest, m_folderItem, false, m_taskResult);
				}
				
			} catch (URISyntaxException e) {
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
			// Unauthenticated runs never build a request; this status goes to the failure callback
			// together with the folder.
			m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
		}
		return m_taskResult;
	}

	@Override
	protected void onPostExecute(DataAsyncTaskResult taskResult) {
		
		if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS )
		{
			// Android runs this on the UI thread. Success depends on the status the service
			// leaves, since only error statuses are set here.
			m_callback.onDownloadAndParseDataFoldersSuccess(taskResult, m_dataItems, m_folderItem, m_params);
		}	
		else
		{
			m_callback.onDownloadAndParseDataFoldersFailure(taskResult, m_folderItem, m_params);
		}
		
	}
}
