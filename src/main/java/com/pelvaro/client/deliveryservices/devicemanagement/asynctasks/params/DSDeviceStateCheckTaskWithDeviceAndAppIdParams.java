/*
 * Carries the check URL, device id, app id and a first-launch flag into the device state-check
 * task, adding the last two to the device-id parameters.
 */
package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params;

import java.net.URL;

/**
 * Parameters for the DSDeviceStateCheckTask async task
 *  
 */
public class DSDeviceStateCheckTaskWithDeviceAndAppIdParams extends DSDeviceStateCheckTaskWithDeviceIdParams
{
	public String appId;
	public boolean bFirtTimeLaunch;
	
	public DSDeviceStateCheckTaskWithDeviceAndAppIdParams(URL deviceCheckURL, String deviceId, String appId, boolean bFirstTimeLaunch)
	{
		// Sets deviceCheckURL and deviceId through the parent chain.
		super(deviceCheckURL, deviceId);
		this.appId = appId;
		bFirtTimeLaunch = bFirstTimeLaunch;
	}
}
