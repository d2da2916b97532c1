/*
 * Runs one folder-sharing request off the UI thread and reports the outcome through a typed
 * callback. doInBackground copies the operation, service, folder, permission map and ACL item from
 * the first TaskParamsBuilder into fields. It then either fetches the folder's ACL list or sends a
 * permission change, and records the status and any caught exception in a single
 * DataAsyncTaskResult. onPostExecute reads those same fields on the UI thread to choose the
 * success overload, so the fields carry state between the two phases. Without an authenticated
 * DataService no request is built.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataItem;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.SFAclList;
import com.pelvaro.client.data.dataasynctasks.parameters.FolderShareTaskParams;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class FolderShareTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>
{     
  
   private static final String TAG = "FolderShareTask";

   /**
    * Guards the assignment of m_httpRequest, so code that aborts the request while holding the
    * same lock sees the current object.
    */
   private Object m_httpRequestlock;
   private DataUIParams m_uiParams;
   private DataService m_dataService;
   /**
    * Filled only by a GET_ACL run; it stays null for every other operation.
    */
   private ArrayList<SFAclList> m_aclList;
   /**
    * ACL entry supplied with the parameters; on success of a non-GET_ACL operation it is handed
    * back to the caller unchanged.
    */
   private SFAclList m_listItem;
   private DataItem m_folderItem;
   private DataAsyncTaskResult m_taskResult;
   private AsyncTaskEventSinks.UIEventSink m_uiCallBack;
   /**
    * Permission settings forwarded to the service for the modify, revoke and add-user operations.
    */
   private HashMap<String, String> m_map;
   
   /* taskCompletionCallBack object based on which task completion information will be relayed to the caller
    * It will be initialized during constructor object construction.
    */
   private DataAsyncCallbackInterfaces.FolderShareTask m_callback;
   
   // Http Request object used to abort this task in progress
   private AbortableHttpRequest m_httpRequest;
   
   /**
    * Set in doInBackground and read again in onPostExecute to select which success overload fires.
    */
   private FolderShareTaskParams.FolderShareOperation m_folderShareOperation;
  
   /**
    * Public key strings for callers; nothing in this class reads them.
    */
   public static String FOLDER_SHARE_READ_ONLY = "readonly";
   public static String FOLDER_SHARE_READ_AND_WRITE = "readandwrite";
   public static String FOLDER_SHARE_EMAIL_ID = "email";
   public static String FOLDER_SHARE_ISREVOKE = "isrevoke";
   public static String FOLDER_SHARE_NOTIFYADDEDUSER = "notifyaddeduser";
   public static String FOLDER_SHARE_CUSTOM_NOTE = "customnote";
  
   /**
    * constructor
    * @param uiCallback - the UI event sink of the caller
    * @param callback - the call back object based on which the caller is notified with the task completion info
    * @param uiParams - the UI params that may be used to have a particular UI behavior for this task
    */
   public FolderShareTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.FolderShareTask callback, DataUIParams uiParams)
   {
      m_uiParams = uiParams;
      m_callback = callback;
      m_uiCallBack = uiCallback;
      // The lock is created here, so it exists before doInBackground or any abort path can
      // synchronize on it.
      m_httpRequestlock = new Object();
   }

   @Override
   protected void onPreExecute()
   {
      
   }
   
   @Override
   protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... taskParams)
   {
      // Only the first builder is used. Extra arguments are ignored, and an empty varargs call
      // would throw ArrayIndexOutOfBoundsException.
      TaskParamsBuilder params = taskParams[0];
      m_folderShareOperation = params.getFolderShareOperationType();
      m_dataService = params.getDataService();
      m_folderItem = params.getDataItem();
      m_map = params.getFileShareMap();

      // Created before the authentication check, so every path returns a result object, including
      // the unauthenticated one.
      m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.FolderShareTask);
      
      m_listItem = params.getSFAclItem();
      
      if(m_dataService.isAuthenticated())
      {
         try
         {
            synchronized(m_httpRequestlock)
            {
               // A fresh request for this run; it is passed into the service call so the same
               // object can be aborted while that call is in flight.
               m_httpRequest = new HttpGet();
            }
            
            // Cancellation is checked only here, before the network call; a cancelled task makes
            // no service call at all.
            if(isCancelled() == false)
            {
               // Only GET_ACL fills m_aclList. An operation value outside the four handled here
               // makes no service call.
               if (m_folderShareOperation == FolderShareTaskParams.FolderShareOperation.GET_ACL)
               {
                  m_aclList = m_dataService.getAclsForFolder(m_httpRequest, m_folderItem, m_taskResult);   
               }
               else if((m_folderShareOperation == FolderShareTaskParams.FolderShareOperation.MODIFY_FOLDER_PERMISSIONS) ||
                       (m_folderShareOperation == FolderShareTaskParams.FolderShareOperation.REVOKE) ||
                       (m_folderShareOperation == FolderShareTaskParams.FolderShareOperation.ADD_USER))
               {
                  // The three write operations share one service call, and the operation value is
                  // passed along so the service can tell them apart.
                  m_dataService.modifyFolderSharePermissions(m_httpRequest, m_folderItem, m_map, m_folderShareOperation, m_taskResult);
               }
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
            // a failure result instead of an uncaught error on the worker thread.
            Log.e(TAG, "JsonParseException::" + jpe.getMessage());            
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_JSON_EXCEPTION);
            m_taskResult.setException(jpe);
         }
         catch(ClientProtocolException cpe)
         {
            // In Apache HttpClient ClientProtocolException extends IOException, so this handler
            // must stay ahead of the IOException one or the code would not compile.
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
      // Runs on the UI thread. AsyncTask calls onCancelled instead of this method once cancel has
      // been requested, so a cancelled task reaches neither callback.
      if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS)
      {
         if (m_folderShareOperation == FolderShareTaskParams.FolderShareOperation.GET_ACL)
         {
            // taskResult and m_taskResult are the same object here, because doInBackground returns
            // the field.
            m_callback.onFolderShareTaskSuccess(m_aclList, m_taskResult);
         }
         else
         {
            // Write operations return the ACL item that came in with the parameters, not a value
            // read back from the server.
            m_callback.onFolderShareTaskSuccess(m_listItem, m_taskResult);
         }
      }
      else
      {
         m_callback.onFolderShareTaskFailure(m_taskResult);
      }
   }
}
