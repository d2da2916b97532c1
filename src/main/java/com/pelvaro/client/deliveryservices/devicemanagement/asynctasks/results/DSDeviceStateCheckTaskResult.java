/*
 * Holds a device state-check task's outcome: an exception slot that storeException fills, device
 * and app states that start as Unknown, and a task status.
 */
package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results;

import com.pelvaro.client.deliveryservices.devicemanagement.DeviceAndAppStateResult;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

public class DSDeviceStateCheckTaskResult 
{
	public Exception exception;
	/**
	 * Starts as Unknown, so readers always see a defined state even if the task never assigns one.
	 */
	public DeviceAndAppStateResult.DeviceState deviceState = DeviceAndAppStateResult.DeviceState.Unknown;
	public DeviceAndAppStateResult.AppState appState = DeviceAndAppStateResult.AppState.Unknown;
	/**
	 * Has no initializer, so it stays null until set.
	 */
	public AsyncTaskStatus asyncTaskResult;
	
	/**
	 * Store exception  about the task execution
	 * @param e
	 */
	public void storeException(Exception e)
	{
		exception = e;
	}

}
