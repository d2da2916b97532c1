/*
 * Extends the common delivery-services result with the device id and properties that device
 * registration yields. Both stay null until a caller sets them.
 */
package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results;

import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;
import com.pelvaro.client.deliveryservices.devicemanagement.DevicePropertiesDto;

public class DSDeviceRegistrationTaskResult extends DeliveryServicesResult 
{
	public String deviceID = null;
	public DevicePropertiesDto deviceProperties = null;
}
