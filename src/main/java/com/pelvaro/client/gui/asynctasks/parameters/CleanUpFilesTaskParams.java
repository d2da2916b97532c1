/*
 * Holds the directory a clean-up task works on, fixed when the object is built.
 */
package com.pelvaro.client.gui.asynctasks.parameters;

import java.io.File;

public class CleanUpFilesTaskParams
{
	private File directory;

	public CleanUpFilesTaskParams(File pictureCaptureDirectory)
	{
		this.directory = pictureCaptureDirectory;
	}

	public File getDirectory()
	{
		return directory;
	}
}
