/*
 * Holds the outcome of an audio capture post-processing task: an integer status plus captured-file
 * and audio-property objects, which are exposed by reference because they have no setters.
 */
package com.pelvaro.client.gui.asynctasks.results;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;

public class PostProcessAudioCaptureTaskResults {

	/**
	 * Stays 0 until setStatus is called.
	 */
	private int status = 0;

	private CapturedFiles capFiles = null;

	private CapturedAudioProperties audioProperties = null;

	/**
	 * Both holders are created here and never reassigned, so the getters never return null; the
	 * file holder starts with all three constructor arguments null.
	 */
	public PostProcessAudioCaptureTaskResults() {
		capFiles = new CapturedFiles(null, null, null);
		audioProperties = new CapturedAudioProperties();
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

	public CapturedAudioProperties getCapturedAudioProperties() {
		return audioProperties;
	}
}
