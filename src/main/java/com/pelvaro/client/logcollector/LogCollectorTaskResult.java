/*
 * Immutable pair returned by the log collector task: the Uri of the written log file, which is
 * null when no file was produced, and a status flag.
 */
package com.pelvaro.client.logcollector;

import android.net.Uri;

public class LogCollectorTaskResult 
{
	private final Uri logFilePath;
	private final boolean bStatus;
	
	public LogCollectorTaskResult(Uri filePath, boolean status)
	{
		logFilePath = filePath;
		bStatus = status;
	}
	
	public boolean getStatus()
	{
		return bStatus;
	}
	
	public Uri getLogFilePath()
	{
		return logFilePath;
	}
	
	@Override
	public String toString() {
		return "LogCollectorTaskResult { logFilePath=" + (logFilePath != null ? logFilePath.toString() : "null") + ", bStatus=" + bStatus +
			" }";
	}
}
