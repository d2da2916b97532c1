/*
 * Pairs a device token with the base check URL for the device state-check task.
 */
package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

/**
 * Parameters for the DSDeviceStateCheckTask async task
 *  
 */
public class DSDeviceStateCheckTaskWithTokenParams extends DSDevicStateCheckTaskParams
{
	public String deviceToken;
	
	public DSDeviceStateCheckTaskWithTokenParams(URL deviceCheckURL, String deviceToken)
	{
		// Stores the URL in the base class field deviceCheckURL.
		super(deviceCheckURL);
		this.deviceToken = deviceToken;
	}
}
