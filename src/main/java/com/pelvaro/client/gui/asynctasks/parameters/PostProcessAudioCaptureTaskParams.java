/*
 * Carries the inputs for post-processing an audio capture: the capture id, the path of the
 * recorded file and the directory for outputs. There are no setters, and the only constructor
 * overwrites the defaults of -1 and null with whatever it is given.
 */
package com.pelvaro.client.gui.asynctasks.parameters;

import java.io.File;

public class PostProcessAudioCaptureTaskParams
{
	private long captureId = -1;
	private String audioCaptureFilePath = null;
	private File outputDirectory = null;

	public PostProcessAudioCaptureTaskParams(long captureId, String captureFilePath, File outputDirectory)
	{
		this.captureId = captureId;
		this.audioCaptureFilePath = captureFilePath;
		this.outputDirectory = outputDirectory;
	}

	public long getCaptureId()
	{
		return captureId;
	}

	public String getAudioCaptureFilePath()
	{
		return audioCaptureFilePath;
	}

	public File getOutputDirectory()
	{
		return outputDirectory;
	}
}
