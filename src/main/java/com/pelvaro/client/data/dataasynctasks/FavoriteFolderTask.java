/*
 * Marks or unmarks a data item as a favorite on the server off the UI thread, then reports the
 * outcome to a callback on the UI thread. The caller builds the task with its callbacks and passes
 * a TaskParamsBuilder to execute. doInBackground reads the service, the item and the flag from it,
 * checks authentication, and hands a fresh HttpGet and the result object to
 * DataService.setFavoriteFolderEx. Every error path records its status on that same result object.
 * onPostExecute compares that status with STATUS_SUCCESS to pick the success or failure callback.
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

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class FavoriteFolderTask
        extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult> {

    private static final String TAG = "FavoriteFolderTask";

    /*
     * Task related members.
     */
    private DataAsyncCallbackInterfaces.FavoriteFolderTask m_callback;
    /**
     * Created in doInBackground and returned from it, so onPostExecute receives this same object
     * as its argument.
     */
    private DataAsyncTaskResult m_taskResult;
    @SuppressWarnings("unused")
    private AsyncTaskEventSinks.UIEventSink m_uiCallBack;
    @SuppressWarnings("unused")
    private DataUIParams m_uiParams;
    private AbortableHttpRequest m_httpRequest;
    private DataService m_dataService;
    private DataItem m_dataItem;
    private boolean m_isFavorite;
    private Object m_lock;

    /*
     * Constructor.
     */
    public FavoriteFolderTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.FavoriteFolderTask callback,
                              DataUIParams uiparams) {
        m_callback = callback;
        m_uiCallBack = uiCallback;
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

        // Only the first parameter is read and any extra ones are ignored; calling execute with no
        // parameters throws ArrayIndexOutOfBoundsException here.
        TaskParamsBuilder taskParamsObj = taskParams[0];
        m_dataService = taskParamsObj.getDataService();
        m_dataItem = taskParamsObj.getDataItem();
        m_isFavorite = taskParamsObj.getFavoriteFolderFlag();
        m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.FavoriteFolderTask);
        // When the service reports no authentication, no request is built and the result carries
        // STATUS_NOT_AUTHENTICATED.
        if(m_dataService.isAuthenticated()) {
            try {
                synchronized (m_lock) {
                    m_httpRequest = new HttpGet();
                }
                /* Skip the request if the task was cancelled in the meantime */
                if (!isCancelled()) {
                    // If the task was cancelled before this point the service is never called, and
                    // AsyncTask then calls onCancelled instead of onPostExecute, so neither
                    // callback fires.
                    m_dataService.setFavoriteFolderEx(m_httpRequest,m_dataItem,m_isFavorite,m_taskResult);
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

    @Override
    protected void onPostExecute(DataAsyncTaskResult taskResult) {
        if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS){
            m_callback.onFavoriteFolderTaskSuccess(taskResult, m_dataItem);
        }else{
            // The failure callback gets the inverse of the requested flag, so a request to set
            // favorite to true passes false here.
            m_callback.onFavoriteFolderTaskFailure(taskResult, m_dataItem, !m_isFavorite);
        }
    }
}
