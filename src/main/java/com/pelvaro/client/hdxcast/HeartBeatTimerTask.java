/*
 * Timer task that starts a GetAppStatus check of the given URL, with the given callback, each time
 * it runs.
 */
package com.pelvaro.client.hdxcast;

import com.pelvaro.client.hdxcast.ssl.HttpClientHelper;

import java.util.TimerTask;

public class HeartBeatTimerTask extends TimerTask {
    private final AsyncTaskCallbacks.GetAppStatusCallback mCallback;
    private final String url;

    public HeartBeatTimerTask(
    		AsyncTaskCallbacks.GetAppStatusCallback callback,
            String url) {
    	mCallback = callback;
        this.url = url;

        // Invalidate the http client to make sure next time it is re-created.
        HttpClientHelper.invalidClientForHB();
    }

    @Override
    public void run() {
        // A null URL makes every run do nothing.
        if (this.url != null) {
            // A new task is built on every run because an AsyncTask instance can be executed only
            // once.
            new GetAppStatus(mCallback).execute(this.url);
        }
    }
}
