/*
 * Uploads the copy of a file item held in the temp folder to the server off the UI thread, then
 * refreshes the local offline or cache copy and reports back. doInBackground locates the temp file
 * and asks DataService for an upload link for the item's parent with an HttpGet. It then posts the
 * file to that link with an HttpPost, passing itself as the TaskProgress so the service can report
 * progress and poll for cancellation. Both service calls share one result object, and each later
 * step runs only while its status is STATUS_SUCCESS. The temp scratch folder is flushed after the
 * authenticated path, whatever its outcome.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataFileUtil;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * File uploading Task
 */

public class FileSyncTask
        extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>
        implements TaskProgress {

    private static final String TAG = "FileSyncTask";
    /** File to upload on the server*/
    private FileDataItem m_fileDataItem;
    private File m_fileToUpload;
    /** Context to use with Storage Utilities*/
    private Context m_context;

    /*
     * Task related members.
     */
    private DataAsyncCallbackInterfaces.FileSyncTask m_callback;
    private DataAsyncTaskResult m_taskResult;
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private DataUIParams m_uiParams;
    /**
     * Replaced by an HttpPost for the upload step, and each assignment is made while holding
     * m_lock.
     */
    private AbortableHttpRequest m_httpRequest;
    private DataService m_dataService;
    private Object m_lock;
    private int m_uploadProgress;

    /*
     * Constructor.
     */
    public FileSyncTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.FileSyncTask callback,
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

        TaskParamsBuilder taskParamsObj = taskParams[0];
        m_context = taskParamsObj.getConext();
        m_dataService = taskParamsObj.getDataService();
        m_fileDataItem = (FileDataItem)taskParamsObj.getDataItem();
        m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.FileSyncTask);
        // Resolved before the authentication check; the same temp folder is flushed in the finally
        // block below.
        m_fileToUpload = DataFileUtil.getFileFromFolder(m_context, m_fileDataItem, DataFileUtil.FOLDER_TYPE.TEMP);
        if(m_dataService.isAuthenticated()) {
            try {
                synchronized (m_lock) {
                    m_httpRequest = new HttpGet();
                }
                /* Skip the request if the task was cancelled in the meantime */
                if (!isCancelled()) {
                    // A null, unreadable or missing temp file ends with
                    // STATUS_FILE_NOT_FOUND_ON_CLIENT without any network call.
                    if (m_fileToUpload != null && m_fileToUpload.canRead() && m_fileToUpload.exists()) {

                        // The link is requested for the parent folder's id, not the file's own id.
                        String uploadLink = m_dataService.getUploadLink(m_httpRequest, m_fileDataItem.getParentId(), m_taskResult);
                        long size = 0;
                        if (m_fileToUpload != null) {
                            size = m_fileToUpload.length();
                        }
                        // Gates on the status written by getUploadLink; a null or empty link skips
                        // the upload and leaves that status as it stands.
                        if (m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS) {
                            if (!Util.isNullOrEmptyString(uploadLink)) {
                                synchronized (m_lock) {
                                    m_httpRequest = new HttpPost();
                                }
                                if (!isCancelled()) {
                                    // The file's length measured above goes along with its path.
                                    // This task is handed in as TaskProgress so the service can
                                    // call publishTaskProgress and isTaskCancelled during the
                                    // transfer.
                                    m_dataService.upload(m_httpRequest, uploadLink, m_fileToUpload.getAbsolutePath(), this, size, m_taskResult);
                                    if (m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS) {
                                        /*
                                         * Upload successful
                                         */
                                        if (DataFileUtil.isFileAvailableOffline(m_context, m_fileDataItem)) {
                                            DataFileUtil.saveTempFileAsOfflineFile(m_fileDataItem, m_context,
                                                    DataFileUtil.FOLDER_TYPE.TEMP);
                                        } else {
                                            if (DataFileUtil.isFileAvailableinCache(m_context, m_fileDataItem)) {
                                                // replace the cached copy with the uploaded temp file
                                                DataFileUtil.removeCacheFile(m_context, m_fileDataItem);
                                                m_fileDataItem.size = String.valueOf(size);
                                                DataFileUtil.checkAndInsertItem(m_context,
                                                        DataFileUtil.FOLDER_TYPE.TEMP, DataFileUtil.FOLDER_TYPE.CACHE, m_fileDataItem);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        //File not found
                        m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_FILE_NOT_FOUND_ON_CLIENT);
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
                // An IOException raised once the task is cancelled is logged at info level rather
                // than as an error; the status is set the same way in both cases.
                if (isCancelled()) {
                    Log.i(TAG, "Task is cancelled :: " + e.getMessage());
                } else {
                    Log.e(TAG, "IOException::" + e.getMessage());
                }
                m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
                m_taskResult.setException(e);
            } finally {

                // Runs after success, after any caught exception, and after a cancelled skip, but
                // not in the unauthenticated branch, which never enters this try.
                DataFileUtil.flushTempScratchPad(m_context, DataFileUtil.FOLDER_TYPE.TEMP);
            }
        } else
        {
            Log.e(TAG, "doInBackground: authentication failed");
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
        }
        return m_taskResult;
    }

    @Override
    protected void onPostExecute(DataAsyncTaskResult taskResult) {
        if (DataAsyncTaskStatus.STATUS_SUCCESS == taskResult.getTaskCompletionStatus()) {
            m_callback.onFileSyncTaskSuccess(taskResult, m_fileDataItem);
        } else {
            m_callback.onFileSyncTaskFailure(taskResult);
        }
    }

    /**
     * Progress updates trigger this with no values, and it does nothing.
     */
    @Override
    protected void onProgressUpdate(Void... values) {
    }

    /*
     * TaskProgress callback interface (called by DataService)
     */
    @Override
    public void publishTaskProgress(int value) {
        updateProgressBar(value);
    }

    /**
     * publishProgress passes no values, so the UI thread learns only that an update happened; the
     * number itself stays in m_uploadProgress.
     */
    private void updateProgressBar(int value) {
        m_uploadProgress = value;
        publishProgress();
    }

    @Override
    public boolean isTaskCancelled() {
        // Exposes AsyncTask's cancelled flag to the service through the TaskProgress interface.
        return isCancelled();
    }
}
