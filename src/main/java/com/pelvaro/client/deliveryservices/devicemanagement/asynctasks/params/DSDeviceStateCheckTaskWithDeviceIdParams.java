/*
 * Adds a device id to the base check URL parameters for the device state-check task.
 */
package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

/**
 * Parameters for the DSDeviceStateCheckTask async task
 *  
 */
public class DSDeviceStateCheckTaskWithDeviceIdParams extends DSDevicStateCheckTaskParams
{
	public String deviceId;
	
	public DSDeviceStateCheckTaskWithDeviceIdParams(URL deviceCheckURL, String deviceId)
	{
		// Stores the URL in the base class field deviceCheckURL.
		super(deviceCheckURL);
		this.deviceId = deviceId;
	}
}
