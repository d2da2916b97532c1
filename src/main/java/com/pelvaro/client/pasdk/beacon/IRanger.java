/*
 * Contract for a ranger that an activity drives: it forwards touches, background state and
 * unbinding, and receives ICA download results through an injected ICADownloader.
 */
package com.pelvaro.client.pasdk.beacon;

import android.view.MotionEvent;

public interface IRanger {
	
	boolean onTouchEvent(MotionEvent event);
	
    void setBackgroundMode(boolean inbackground);
	
	void unBindRanger();
	
	void onICAFileDownloaded(String result);
	
	void onICAFileDownloadFailure(String result);
	
	void setICADownloader(ICADownloader downloader);
	
	interface ICADownloader{
		
		void startDownloadICA(boolean showProgressbar, String url);
		
	}
}
