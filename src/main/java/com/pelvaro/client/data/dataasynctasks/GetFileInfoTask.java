/*
 * Looks up file metadata off the UI thread in one of three input modes and reports the outcome
 * through a typed callback. The QUERY_TYPE from the first TaskParamsBuilder decides which input is
 * read (a list of items, a server path or a single item) and which DataService.getFileInfo
 * overload runs. List mode fills three new collections with updated, deleted and moved items,
 * while the two single-item modes produce one FileDataItem. onPostExecute branches on the same
 * m_type, so that field and the output fields carry state from the worker thread to the UI thread.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class GetFileInfoTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>
{
   // Kind of input used to query the file info
   public enum QUERY_TYPE
   {
      /**
       * NONE reads no input and makes no service call.
       */
      FILE_ID_AND_FILE_PATH, FILE_PATH, FILE_ID, NONE
   };

   private static final String TAG = "GetFileInfoTask";

   /**
    * Guards the assignment of m_httpRequest, so an abort made under the same lock targets the
    * current request.
    */
   private Object m_lock;
   private DataUIParams m_uiParams;
   private ArrayList<FileDataItem> m_fileDataItems;
   private String m_filePath;
   private FileDataItem m_fileItem;
   private DataService m_dataService;
   /**
    * Output of list mode, filled by the service together with the two lists below.
    */
   private HashMap<String, FileDataItem> m_updatedFileDataItems;
   private ArrayList<FileDataItem> m_deletedFileDataItems;
   private ArrayList<FileDataItem> m_movedFileDataItems;

   private DataAsyncTaskResult m_taskResult;

   /**
    * Set once in doInBackground and read in onPostExecute; the callback chosen there depends on
    * it.
    */
   private QUERY_TYPE m_type;

   private AsyncTaskEventSinks.UIEventSink m_uiCallback;

   /*
    * taskCompletionCallBack object based on which task completion information will be relayed to the caller
    * It will be initialized during constructor object construction.
    */
   private DataAsyncCallbackInterfaces.GetFileInfoTask m_callback;

   // Http Request object used to abort this task in progress
   private AbortableHttpRequest m_httpRequest;

   /**
    * constructor
    * 
    * @param uiCallback the UI event sink of the caller
    * @param callback the call back object based on which the caller is notified with the task completion info
    * @param uiParams the UI params that may be used to have a particular UI behavior for this task
    */
   public GetFileInfoTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.GetFileInfoTask callback, DataUIParams uiParams)
   {
      m_callback = callback;
      m_uiCallback = uiCallback;
      m_uiParams = uiParams;
      m_lock = new Object();
   }

   @Override
   protected void onPreExecute()
   {

   }

   @Override
   protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... taskParams)
   {
      TaskParamsBuilder param;

      // Only the first builder is used, and an empty varargs call would throw
      // ArrayIndexOutOfBoundsException.
      param = taskParams[0];

      // Created before anything else, so the unauthenticated path also returns a result carrying a
      // status.
      m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.GetFileInfoTask);

      m_dataService = param.getDataService();

      m_type = param.getFileInfoQueryInputType();

      // Only the input for the chosen mode is read; the other input fields stay null.
      if (m_type == QUERY_TYPE.FILE_ID_AND_FILE_PATH)
      {
         m_fileDataItems = param.getFileDataItems();
      }
      else if (m_type == QUERY_TYPE.FILE_PATH)
      {
         m_filePath = param.getFilePathOnShareFile();
      }
      else if (m_type == QUERY_TYPE.FILE_ID)
      {
         // The cast expects a FileDataItem in FILE_ID mode. Any other DataItem type throws
         // ClassCastException here, outside the try block, so it does not become a failure result.
         m_fileItem = (FileDataItem) param.getDataItem();
      }

      if (m_dataService.isAuthenticated())
      {
         try
         {
            synchronized (m_lock)
            {
               m_httpRequest = new HttpGet();
            }

            if (isCancelled() == false)
            {
               // The output collections are created empty only after the cancellation check and
               // handed to the service to fill, so a task cancelled before this point leaves them
               // null.
               m_updatedFileDataItems = new HashMap<String, FileDataItem>();
               m_deletedFileDataItems = new ArrayList<FileDataItem>();
               m_movedFileDataItems = new ArrayList<FileDataItem>();
               if (m_type == QUERY_TYPE.FILE_ID_AND_FILE_PATH)
               {
                  m_dataService.getFileInfo(m_httpRequest, m_fileDataItems, m_updatedFileDataItems, m_deletedFileDataItems, m_movedFileDataItems, m_taskResult);
               }
               else if (m_type == QUERY_TYPE.FILE_PATH)
               {
                  // Both single-item modes store the item the service returns. In FILE_ID mode the
                  // passed-in item serves as the query and is then overwritten.
                  m_fileItem = m_dataService.getFileInfo(m_httpRequest, m_filePath, m_taskResult);
               }
               else if (m_type == QUERY_TYPE.FILE_ID)
               {
                  m_fileItem = m_dataService.getFileInfo(m_httpRequest, m_fileItem, m_taskResult);
               }
            }
         }
         catch (URISyntaxException ue)
         {
            Log.e(TAG, "URISyntaxException::" + ue.getMessage());
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_URI_EXCEPTION);
            m_taskResult.setException(ue);
         }
         catch (JsonParseException jpe)
         {
            // Gson's JsonParseException is unchecked; catching it turns a malformed response into
            // a failure result.
            Log.e(TAG, "JsonParseException::" + jpe.getMessage());
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_JSON_EXCEPTION);
            m_taskResult.setException(jpe);
         }
         catch (ClientProtocolException cpe)
         {
            // ClientProtocolException extends IOException in Apache HttpClient, so this handler
            // must precede the IOException one.
            Log.e(TAG, "ClientProtocolException::" + cpe.getMessage());
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_EXCEPTION_CLIENT_PROTO);
            m_taskResult.setException(cpe);
         }
         catch (IOException ie)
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
      // Runs on the UI thread, and only when the task was not cancelled, since AsyncTask then
      // calls onCancelled instead.
      if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS)
      {
         if (m_type == QUERY_TYPE.FILE_ID_AND_FILE_PATH)
         {
            m_callback.onGetFileInfoTaskSuccess(m_updatedFileDataItems, m_deletedFileDataItems, m_movedFileDataItems, m_taskResult);
         }
         else
            if (m_type == QUERY_TYPE.FILE_PATH || m_type == QUERY_TYPE.FILE_ID)
            {
               // Both single-item modes share one overload that receives whatever the service
               // returned into m_fileItem.
               m_callback.onGetFileInfoTaskSuccess(m_fileItem, m_taskResult);
            }
      }
      else
      {
         m_callback.onGetFileInfoTaskFailure(m_taskResult);
      }
   }
}
