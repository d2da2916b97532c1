/*
 * Downloads one file in two network steps off the UI thread. It first asks DataService for a
 * download link, then, if that step succeeded and the link is non-empty, saves the file through
 * downloadAndSaveFile. The task passes itself as TaskProgress, so the service can report progress
 * and poll for cancellation. A dialog dismiss listener cancels the task and aborts whichever
 * HttpGet is current, and m_lock keeps that abort from interleaving with the swap between the two
 * requests. The file comes from the constructor; the service, context and edit and scratch-pad
 * settings come from the first TaskParamsBuilder and are echoed back on success.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.DataAsyncTaskEventHandler;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataFileUtil;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.FileDataItem;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;

public class GetFileTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult> implements TaskProgress
{
   private static final String TAG = "GetFileTask";

   /**
    * Shared by doInBackground, which swaps m_httpRequest, and the dismiss listener, which aborts
    * it. Both sides hold the lock so the abort targets the request in use.
    */
   private Object m_lock;
   private DataUIParams m_uiParams;
   private DataService m_dataService;
   private FileDataItem m_fileDataItem;
   private DataAsyncTaskResult m_taskResult;
   /**
    * Last value passed to publishTaskProgress; the progress type is Void, so the number travels
    * only through this field.
    */
   private int m_downloadProgress;
   private boolean m_bIsEdit;
   /**
    * Read from the parameters, passed to downloadAndSaveFile and returned in the success callback.
    */
   private DataFileUtil.FOLDER_TYPE m_scratchPadType;
   private Context m_context;
   /**
    * Taken from the parameters and only handed back through the success callback.
    */
   private FileDataItem m_cachedDataItem;
   
   private DataAsyncTaskEventHandler m_uiCallback;

   /* taskCompletionCallBack object based on which task completion information will be relayed to the caller
    * It will be initialized during constructor object construction.
    */
   private DataAsyncCallbackInterfaces.GetFileTask m_callback;
   
   // Cancels the task and aborts the running request when the dialog is dismissed
   private DialogInterface.OnDismissListener m_dismissCallback = new DialogInterface.OnDismissListener()
   {
    
    // Runs on the thread that dismisses the dialog. The isCancelled guard makes a repeat dismissal
    // do nothing. cancel(true) also interrupts the worker thread. HttpRequestAborter ignores a
    // null request, which is the case when the dialog closes before doInBackground builds one, and
    // otherwise runs the abort on a new thread.
    @Override
    public void onDismiss(DialogInterface dialog)
    {
       if(!isCancelled())
       {
          cancel(true);
          synchronized(m_lock)
          {
             HttpRequestAborter.abortHttpRequest(m_httpRequest);
          }
          Log.v(TAG, "onDismiss");          
       }
    }
   };
   
   // Http Request object used to abort this task in progress
   private AbortableHttpRequest m_httpRequest;

   /**
    * constructor
    * @param uiCallback - the UI event handler of the caller
    * @param callback - the call back object based on which the caller is notified with the task completion info
    * @param uiparams - the UI params that may be used to have a particular UI behavior for this task
    * @param fileItem - the file to download
    */
   public GetFileTask(DataAsyncTaskEventHandler uiCallback, DataAsyncCallbackInterfaces.GetFileTask callback, DataUIParams uiparams, FileDataItem fileItem)
   {
      m_callback = callback;
      m_uiCallback = uiCallback;
      m_uiParams = uiparams;
      m_lock = new Object();
      // The file to download is fixed at construction rather than read from the parameters.
      m_fileDataItem = fileItem;
   }

   @Override
   protected void onPreExecute()
   {
      
   }

   @Override
   protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... taskParams)
   {
      TaskParamsBuilder param = taskParams[0];
      m_dataService = param.getDataService();
      m_cachedDataItem = (FileDataItem) param.getCachedDataItem();
      m_bIsEdit = param.getIsEditFile();
      m_scratchPadType = param.getScratchPadType();
      // getConext is the builder's accessor as written; the context is needed by
      // downloadAndSaveFile.
      m_context = param.getConext();
      m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.GetFileTask);

      if(m_dataService.isAuthenticated())
      {
         try
         {
            synchronized(m_lock)
            {
               // First request, used only to fetch the download link.
               m_httpRequest = new HttpGet();
            }
            // Stays null when the task is already cancelled, which then skips the download step
            // through the empty-link check below.
            String downloadUrl = null;

            if(!isCancelled())
            {
               downloadUrl = m_dataService.getDownloadLink(m_httpRequest, m_fileDataItem.getId(), m_taskResult);
            }

            // Both conditions gate the second step. A failed link request or a null or empty link
            // means no download, and the result keeps the status left by the first step.
            if (m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS 
                  && !Util.isNullOrEmptyString(downloadUrl))
            {
               synchronized(m_lock)
               {
                  // A new HttpGet replaces the link request under the lock, so a dismissal during
                  // the download aborts this request and not the finished one.
                  m_httpRequest = new HttpGet();
               }
               // Checked again because the dialog may be dismissed between the two steps.
               if(!isCancelled())
               {
                  // The task passes itself as the progress sink, and the expected size is taken
                  // from the item's own byte count.
                  m_dataService.downloadAndSaveFile(m_httpRequest, m_fileDataItem, downloadUrl, m_context, this, m_fileDataItem.getSizeInBytes(), m_scratchPadType, m_taskResult);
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
            Log.e(TAG, "JsonParseException::" + jpe.getMessage());            
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_JSON_EXCEPTION);
            m_taskResult.setException(jpe);
         }
         catch (ClientProtocolException cpe)
         {
            Log.e(TAG, "ClientProtocolException::" + cpe.getMessage());            
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_EXCEPTION_CLIENT_PROTO);
            m_taskResult.setException(cpe);
         }
         catch (IOException ie)
         {
            // When the task has been cancelled, the exception is logged at info level instead of
            // as an error. The status and the stored exception are set the same way in both cases.
            if(isCancelled())
            {
               Log.i(TAG, "Task is cancelled :: " + ie.getMessage());
            }
            else
            {
               Log.e(TAG, "IOException::" + ie.getMessage());
            }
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
      // AsyncTask skips onPostExecute after cancellation, so a dismissed download reaches neither
      // callback.
      if(taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS)
      {
         m_callback.onGetFileSuccess(taskResult, m_fileDataItem, m_bIsEdit, m_scratchPadType, m_cachedDataItem);
      }
      else
      {
         // The failure callback also receives the file item, so the caller knows which download
         // failed.
         m_callback.onGetFileFailure(taskResult, m_fileDataItem);
      }
   }
   
   @Override
   protected void onProgressUpdate(Void... values)
   {
   }
   
   @Override
   public void publishTaskProgress(int progress)
   {
      // Called by the service during downloadAndSaveFile to report download progress.
      updateProgressBar(progress);
   }
   
   private void updateProgressBar(int progress)
   {
      m_downloadProgress = progress;
      // publishProgress schedules onProgressUpdate on the UI thread; the value itself is kept in
      // m_downloadProgress.
      publishProgress();
   }
   
   @Override
   public boolean isTaskCancelled()
   {
      // Exposes AsyncTask cancellation to the service through the TaskProgress interface.
      return isCancelled();
   }
}
