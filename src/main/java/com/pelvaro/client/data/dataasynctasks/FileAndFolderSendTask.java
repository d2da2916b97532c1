/*
 * Shares a data item either by having the server send it by mail or by fetching a share link and
 * putting it on the system clipboard, working off the UI thread and reporting back on it.
 * doInBackground pulls the service, context, item, string map of send options and copy-link flag
 * from the TaskParamsBuilder. It then calls DataService.fileAndFolderSend or
 * getFileAndFolderSendLink with a fresh HttpGet and the shared result object. onPostExecute reads
 * the status that object ends with. On success it reports a localized message through the
 * callback, copying the link first in link mode; on failure it passes the result alone.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.pelvaro.Receiver_Classic.R;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class FileAndFolderSendTask
        extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult> {
    /**
     * @value FILE_SEND_TO To which address file is to be sent
     * @value FILE_SEND_SUBJECT Subject of email sent
     * @value FILE_SEND_BODY Body of Mail sent.
     * @value FILE_SEND_MAX_DOWNLOADS Maximum number of downloads allowed
     * @value FILE_SEND_REQUIRE_LOGIN Whether User credentials are required
     * @value FILE_SEND_CC_SENDER Whether sender should be CC'd
     * @value FILE_SEND_NOTIFY_ON_DOWNLOAD Whether sender should be notified of download
     **/
    public static final String FILE_SEND_TO = "to";
    public static final String FILE_SEND_SUBJECT = "subject";
    public static final String FILE_SEND_BODY = "body";
    public static final String FILE_SEND_MAX_DOWNLOADS = "maxdownloads";
    public static final String FILE_SEND_REQUIRE_LOGIN = "requireuserinfo";
    public static final String FILE_SEND_CC_SENDER = "ccsender";
    public static final String FILE_SEND_NOTIFY_ON_DOWNLOAD = "notifyOnDownload";
    /**
     * @value FILE_SEND_MAIL_ADDRESS_PATTERN Pattern of email address
     **/
    public static final String FILE_SEND_MAIL_ADDRESS_PATTERN = ".+@.+\\.[a-z]+";
    private static final String TAG = "FileShareTask";
    /**
     * Filled only in copy-link mode, from the service's return value, and read by
     * copyFileLinktoClipBoard.
     */
    private String m_fileShareLink = "";
    /*
     * Task related members.
     */
    private DataAsyncCallbackInterfaces.FileShareTask m_callback;
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    private DataUIParams m_uiParams;
    private AbortableHttpRequest m_httpRequest;
    private DataService m_dataService;
    private DataAsyncTaskResult m_taskResult;
    private Context m_context;
    private DataItem m_dataItem;
    private HashMap<String, String> m_map;
    /**
     * Chooses the branch in both doInBackground and onPostExecute: false sends by mail, true
     * fetches and copies a link.
     */
    private boolean m_isCopyLink;

    private Object m_lock;

    /*
     * Constructor.
     */
    public FileAndFolderSendTask(AsyncTaskEventSinks.UIEventSink uiCallback,
                                 DataAsyncCallbackInterfaces.FileShareTask callback,
                                 DataUIParams uiparams
    ) {
        m_callback = callback;
        m_uiCallback = uiCallback;
        m_uiParams = uiparams;
        m_lock = new Object();
    }

    @Override
    protected void onPreExecute() {

    }

    /*
     * Any time-consuming task should be done in DoInBackground.
     */
    @Override
    protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... taskParams) {

        TaskParamsBuilder taskParamsBuilder = taskParams[0];
        m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.FileShareTask);
        m_dataService = taskParamsBuilder.getDataService();
        m_context = taskParamsBuilder.getConext();
        m_dataItem = taskParamsBuilder.getDataItem();
        // The option map is passed on unchanged to whichever service call runs.
        m_map = taskParamsBuilder.getFileShareMap();
        m_isCopyLink = taskParamsBuilder.getIsFileCopyLink();
        if (m_dataService.isAuthenticated()) {
            try {
                synchronized (m_lock) {
                    m_httpRequest = new HttpGet();
                }
                /* Skip the request if the task was cancelled in the meantime */
                if (!isCancelled()) {
                    if (!m_isCopyLink) {
                        m_dataService.fileAndFolderSend(m_httpRequest, m_dataItem, m_map, m_taskResult);
                    } else {
                        // The returned link is stored for onPostExecute, which copies it only if
                        // the status ends as STATUS_SUCCESS.
                        m_fileShareLink = m_dataService.getFileAndFolderSendLink(m_httpRequest, m_dataItem, m_map, m_taskResult);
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
        } else {
            Log.e(TAG, "doInBackground: authentication failed");
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
        }
        return m_taskResult;
    }

    /**
     * ClipboardManager from android.content and ClipData exist only from API level 11, hence the
     * annotation here and the SDK check at the call site. The clip's label is the app name and its
     * text is the stored link.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyFileLinktoClipBoard() {
        ClipboardManager clipboard = (ClipboardManager) m_context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(m_context.getString(R.string.app_name), m_fileShareLink);
        clipboard.setPrimaryClip(clip);
    }


    @Override
    protected void onPostExecute(DataAsyncTaskResult taskResult) {
        if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS) {

            if (!m_isCopyLink) {
                String taskStatus = m_context.getString(
                        com.pelvaro.Receiver.R.string.strFmdSendFileAndFolderthrughMail);
                // m_taskResult is the same object that doInBackground returned, so it equals
                // taskResult here.
                m_callback.onFileShareTaskSuccess(taskStatus, m_taskResult);

            } else {
                // Below Honeycomb the copy is skipped, yet the link-copied message is still
                // reported through the success callback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    copyFileLinktoClipBoard();
                String taskStatus = m_context.getString(com.pelvaro.Receiver.R.string.strFmdSendLinkCopiedToClipboard);
                m_callback.onFileShareTaskSuccess(taskStatus, m_taskResult);
            }
        } else {
            m_callback.onFileShareTaskFailure(m_taskResult);
        }
    }
}
