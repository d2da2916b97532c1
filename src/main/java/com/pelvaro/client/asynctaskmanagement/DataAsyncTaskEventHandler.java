/*
 * A UIEventSink whose callbacks and dismiss all do nothing, so a task given it runs with no
 * progress dialog and no cancel wiring. The constructor does not store its Context.
 */
package com.pelvaro.client.asynctaskmanagement;

import android.content.Context;

public class DataAsyncTaskEventHandler implements AsyncTaskEventSinks.UIEventSink {

    public DataAsyncTaskEventHandler(Context context) {
    }

    @Override
    public void onAysncTaskPreExecute(final Object asyncTask, final AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback, boolean isShowProgressDialog) {
    }

    @Override
    public void setMessage(CharSequence message) {
    }

    @Override
    public void onAsyncTaskPostExecute() {
    }

    public void dismiss() {

    }
}
