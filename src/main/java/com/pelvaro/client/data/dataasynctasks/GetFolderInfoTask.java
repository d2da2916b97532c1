/*
 * Fetches current information for one folder off the UI thread and hands it to a typed callback.
 * doInBackground takes the service and folder from the first TaskParamsBuilder and checks
 * authentication and cancellation. It then replaces m_folderItem with the item the service
 * returns. onPostExecute, on the UI thread, passes that field to the success callback or reports
 * failure. Status and any caught exception travel in the one shared DataAsyncTaskResult.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FolderDataItem;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class GetFolderInfoTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>
{
   private static final String TAG = "GetFolderInfoTask";

   /**
    * Guards the assignment of m_httpRequest, so an abort made under the same lock sees the current
    * request.
    */
   private Object m_lock;
   private DataUIParams m_uiParams;
   private DataService m_dataService;
   /**
    * Holds the folder to query at first, then the service's returned folder, which is what the
    * success callback receives.
    */
   private FolderDataItem m_folderItem;
   private DataAsyncTaskResult m_taskResult;
   
   private AsyncTaskEventSinks.UIEventSink m_uiCallback;

   /* taskCompletionCallBack object based on which task completion information will be relayed to the caller
    * It will be initialized during constructor object construction.
    */
   private DataAsyncCallbackInterfaces.GetFolderInfoTask m_callback;
   
   // Http Request object used to abort this task in progress
   private AbortableHttpRequest m_httpRequest;

   /**
    * constructor
    * @param uiCallback - the UI event sink of the caller
    * @param callback - the call back object based on which the caller is notified with the task completion info
    * @param uiparams - the UI params that may be used to have a particular UI behavior for this task
    */
   public GetFolderInfoTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.GetFolderInfoTask callback, DataUIParams uiparams)
   {
      m_callback = callback;
      m_uiCallback = uiCallback;
      m_uiParams = uiparams;
      m_lock = new Object();
   }

   @Override
   protected void onPreExecute()
   {
      
   }

   @Override
   protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... taskParams)
   {
      TaskParamsBuilder param = taskParams[0];

      // Created before the authentication check, so every path returns a result carrying a status.
      m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.GetFolderInfoTask);

      m_dataService = param.getDataService();

      // The cast expects a FolderDataItem. Any other DataItem type throws ClassCastException here,
      // outside the try block, so no failure result is produced.
      m_folderItem = (FolderDataItem)param.getDataItem();

      if(m_dataService.isAuthenticated())
      {
         try
         {
            synchronized(m_lock)
            {
               // A fresh request for this run, handed to the service so it can be aborted while
               // the call is in flight.
               m_httpRequest = new HttpGet();
            }

            // Cancellation is checked only once; if the task is cancelled here, no call is made
            // and m_folderItem keeps the input folder.
            if(isCancelled() == false)
            {
               m_folderItem = m_dataService.getFolderInfo(m_httpRequest, m_folderItem, m_taskResult);
            }
         }
         catch(URISyntaxException ue)
         {
            Log.e(TAG, "URISyntaxException::" + ue.getMessage());            
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_URI_EXCEPTION);
            m_taskResult.setException(ue);
         }
         catch(JsonParseException jpe)
         {
            // Gson's JsonParseException is unchecked; catching it turns a malformed response into
            // a failure result.
            Log.e(TAG, "JsonParseException::" + jpe.getMessage());            
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_JSON_EXCEPTION);
            m_taskResult.setException(jpe);
         }
         catch(ClientProtocolException cpe)
         {
            // ClientProtocolException extends IOException in Apache HttpClient, so this handler
            // must stay ahead of the IOException one.
            Log.e(TAG, "ClientProtocolException::" + cpe.getMessage());            
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_EXCEPTION_CLIENT_PROTO);
            m_taskResult.setException(cpe);
         }
         catch(IOException ie)
         {
            Log.e(TAG, "IOException::" + ie.getMessage());            
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
            m_taskResult.setException(ie);
         }
      }
      else
      {
         Log.e(TAG, "doInBackground: authentication failed");
         m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_NOT_AUTHENTICATED);
      }
      
      return m_taskResult;
   }

   @Override
   protected void onPostExecute(DataAsyncTaskResult taskResult)
   {
      // Runs on the UI thread, and only for a task that was not cancelled, since AsyncTask then
      // calls onCancelled instead.
      if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS)
      {
         // taskResult and m_taskResult are the same object, because doInBackground returns the
         // field.
         m_callback.onGetFolderInfoTaskSuccess(m_folderItem, m_taskResult);
      }
      else
      {
         m_callback.onGetFolderInfoTaskFailure(m_taskResult);
      }
   }
}
