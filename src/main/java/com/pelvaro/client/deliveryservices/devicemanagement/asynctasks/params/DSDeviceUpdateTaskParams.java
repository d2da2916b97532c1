/*
 * Bundles a device id with its properties object for the device update task. Both fields start
 * null, and the constructor stores whatever it is given, null included.
 */
package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params;

import com.pelvaro.client.deliveryservices.devicemanagement.DevicePropertiesDto;

/**
 * Parameters for the DSDeviceUpdateTask async task
 *  
 */

public class DSDeviceUpdateTaskParams 
{
	public String deviceID = null;
	public DevicePropertiesDto deviceProperties = null;
	
	public DSDeviceUpdateTaskParams(String deviceID, 
			                        DevicePropertiesDto deviceProperties)
	{
		this.deviceID = deviceID;
		this.deviceProperties = deviceProperties;
	}
}
