/*
 * Declares the callbacks between an async task and its UI: the task reports to a UIEventSink
 * before and after it runs, and the sink calls back through AsyncTaskCancelCallback when the user
 * cancels.
 */
package com.pelvaro.client.asynctaskmanagement;

public interface AsyncTaskEventSinks {

    interface AsyncTaskCancelCallback {
        public void onCancelled();
    }

    public interface UIEventSink {
        public void onAysncTaskPreExecute(final Object asyncTask,
                                          final AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback,
                                          boolean bShowProgressDialog);

        public void setMessage(CharSequence message);

        public void onAsyncTaskPostExecute();
    }
}
