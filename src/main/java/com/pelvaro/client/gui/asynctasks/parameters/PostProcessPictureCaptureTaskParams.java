/*
 * Carries the inputs for post-processing a picture capture: the picture request command, the path
 * of the captured image and the directory for outputs. There are no setters, so the values stay as
 * given to the constructor.
 */
package com.pelvaro.client.gui.asynctasks.parameters;

import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;

import java.io.File;

public class PostProcessPictureCaptureTaskParams
{
	private MRVCCmdCapturePictureRequest capturePictureCmd = null;
	private String pictureCaptureFilePath = null;
	private File outputDirectory = null;

	/**
	 * The arguments are stored as given, without null checks; any validation is left to the task
	 * that reads them.
	 */
	public PostProcessPictureCaptureTaskParams(MRVCCmdCapturePictureRequest capturePictureCmd,
			String pictureCaptureFilePath, File outputDirectory)
	{
		this.capturePictureCmd = capturePictureCmd;
		this.pictureCaptureFilePath = pictureCaptureFilePath;
		this.outputDirectory = outputDirectory;
	}

	public MRVCCmdCapturePictureRequest getCapturePictureCmd()
	{
		return capturePictureCmd;
	}

	public String getPictureCaptureFilePath()
	{
		return pictureCaptureFilePath;
	}

	public File getOutputDirectory()
	{
		return outputDirectory;
	}
}
