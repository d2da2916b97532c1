package com.pelvaro.client.asynctaskmanagement;

import android.graphics.Bitmap;
import android.widget.ProgressBar;

/**
 * Display options for a data task; clear() restores the defaults.
 */
public class DataUIParams {
    public boolean showProgress;
    public boolean isTaskCancellable;
    public ProgressBar progressBar;
    public String message;
    public String mamAppTitle;
    public Bitmap mamAppIcon;

    public DataUIParams() {
        clear();
    }

    public void clear() {
        showProgress = false;
        // Tasks are cancellable by default, while the progress display is off.
        isTaskCancellable = true;
        progressBar = null;
        message = "";
        mamAppTitle = null;
        mamAppIcon = null;
    }

}
