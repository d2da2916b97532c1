/*
 * Timer task that launches a fresh GetSessionStatusTask against one URL on every run, reusing the
 * same callback; a null URL makes each run do nothing.
 */
package com.pelvaro.client.pasdk.beacon.asynctasks;

import com.pelvaro.client.pasdk.beacon.ssl.HttpClientHelper;

import java.util.TimerTask;

public class HeartbeatTimerTask extends TimerTask {
	
	private final Callbacks.GetSessionStatusCallback mCallback ;
	private final String url;
	
	public HeartbeatTimerTask(final Callbacks.GetSessionStatusCallback cb, final String url) {

		mCallback = cb;
		this.url = url;
		// Called once per constructed task, before any run.
		HttpClientHelper.invalidClientForHB();
	}

	@Override
	public void run() {
		if(this.url != null) {
			new GetSessionStatusTask(mCallback).execute(this.url);
		}
	}
	
}
