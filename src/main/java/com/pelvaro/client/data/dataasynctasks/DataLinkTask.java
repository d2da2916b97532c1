/*
 * Fetches a share link for each item in a batch on a background thread and hands the list to a
 * callback on the UI thread. doInBackground reads the service, items and share map from the
 * parameters given to execute. It then asks the service for one link per item and returns a shared
 * result object. onPostExecute picks the success or failure callback from that result's status.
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
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class DataLinkTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult> {
	
	/**
	 * Public key names for send options. This class only passes the share map from the parameters
	 * through to the service and never reads these keys itself.
	 */
	public final static String FILE_SEND_TO = "to";
	public final static String FILE_SEND_SUBJECT = "subject";
	public final static String FILE_SEND_BODY = "body";
	public final static String FILE_SEND_MAX_DOWNLOADS = "maxdownloads";
	public final static String FILE_SEND_NOTIFY_ON_DOWNLOAD = "notifyOnDownload";
	public final static String FILE_SEND_REQUIRE_LOGIN = "requireuserinfo";
	public final static String FILE_SEND_CC_SENDER = "ccsender";
	public final static String FILE_SEND_MAIL_ADDRESS_PATTERN=".+@.+\\.[a-z]+";
	
	
	
	private final static String TAG = "DataLinkTask";

	private DataAsyncCallbackInterfaces.DataLinkTask m_callback;
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
	private DataUIParams m_uiParams;
	
	private Object m_lock;

	private ArrayList<DataItem> m_dataItems;
	private DataService m_dataService;
		
	private String m_fileShareLink = "";;
	private AbortableHttpRequest m_httpRequest;
	/**
	 * Holds one link per item handled, in the order of m_dataItems.
	 */
	private ArrayList<String> m_links;

	private DataAsyncTaskResult m_taskResult;
	private HashMap<String, String> m_map;

	public DataLinkTask(AsyncTaskEventSinks.UIEventSink uiCallback,
				DataAsyncCallbackInterfaces.DataLinkTask callback,
				DataUIParams uiparams) {
		m_callback = callback;
		m_uiCallback = uiCallback;
		m_uiParams = uiparams;
		m_lock = new Object();
	}

	@Override
	protected void onPreExecute() {
		// nothing to do here
	}

	@Override
	protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... taskParams) {
		TaskParamsBuilder tpb = taskParams[0];
		m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.FileShareTask);
		m_dataService = tpb.getDataService();
		m_dataItems = tpb.getDataItems();
		m_links = new ArrayList<String>();
		m_map = tpb.getFileShareMap();
		
		if(m_dataService.isAuthenticated())
		{
			// process and fetch the content, first get an http request object in thread safe manner
			try {
				// An exception for any item ends the loop, so later items get no link. Links
				// already collected are not reported either, because the failure callback receives
				// only the result.
				for( DataItem dItem : m_dataItems ) {
					synchronized(m_lock)
					{
						m_httpRequest = new HttpGet();
					}
					// Once the task is cancelled, the remaining items are skipped, but the loop
					// still runs to its end and builds a request for each.
					if(!isCancelled())
					{
						m_fileShareLink = "";
						// This method sets only error statuses, so whether the task counts as a
						// success depends on the status the service leaves in m_taskResult.
						m_fileShareLink = m_dataService.getFileAndFolderSendLink(m_httpRequest, dItem, m_map, m_taskResult);
						m_links.add(m_fileShareLink);	
					}	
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
			m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
		}
		
		return m_taskResult;
	}

	@Override
	protected void onPostExecute(DataAsyncTaskResult taskResult) {
		// report success or fail
		if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS )
		{
			// Android runs this on the UI thread and skips it for a cancelled task; taskResult is
			// the same object as m_taskResult.
			m_callback.onDataLinkTaskSuccess(m_links, m_dataItems, m_taskResult);
		}	
		else
		{
			m_callback.onDataLinkTaskFailure(m_taskResult);
		}
		
	}
}
