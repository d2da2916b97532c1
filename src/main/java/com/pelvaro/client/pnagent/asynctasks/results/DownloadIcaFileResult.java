package com.pelvaro.client.pnagent.asynctasks.results;

/**
 * Describes result of the DownloadIcaFileTask class.
 */
public class DownloadIcaFileResult {

	public AsyncTaskResult taskResult;
	public String icaFile;

	public DownloadIcaFileResult() {
		// Starts with a fresh result whose status defaults to success, so taskResult is never null
		// after construction.
		taskResult = new AsyncTaskResult();
	}
}
