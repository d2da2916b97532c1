/*
 * Fetches the list of parent folders for a file or folder item off the UI thread and hands it back
 * on the UI thread. doInBackground turns the item into the folder to query, checks authentication,
 * and calls DataService.getFolderBreadCrumbs with a fresh HttpGet and the shared result object,
 * keeping the returned list in a field. onPostExecute then chooses the success or failure callback
 * from the status that result object holds.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.FolderDataItem;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class FolderBreadCrumbsTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>
{

	private static final String TAG = "FolderBreadCrumbsTask";

	/*
	 * Task related members.
	 */
	private DataAsyncCallbackInterfaces.FolderBreadCrumbsTask m_callback;
    @SuppressWarnings("unused")
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    @SuppressWarnings("unused")
    private DataUIParams m_uiParams;
    private AbortableHttpRequest m_httpRequest;
    private DataService m_dataService;
    private DataItem m_dataItem;
    private FileDataItem m_fileItem;
    /**
     * The folder whose ancestry is queried: the item itself, or, for a file, a folder built from
     * the file's parent id.
     */
    private FolderDataItem m_folderItem;
    private Object m_lock;
    /**
     * Stays null when the service call is skipped or throws, and the success callback receives
     * whatever is here.
     */
    private ArrayList<FolderDataItem> m_parentFolders;
    private DataAsyncTaskResult m_taskResult;

	/*
	 * Constructor.
	 */
	public FolderBreadCrumbsTask(AsyncTaskEventSinks.UIEventSink uiCallback,
								DataAsyncCallbackInterfaces.FolderBreadCrumbsTask callback,
								DataUIParams uiparams) {
		m_callback = callback;
		m_uiCallback = uiCallback;
        m_uiParams = uiparams;
        m_lock = new Object();
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... taskParams) {

        // Only the first parameter is used.
        TaskParamsBuilder taskParamsObj = taskParams[0];
        m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.FolderBreadCrumbsTask);
        m_dataService = taskParamsObj.getDataService();
        m_dataItem = taskParamsObj.getDataItem();
        // For a file, the query starts at its containing folder; for example, a file whose parent
        // id is P yields new FolderDataItem(P). Any item that is not a FileDataItem is cast to
        // FolderDataItem, so any other subtype would throw ClassCastException here.
        if(m_dataItem instanceof FileDataItem) {
            m_fileItem = (FileDataItem) m_dataItem;
            m_folderItem = new FolderDataItem(m_fileItem.getParentId());
        } else {
            m_fileItem = null;
            m_folderItem = (FolderDataItem) m_dataItem;
        }
        if(m_dataService.isAuthenticated()) {
            try {
                synchronized (m_lock) {
                    m_httpRequest = new HttpGet();
                }
                /* Skip the request if the task was cancelled in the meantime */
                if (!isCancelled()) {
                    // Skipped once the task is cancelled; AsyncTask then delivers onCancelled
                    // rather than onPostExecute.
                    m_parentFolders = m_dataService.getFolderBreadCrumbs(m_httpRequest, m_folderItem, m_taskResult);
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
                // This catch must precede the IOException one, since ClientProtocolException is
                // its subclass.
                Log.e(TAG, "ClientProtocolException::" + e.getMessage());
                m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_EXCEPTION_CLIENT_PROTO);
                m_taskResult.setException(e);
            } catch (IOException e) {
                Log.e(TAG, "IOException::" + e.getMessage());
                m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
                m_taskResult.setException(e);
            }
        } else {
            Log.e(TAG, "doInBackground: authentication failed");
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
        }

		return m_taskResult;
	}

	@Override
	protected void onPostExecute(DataAsyncTaskResult taskResult) {

	    if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS){
            // The success callback gets the original item, not the derived folder, together with
            // the fetched list.
            m_callback.onFolderBreadCrumbsTaskSuccess(m_dataItem, m_parentFolders, m_taskResult);
        } else{
            m_callback.onFolderBreadCrumbsTaskFailure(m_taskResult);
        }
	}
}
