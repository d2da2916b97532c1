/*
 * Fetches a filtered list of contacts off the UI thread through DataService and reports the
 * outcome to a GetContactsTask callback. doInBackground reads the service, filter text and contact
 * type from the first parameter builder. It issues one GET only when the service is authenticated
 * and the task isn't cancelled, and turns each caught exception into a failure status on a shared
 * DataAsyncTaskResult. onPostExecute then reads that result's status to choose between the success
 * callback, which also gets the fetched list, and the failure callback.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.SFContacts;
import com.pelvaro.client.data.dataasynctasks.parameters.SFContactsFetchTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class SFContactsFetchTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>{

	private DataUIParams
					m_uiParams;
	private DataAsyncTaskResult
					m_taskResult;
	private DataAsyncCallbackInterfaces.GetContactsTask
					m_callback;
	private AsyncTaskEventSinks.UIEventSink
					m_uiCallback;
	private DataService
					m_dataService;
	private AbortableHttpRequest
					m_httpRequest;
	/**
	 * Set only by the service call in doInBackground; stays null if the task is cancelled before
	 * that call or the call throws.
	 */
	private ArrayList<SFContacts>
					m_contacts;
	private String
					m_filterTextString;
	private SFContactsFetchTaskParams.CONTACT_TYPE
					m_contactType;
	private Object
					m_lock;
	
	private static final String TAG = "SFContactsFetchTask";
	
	
	public SFContactsFetchTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.GetContactsTask callback, DataUIParams uiparams)
	{
		this.m_callback 		= callback;
		this.m_uiCallback 		= uiCallback;
		this.m_uiParams 		= uiparams;
		this.m_lock				= new Object();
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
		
		// Only the first builder is read; calling execute with no arguments would throw
		// ArrayIndexOutOfBoundsException here.
		TaskParamsBuilder taskParams	= params[0];
		m_dataService					= taskParams.getDataService();
		m_filterTextString				= taskParams.getSFContactsFetchFilterText();
		m_contactType					= taskParams.getSFContactType();
		m_taskResult					= new DataAsyncTaskResult(DataAsyncTasks.SFContactsFetchTask);
		
		if(m_dataService.isAuthenticated()){
			try{
				// The request is assigned while holding m_lock, so code synchronizing on the same
				// lock sees the new request object.
				synchronized (m_lock) {
					m_httpRequest			= new HttpGet();
				}
				// If cancelled, no request is sent and the result keeps whatever status it was
				// created with.
				if(!isCancelled()){
					m_contacts				= m_dataService.getSFContacts(m_httpRequest, m_filterTextString ,m_contactType, m_taskResult);
				}
			}catch (URISyntaxException e) {
				// Each failure is logged and recorded as its own status plus the exception, so
				// callers can tell a bad URI from a parse, protocol or I/O error.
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
			} catch (IOException e) {
				Log.e(TAG, "IOException::" + e.getMessage());
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
				m_taskResult.setException(e);
			}
		}
		else{
			Log.e(TAG, "doInBackground: authentication failed");
			m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
		}
		
        return m_taskResult;
	}
	
	
	 /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    protected void onPostExecute(DataAsyncTaskResult taskResult) {
        // doInBackground itself never sets STATUS_SUCCESS, so reaching the success callback
        // depends on the status DataService wrote into the result passed to it.
        if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS){
        	m_callback.onGetContactsTaskSuccess(m_contacts, taskResult);
        }
        else{
        	m_callback.onGetContactsTaskFailure(taskResult);
        }
    }
}
