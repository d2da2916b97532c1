/*
 * Carries the capture id and the directory that RemoveCaptureTask searches for files to delete.
 * There are no setters.
 */
package com.pelvaro.client.gui.asynctasks.parameters;

import java.io.File;

public class RemoveCaptureTaskParams
{
	private long captureId;
	private File directory;

	public RemoveCaptureTaskParams(long captureId, File outputDirectory)
	{
		this.captureId = captureId;
		this.directory = outputDirectory;
	}

	public long getCaptureId()
	{
		return captureId;
	}

	public File getDirectory()
	{
		return directory;
	}
	
}
