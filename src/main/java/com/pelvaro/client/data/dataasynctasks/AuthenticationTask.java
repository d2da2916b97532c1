/*
 * Authenticates the active data account in the background. Unless told to skip it, it then asks
 * the service which stored accounts must be wiped, wipes them locally and reports the wipe back.
 * Each DataService call writes its outcome into the shared m_taskResult, and the code reads that
 * status afterwards to choose the next step. Before each network call, m_httpRequest is replaced
 * with a fresh POST or GET and cancellation is checked. A data-service error from the wipe check
 * triggers forceRegisterAndAuthenticate, which clears the device id and runs the sequence once
 * more. onPostExecute routes the final status to the success or failure callback.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.Util;
import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.DataAccount;
import com.pelvaro.client.data.DataService;
import com.pelvaro.client.data.DataUtils;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;
import com.pelvaro.client.profilemanager.ProfileDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class AuthenticationTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>
{
    private static final String TAG = "AuthenticationTask";
    private DataService m_dataService;
    private DataAsyncCallbackInterfaces.AuthenticationTask m_callback;
    /**
     * Copied from the params. When true, a successful authentication skips both saving the account
     * and the whole remote-wipe phase.
     */
    private boolean m_skipRemoteWipeCheck;
    /**
     * Loaded from the profile database by the active id, then replaced by the account each
     * authentication call returns. It is null when no account is stored for that id.
     */
    private DataAccount m_activeDataAccount;
    private int m_activeDataAccountId;
    private DataUIParams m_uiParams;
    private AsyncTaskEventSinks.UIEventSink m_uiCallback;
    /**
     * Holds the request object for whichever network step is running. It is only ever assigned
     * under m_lock.
     */
    private AbortableHttpRequest m_httpRequest;
    private Object m_lock;
    /**
     * Created once per run, passed into every DataService call and returned to onPostExecute. Its
     * status at any moment decides which branch runs next.
     */
    private DataAsyncTaskResult m_taskResult;
    private Context m_context;
    private ProfileDatabase m_fmdDb;
    private ArrayList<DataAccount> m_dataAccounts;
    /**
     * Accounts the service reports as needing a wipe, as returned by performRemoteWipeCheck.
     */
    private ArrayList<DataAccount> m_accountsToBeWiped;
    /**
     * Filled by RemoteWipeTask.wipeData and handed to the success callback. It starts empty on
     * each run.
     */
    private ArrayList<DataAccount> m_accountsWiped;

    /**
     * Only stores the callbacks and UI params and creates the lock. Everything the work needs
     * arrives later through the TaskParamsBuilder passed to execute.
     */
    public AuthenticationTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.AuthenticationTask callback, DataUIParams uiparams)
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
    protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... p)
    {
        // Only the first builder is used. Calling execute with no arguments makes this throw
        // ArrayIndexOutOfBoundsException.
        TaskParamsBuilder params = p[0];
        m_context = params.getConext();
        m_activeDataAccountId = DataUtils.getActiveDataAccount(m_context);
        m_fmdDb = params.getDatabaseInstance();
        m_activeDataAccount =  m_fmdDb.getDataAccount(m_activeDataAccountId);
        m_taskResult = new DataAsyncTaskResult(DataAsyncTasks.AuthenticationTask);
        m_dataService = params.getDataService();
        m_skipRemoteWipeCheck = params.getSkipRemoteWipeCheckPostAuthentication(); 
        m_accountsWiped = new ArrayList<DataAccount>();
        // When no account is stored for the active id, the result is STATUS_DEVICE_WIPED and no
        // network call is made. onPostExecute sends that status to the failure callback.
        if (null == m_activeDataAccount)
        {
            m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_DEVICE_WIPED);
        }
        else
        {
            // An already-authenticated service short-circuits to STATUS_SUCCESS and skips the wipe
            // check entirely. The success callback then receives an empty wiped list.
            if(m_dataService.isAuthenticated() == false)
            {
                try
                {
                    synchronized (m_lock)
                    {
                        m_httpRequest = new HttpPost();
                    }

                    if (isCancelled() == false)
                    {
                        // The returned account replaces the local one, so the wipe-check condition
                        // below reads the subdomain and device id from the authenticated account.
                        m_activeDataAccount = m_dataService.performAuthenticationEx(m_httpRequest, m_activeDataAccount, m_taskResult);

                        // m_taskResult starts as STATUS_SUCCESS, so this branch also runs if
                        // performAuthenticationEx leaves the status untouched.
                        if (m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS && isCancelled() == false)
                        {
                            if (!m_skipRemoteWipeCheck)
                            {
                                // The refreshed account is saved before getDataAccounts is called,
                                // so the full list passed to the wipe check includes it.
                                m_fmdDb.updateDataAccount(m_activeDataAccountId, m_activeDataAccount);
                                m_dataAccounts = m_fmdDb.getDataAccounts();

                                synchronized (m_lock)
                                {
                                    m_httpRequest = new HttpGet();
                                }

                                // The wipe check runs only when the authenticated account has both
                                // a subdomain and a device id. If either is null or empty, the
                                // result keeps the authentication status.
                                if (isCancelled() == false && !Util.isNullOrEmptyString(m_activeDataAccount.getSubDomain())
                                        && !Util.isNullOrEmptyString(m_activeDataAccount.getDeviceId()))
                                {
                                    m_accountsToBeWiped = m_dataService.performRemoteWipeCheck(m_httpRequest, m_activeDataAccount, m_dataAccounts, m_taskResult);
                                    if (m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_DEVICE_TO_BE_WIPED)
                                    {
                                        // The local wipe happens first, and the JSON status array
                                        // it returns is what postRemoteWipeSucess sends to the
                                        // service.
                                        JsonArray wipeStatus = RemoteWipeTask.wipeData(m_context, m_fmdDb, m_activeDataAccount, m_accountsToBeWiped, m_dataAccounts, m_accountsWiped);

                                        synchronized (m_lock)
                                        {
                                            m_httpRequest = new HttpPost();
                                        }

                                        if (isCancelled() == false)
                                        {
                                            m_dataService.postRemoteWipeSucess(m_httpRequest, m_activeDataAccount, wipeStatus, m_taskResult);
                                        }
                                    }

                                    else if (m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_ERROR_DATA_SERVICE)
                                    {
                                        // Cleared so that the success callback reports only what
                                        // the retry in forceRegisterAndAuthenticate wipes.
                                        m_accountsWiped.clear();
                                        forceRegisterAndAuthenticate();
                                    }
                                }
                            }							
                        }
                        else if (m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_INVALID_AUTH && isCancelled() == false)
                        {
                            // The status stays STATUS_INVALID_AUTH, which onPostExecute routes to
                            // the failure callback.
                            Log.e(TAG, "doInBackground: authentication failed");
                        }
                    }

                }

                catch (URISyntaxException e)
                {
                    // Each exception type maps to its own status and is stored on the result for
                    // the failure callback. These handlers also catch exceptions thrown inside
                    // forceRegisterAndAuthenticate.
                    Log.e(TAG, "URISyntaxException::" + e.getMessage());

                    m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_URI_EXCEPTION);
                    m_taskResult.setException(e);
                }
                catch (JsonParseException e)
                {
                    Log.e(TAG, "JsonParseException::" + e.getMessage());
                    m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_JSON_EXCEPTION);
                    m_taskResult.setException(e);
                }
                catch (ClientProtocolException e)
                {
                    Log.e(TAG, "ClientProtocolException::" + e.getMessage());
                    m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_EXCEPTION_CLIENT_PROTO);
                    m_taskResult.setException(e);
                }

                catch (IOException e)
                {
                    Log.e(TAG, "IOException::" + e.getMessage());

                    m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_IO_EXCEPTION);
                    m_taskResult.setException(e);
                }
            }
            else
            {
                m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
            }
        }
        return m_taskResult;
    }

    /**
     * Repeats the authenticate, save and wipe-check sequence once with a blank device id. Unlike
     * the first pass, a second STATUS_ERROR_DATA_SERVICE is turned into success instead of
     * retried, so this never loops. Its exceptions propagate to the catch blocks in
     * doInBackground.
     */
    private void forceRegisterAndAuthenticate() throws ClientProtocolException, JsonParseException, IOException, URISyntaxException
    {
       // try to fix any device id issues by registering the device again
        m_activeDataAccount.deviceid = "";

        synchronized (m_lock)
        {
            m_httpRequest = new HttpPost();
        }

        if (isCancelled() == false)
        {
            m_activeDataAccount =
                    m_dataService.performAuthenticationEx(m_httpRequest, m_activeDataAccount, m_taskResult);

            if (m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS && isCancelled() == false)
            {
                m_fmdDb.updateDataAccount(m_activeDataAccountId, m_activeDataAccount);
                m_dataAccounts = m_fmdDb.getDataAccounts();

                synchronized (m_lock)
                {
                    m_httpRequest = new HttpGet();
                }

                if (isCancelled() == false && !Util.isNullOrEmptyString(m_activeDataAccount.getSubDomain())
                        && !Util.isNullOrEmptyString(m_activeDataAccount.getDeviceId()))
                {
                    m_accountsToBeWiped = m_dataService.performRemoteWipeCheck(m_httpRequest, m_activeDataAccount, m_dataAccounts, m_taskResult);
                    if (m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_DEVICE_TO_BE_WIPED)
                    {
                        JsonArray wipeStatus = RemoteWipeTask.wipeData(m_context, m_fmdDb, m_activeDataAccount, m_accountsToBeWiped, m_dataAccounts, m_accountsWiped);

                        synchronized (m_lock)
                        {
                            m_httpRequest = new HttpPost();
                        }

                        if (isCancelled() == false)
                        {
                            m_dataService.postRemoteWipeSucess(m_httpRequest, m_activeDataAccount, wipeStatus, m_taskResult);
                        }
                    }

                    else if (m_taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_ERROR_DATA_SERVICE)
                    {
                        // Forces success so that a failing wipe check on the retry does not fail
                        // the whole authentication.
                        m_taskResult.setTaskCompletionStatus(DataAsyncTaskStatus.STATUS_SUCCESS);
                    }
                }
            }
        }
    }

    @Override
    protected void onPostExecute(DataAsyncTaskResult taskResult)
    {
       
        // AsyncTask does not call this after cancellation. STATUS_DEVICE_TO_BE_WIPED counts as
        // success, so the caller still receives the account and the wiped list whenever
        // postRemoteWipeSucess left that status in place. Every other status, including
        // STATUS_DEVICE_WIPED, goes to the failure callback.
        if (taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_SUCCESS || taskResult.getTaskCompletionStatus() == DataAsyncTaskStatus.STATUS_DEVICE_TO_BE_WIPED)
        {
            m_callback.onAuthenticationTaskSuccess(taskResult, m_activeDataAccount, m_accountsWiped);
        }
        else
        {
            m_callback.onAuthenticationTaskFailure(taskResult);
        }

    }

}
