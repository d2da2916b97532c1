/*
 * Carries the inputs that PostProcessVideoCaptureTask reads: capture id, quality, the path of the
 * recorded video and the output directory. There are no setters.
 */
package com.pelvaro.client.gui.asynctasks.parameters;

import java.io.File;

public class PostProcessVideoCaptureTaskParams
{
	/**
	 * The task treats -1 as an invalid id and reports failure without touching the file.
	 */
	private long captureId = -1;
	/**
	 * The quality is not checked here or in the task; it is copied into the results as given.
	 */
	private int captureQuality = -1;
	private String videoCaptureFilePath = null;
	private File outputDirectory = null;

	public PostProcessVideoCaptureTaskParams(long captureId, int captureQuality, String videoCaptureFilePath, File outputDirectory)
	{
		this.captureId = captureId;
		this.captureQuality = captureQuality;
		this.videoCaptureFilePath = videoCaptureFilePath;
		this.outputDirectory = outputDirectory;
	}

	public long getCaptureId()
	{
		return captureId;
	}

	public int getCaptureQuality() {
		return captureQuality;
	}

	public String getVideoCaptureFilePath()
	{
		return videoCaptureFilePath;
	}

	public File getOutputDirectory()
	{
		return outputDirectory;
	}
}
