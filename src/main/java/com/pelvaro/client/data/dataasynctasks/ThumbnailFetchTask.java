/*
 * Obtains a thumbnail bitmap for one data item off the UI thread and hands it to a
 * ThumbnailFetchTask callback. For a FileDataItem, doInBackground asks DataService for a thumbnail
 * of the requested size with one GET, if the service is authenticated and the task not cancelled.
 * For any other item it uses the bundled folder drawable without network access. Failures become
 * statuses on a DataAsyncTaskResult, and onPostExecute chooses the success or failure callback
 * from that status.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class ThumbnailFetchTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>{

	private Context 
					m_context;
	private DataUIParams
					m_uiParams;
	private DataAsyncTaskResult
					m_taskResult;
	private DataAsyncCallbackInterfaces.ThumbnailFetchTask
					m_callback;
	private AsyncTaskEventSinks.UIEventSink
					m_uiCallback;
	private DataService
					m_dataService;
	private AbortableHttpRequest
					m_httpRequest;
	private DataItem
					m_dataItem;
	/**
	 * Either the fetched thumbnail or the folder icon's bitmap; remains null when the fetch is
	 * skipped or throws.
	 */
	private Bitmap
					m_thumbnail;
	private int
					m_thumbnailSize;
	private Object
					m_lock;
	
	
	private static final String TAG = "ThumbnailFetcherTask";
	
	/**
	 * Each constant carries a fixed int returned by toInt, e.g. MEDIUM.toInt() is 400;
	 * doInBackground itself reads the size as a plain int from the parameter builder, not as this
	 * enum.
	 */
	public enum DataThumbnail{
		
		SMALL(200),
		MEDIUM(400),
		LARGE(600);
		
		private final int id;
		DataThumbnail(int id){
			this.id = id;
		}
		
		public int toInt(){
			return this.id;
		}
	}
	
	public ThumbnailFetchTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.ThumbnailFetchTask callback, DataUIParams uiparams)
	{
		this.m_callback 					= callback;
		this.m_uiCallback 					= uiCallback;
		this.m_uiParams 					= uiparams;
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
		
		TaskParamsBuilder thumbNailFetcherTaskParams	= params[0];
		m_context										= thumbNailFetcherTaskParams.getConext();
		m_taskResult									= new DataAsyncTaskResult(DataAsyncTasks.ThumbnailFetchTask);
		m_dataService									= thumbNailFetcherTaskParams.getDataService();
		m_thumbnailSize									= thumbNailFetcherTaskParams.getThumbnailSize();
		m_dataItem										= thumbNailFetcherTaskParams.getDataItem();
		
		if(m_dataService.isAuthenticated()){
			/**Thumbnail has to be fetched for only for file items(not for folders)**/
			if(m_dataItem instanceof FileDataItem){
				// There is no JsonParseException handler here, unlike the search and contact
				// tasks, so only URI, protocol and I/O failures get their own status.
				try{
					synchronized (m_lock) {
						m_httpRequest			=	new HttpGet();
					}
					if(!isCancelled()){
						m_thumbnail				=	m_dataService.fetchThumbnail(m_httpRequest, (FileDataItem)m_dataItem, m_thumbnailSize, m_taskResult);
					}
					
				}catch (URISyntaxException e) {
					Log.e(TAG, "URISyntaxException::" + e.getMessage());
					m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_URI_EXCEPTION);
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
				// Non-file items get the folder icon; the cast requires the resource to be a
				// BitmapDrawable. This branch leaves the result's status untouched, so
				// onPostExecute reports success only if that status already is STATUS_SUCCESS.
				Drawable dialogBoxIcon	= m_context.getResources().getDrawable(R.drawable.fmd_folder);
				m_thumbnail				= ((BitmapDrawable)dialogBoxIcon).getBitmap();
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
        // m_taskResult and taskResult are the same object here, since doInBackground returns
        // m_taskResult.
        if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS){
        	m_callback.onThumbnailFetchTaskSuccess(m_thumbnail, m_dataItem, m_taskResult);
        }
        else{
        	m_callback.onThumbnailFetchTaskFailure(taskResult);
        }
    }
}
