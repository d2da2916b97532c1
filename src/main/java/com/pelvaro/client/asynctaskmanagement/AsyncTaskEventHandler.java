/*
 * A cancelable, indeterminate progress dialog that acts as the UI sink for an asynchronous task.
 * Pre-execute links the dialog's cancel to the task's cancel callback, marks the task as running
 * and shows the dialog if asked. Post-execute and dismiss clear that mark and hide the dialog.
 * Each window operation first checks that the owning activity is not finishing.
 */
package com.pelvaro.client.asynctaskmanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.pelvaro.Receiver_Classic.R;

public class AsyncTaskEventHandler extends ProgressDialog implements AsyncTaskEventSinks.UIEventSink {

    private final Activity m_activity;
    /**
     * Set by onAysncTaskPreExecute and cleared by dismiss and onAsyncTaskPostExecute; cancel only
     * forwards to the dialog while it is true, so a cancel after completion does nothing.
     */
    private boolean m_bTaskRunning = false;

    public AsyncTaskEventHandler(Activity activity) {
        super(activity);
        m_activity = activity;

        setIndeterminate(true);
        setCancelable(true);
        String progressText = activity.getResources().getString(R.string.strConnectionDialogMsg);

        setMessage(progressText);
    }

    @Override
    public void onAysncTaskPreExecute(final Object asyncTask, final AsyncTaskEventSinks.AsyncTaskCancelCallback cancelCallback, boolean bShowProgressDialog) {
        // The listener is replaced on each pre-execute, so a back press or cancel() reaches only
        // the latest task's callback.
        this.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCallback.onCancelled();
            }
        });

        m_bTaskRunning = true;

        // A finishing activity can no longer show windows, so the dialog is skipped then, but the
        // running flag is set either way.
        if (!m_activity.isFinishing() && bShowProgressDialog && !isShowing())
            this.show();
    }

    @Override
    public void setMessage(CharSequence message) {
        if ((!m_activity.isFinishing()) && ((message) != null))
            super.setMessage(message);
    }

    @Override
    public void dismiss() {
        m_bTaskRunning = false;
        if (!m_activity.isFinishing() && isShowing()) {
            super.dismiss();
        }
    }

    public void cancel() {
        if (m_bTaskRunning) {
            super.cancel();
        }
    }

    @Override
    public void onAsyncTaskPostExecute() {
        // The task has finished; dismiss the progress dialog if it is still showing.
        m_bTaskRunning = false;
        if (isShowing()) {
            dismiss();
        }
    }

}
