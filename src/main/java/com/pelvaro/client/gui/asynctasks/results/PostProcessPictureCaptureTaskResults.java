/*
 * Holds the outcome of a picture capture post-processing task: an integer status plus
 * captured-file and picture-property objects, which are exposed by reference because they have no
 * setters.
 */
package com.pelvaro.client.gui.asynctasks.results;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;

public class PostProcessPictureCaptureTaskResults {
	/**
	 * Stays 0 until setStatus is called.
	 */
	private int status = 0;

	private CapturedFiles capFiles = null;

	private CapturedPictureProperties picProperties = null;

	/**
	 * Both holders are created here and never reassigned, so the getters never return null; the
	 * file holder starts with all three constructor arguments null.
	 */
	public PostProcessPictureCaptureTaskResults() {
		capFiles = new CapturedFiles(null, null, null);
		picProperties = new CapturedPictureProperties();
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int v) {
		status = v;
	}

	public CapturedFiles getCapturedFiles() {
		return capFiles;
	}

	public CapturedPictureProperties getCapturedPictureProperties() {
		return picProperties;
	}
}
