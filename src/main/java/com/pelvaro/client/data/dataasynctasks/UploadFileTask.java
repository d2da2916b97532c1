/*
 * Uploads one local file into a remote folder on a background thread and reports the outcome to a
 * callback on the UI thread. doInBackground checks authentication first, fetches an upload link
 * with a GET request, and streams the file with a POST request only if that step succeeded with a
 * non-empty link. It passes itself to the data service as the TaskProgress, so the service can
 * report progress and poll for cancellation. Each outcome is recorded as a status, plus any
 * exception, in one DataAsyncTaskResult, which onPostExecute uses to pick the success or failure
 * callback.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FolderDataItem;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class UploadFileTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult> implements
		TaskProgress {

	private final static String CLASSNAME = "UploadFileTask";
	private DataAsyncCallbackInterfaces.UploadFileTask m_callback;
	private DataUIParams m_uiParams;
	private FolderDataItem m_dataItem;
	private String m_filePath;
	private AsyncTaskEventSinks.UIEventSink m_uiCallback;
	private DataAsyncTaskResult m_taskResult;
	private DataService m_dataService;
	private int m_uploadProgress;
	/**
	 * The request currently in flight; it is replaced under m_lock, first by the GET for the link
	 * and then by the POST for the upload.
	 */
	private AbortableHttpRequest m_httpRequest;
	private File m_fileToUpload;
	/**
	 * Monitor that guards each replacement of m_httpRequest between the two request phases.
	 */
	private Object m_lock;

	public UploadFileTask(AsyncTaskEventSinks.UIEventSink uiCallback,
			DataAsyncCallbackInterfaces.UploadFileTask callback, DataUIParams uiparams,
			FolderDataItem parentFolder, String uploadFile) {
		m_callback = callback;
		m_uiCallback = uiCallback;
		m_uiParams = uiparams;
		m_lock = new Object();
		m_dataItem = parentFolder;
		m_filePath = uploadFile;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... params) {
		TaskParamsBuilder asyncTaskParams = params[0];
		m_dataService = asyncTaskParams.getDataService();
		m_fileToUpload = new File(m_filePath);
		m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.UploadFileTask);
		if (m_dataService.isAuthenticated()) {
			try {
				synchronized (m_lock) {
					m_httpRequest = new HttpGet();
				}
				// Cancellation is checked before each network phase, so a task cancelled early
				// sends no request at all.
				if (!isCancelled()) {
					// A missing or unreadable file ends the task with
					// STATUS_FILE_NOT_FOUND_ON_CLIENT before any request is made.
					if (null != m_fileToUpload && m_fileToUpload.canRead()
							&& m_fileToUpload.exists()) {
						String uploadFileLink = m_dataService.getUploadLink(m_httpRequest,
								m_dataItem.getId(), m_taskResult);
						long fileSize = 0;
						if (null != m_fileToUpload) {
							fileSize = m_fileToUpload.length();
						}
						// getUploadLink records its own status in m_taskResult. If it did not
						// succeed, or it succeeded with an empty link, that status is returned
						// unchanged and no upload happens.
						if (m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS) {
							if (!Util.isNullOrEmptyString(uploadFileLink)) {
								synchronized (m_lock) {
									m_httpRequest = new HttpPost();
								}
								if (!isCancelled()) {
									m_dataService.upload(m_httpRequest, uploadFileLink, m_filePath,
											this, fileSize, m_taskResult);
								}
							}
						}
					} else {
						m_taskResult
								.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_FILE_NOT_FOUND_ON_CLIENT);
					}
				}
			} catch (URISyntaxException e) {
				Log.e(CLASSNAME, "URISyntaxException::" + e.getMessage());
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_URI_EXCEPTION);
				m_taskResult.setException(e);
			} catch (JsonParseException e) {
				Log.e(CLASSNAME, "JsonParseException::" + e.getMessage());
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_JSON_EXCEPTION);
				m_taskResult.setException(e);
			} catch (ClientProtocolException e) {
				Log.e(CLASSNAME, "ClientProtocolException::" + e.getMessage());
				m_taskResult
						.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_EXCEPTION_CLIENT_PROTO);
				m_taskResult.setException(e);
			} catch (IOException e) {
				// An IOException is expected when the transfer stops because of cancellation, so
				// it is logged at info level in that case. The status is STATUS_IO_EXCEPTION
				// either way.
				if (isCancelled()) {
					Log.i(CLASSNAME, "Task is cancelled :: " + e.getMessage());
				} else {
					Log.e(CLASSNAME, "IOException::" + e.getMessage());
				}
				m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
				m_taskResult.setException(e);
			}
		} else {
			Log.e(CLASSNAME, "doInBackground: authentication failed");
			m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
		}
		return m_taskResult;
	}

	@Override
	protected void onPostExecute(DataAsyncTaskResult taskResult) {
		// Runs on the UI thread and hands the parent folder and the local path to whichever
		// callback matches the final status.
		if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS) {
			m_callback.onUploadFileSuccess(m_dataItem, m_filePath, taskResult);
		} else {
			m_callback.onUploadFileFailure(m_dataItem, m_filePath, taskResult);
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		// nothing to do here
	}

	@Override
	public void publishTaskProgress(int progress) {
		updateProgressBar(progress);
	}

	private void updateProgressBar(int progress) {
		m_uploadProgress = progress;
		publishProgress();
	}

	@Override
	public boolean isTaskCancelled() {
		return isCancelled();
	}
}
