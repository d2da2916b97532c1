package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

/**
 * Parameters for the DSDeviceStateCheckTask async task (common base class)
 *  
 */
public class DSDevicStateCheckTaskParams
{
	/**
	 * Public and mutable with no copy: a task reads whatever value is here when it runs, including
	 * null.
	 */
	public URL deviceCheckURL;
	
	public DSDevicStateCheckTaskParams(URL deviceCheckURL)
	{
		this.deviceCheckURL = deviceCheckURL;
	}
}
