/*
 * Gives the device update task its own result type with nothing added to the common
 * delivery-services result.
 */
package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.results;

import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;

public class DSDeviceUpdateTaskResult extends DeliveryServicesResult 
{
}
