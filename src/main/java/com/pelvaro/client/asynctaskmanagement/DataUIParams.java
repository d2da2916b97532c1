/*
 * Mutable holder for the UI settings of a data task: whether and how progress is shown, whether
 * the task can be cancelled, a message, and an app title and icon. The constructor calls clear, so
 * a fresh instance and a cleared one hold the same defaults.
 */
package com.pelvaro.client.asynctaskmanagement;

import android.graphics.Bitmap;
import android.widget.ProgressBar;

import com.pelvaro.client.data.dataasynctasks.parameters.TaskParamsBuilder;

public class DataUIParams {
    public boolean showProgress;
    public boolean isTaskCancellable;
    public ProgressBar progressBar;
    public TaskParamsBuilder.ProgressType progressType;
    public String message;
    public String mamAppTitle;
    public Bitmap mamAppIcon;

    public DataUIParams() {
        clear();
    }

    public void clear() {
        showProgress = false;
        // Cancellable defaults to true while progress display defaults to off.
        isTaskCancellable = true;
        progressBar = null;
        progressType = TaskParamsBuilder.ProgressType.NONE;
        // The message resets to an empty string rather than null, unlike the title and icon.
        message = "";
        mamAppTitle = null;
        mamAppIcon = null;
    }

}
