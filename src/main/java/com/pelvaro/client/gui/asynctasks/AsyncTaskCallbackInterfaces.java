/*
 * Groups the callback contracts that capture post-processing and capture removal tasks use to
 * report their outcome back to the caller.
 */
package com.pelvaro.client.gui.asynctasks;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;

public interface AsyncTaskCallbackInterfaces {
	/**
	 * PostProcessAudioCaptureTask calls the success method from onPostExecute when its result
	 * status is 0 and the failure method when it is 3, passing errorCode 20 in both cases; any
	 * other status calls neither.
	 */
	public interface PostProcessAudioCaptureCallbacks {
		public void onPostProcessAudioCaptureTaskSuccess(int status, int errorCode,
				CapturedFiles capturedFiles, CapturedAudioProperties capturedAudioProperties);
		public void onPostProcessAudioCaptureTaskFailure(int status, int errorCode);
	}
	
	public interface PostProcessVideoCaptureCallbacks {
		public void onPostProcessVideoCaptureTaskSuccess(int status, int errorCode,
				CapturedFiles capturedFiles, CapturedVideoProperties capturedVideoProperties);
		public void onPostProcessVideoCaptureTaskFailure(int status, int errorCode);
	}
	
	public interface PostProcessPictureCaptureCallbacks {
		public void onPostProcessPictureCaptureTaskSuccess(int status, int errorCode,
				CapturedFiles capturedFiles, CapturedPictureProperties capturedPictureProperties);
		public void onPostProcessPictureCaptureTaskFailure(int status, int errorCode);
	}
	
	/**
	 * Both methods take no arguments, so a caller learns only whether removal succeeded.
	 */
	public interface RemoveCaptureCallbacks {
		public void onRemoveCaptureTaskSuccess();
		public void onRemoveCaptureTaskFailure();
	}
}
