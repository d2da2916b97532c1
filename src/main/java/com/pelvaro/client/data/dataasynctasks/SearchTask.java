/*
 * Runs a file search query against DataService on a background thread and delivers the matching
 * data items to a SearchFileTask callback. doInBackground takes the service and query from the
 * first parameter builder. It sends one GET only when the service is authenticated and the task
 * has not been cancelled, and records any failure as a status and exception on a
 * DataAsyncTaskResult. onPostExecute branches on that result's status, passing the items from
 * m_dataItems only on STATUS_SUCCESS.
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
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class SearchTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>{

	private DataUIParams
					m_uiParams;
	private DataAsyncTaskResult
					m_taskResult;
	private DataAsyncCallbackInterfaces.SearchFileTask
					m_callback;
	private AsyncTaskEventSinks.UIEventSink
					m_uiCallback;
	private DataService
					m_dataService;
	private AbortableHttpRequest
					m_httpRequest;
	/**
	 * Holds the search hits; it is written on the background thread and read in onPostExecute on
	 * the UI thread, which AsyncTask runs after doInBackground returns.
	 */
	private ArrayList<DataItem>
					m_dataItems;
	private String
					m_query;
	private Object
					m_lock;
	
	
	private static final String TAG = "SearchTask";
	
	
	public SearchTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.SearchFileTask callback, DataUIParams uiParams)
	{
		this.m_callback 					= callback;
		this.m_uiCallback 					= uiCallback;
		this.m_uiParams 					= uiParams;
		this.m_lock							= new Object();
	}
	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	protected void onPreExecute() {
        
    }

	/*
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... params) {
		
		TaskParamsBuilder searchTaskParams	= params[0];
		// The result is created before the authentication check so every path, including the
		// unauthenticated one, returns a non-null result.
		m_taskResult						= new DataAsyncTaskResult(DataAsyncTasks.SearchFileTask);
		m_dataService						= searchTaskParams.getDataService();
		m_query								= searchTaskParams.getSearchQuery();
		
		if(m_dataService.isAuthenticated()){
			try{
				synchronized (m_lock) {
					m_httpRequest			=	new HttpGet();
				}
				// A cancellation between creating the request and this check skips the search
				// entirely; AsyncTask then calls onCancelled instead of onPostExecute.
				if(!isCancelled()){
					m_dataItems			=	m_dataService.searchFile(m_httpRequest, m_query, m_taskResult);
				}
			}catch (URISyntaxException e) {
				Log.e(TAG, "URISyntaxException::" + e.getMessage());
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_URI_EXCEPTION);
				m_taskResult.setException(e);
			}catch (JsonParseException e) {
				Log.e(TAG, "JsonParseException::" + e.getMessage());
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_JSON_EXCEPTION);
				m_taskResult.setException(e);
			}catch (ClientProtocolException e) {
				Log.e(TAG, "ClientProtocolException::" + e.getMessage());
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_EXCEPTION_CLIENT_PROTO);
				m_taskResult.setException(e);
			}catch (IOException e) {
				Log.e(TAG, "IOException::" + e.getMessage());
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
				m_taskResult.setException(e);
			}
		}
		else{
			Log.e(TAG, "doInBackground: authentication failed");
			// No request is built when unauthenticated, so m_dataItems stays null and
			// onPostExecute takes the failure branch.
			m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
		}
        return m_taskResult;
	}
	
	
	 /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    protected void onPostExecute(DataAsyncTaskResult taskResult) {
        if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS){
        	m_callback.onSearchFileSuccess(m_dataItems, taskResult);
        }
        else{
        	m_callback.onSearchFileFailure(taskResult);
        }
    }
}
