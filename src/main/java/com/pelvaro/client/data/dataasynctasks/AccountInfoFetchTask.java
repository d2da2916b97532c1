/*
 * Declares an AsyncTask with the same shape as the other data tasks, taking a TaskParamsBuilder
 * and producing a DataAsyncTaskResult. As written, the constructor keeps none of its arguments,
 * both UI-thread hooks do nothing, and doInBackground returns null, so no callback is ever
 * reached.
 */
package com.pelvaro.client.data.dataasynctasks;

import android.os.AsyncTask;

import com.pelvaro.client.asynctaskmanagement.AsyncTaskEventSinks;
import com.pelvaro.client.asynctaskmanagement.DataUIParams;
import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;

public class AccountInfoFetchTask extends AsyncTask<TaskParamsBuilder, Void, DataAsyncTaskResult>
{
    public AccountInfoFetchTask(AsyncTaskEventSinks.UIEventSink uiCallback, DataAsyncCallbackInterfaces.AccountInfoFetchTask callback, DataUIParams uiparams)
    {
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected DataAsyncTaskResult doInBackground(TaskParamsBuilder... params)
    {
        return null;
    }

    @Override
    protected void onPostExecute(DataAsyncTaskResult taskResult)
    {
    }
}
