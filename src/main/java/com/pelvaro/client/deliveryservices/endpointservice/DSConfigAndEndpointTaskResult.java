package com.pelvaro.client.deliveryservices.endpointservice;

import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;
import com.pelvaro.client.deliveryservices.servicerecord.parser.ServiceRecordParser;
import com.pelvaro.client.deliveryservices.utilities.AGAuthenticationInfo;

import java.net.URL;

/**
 * AsyncTaskResult with data used/returned by the task that gets the  
 * config and endpoint service information.
 *  
 */
public class DSConfigAndEndpointTaskResult extends DeliveryServicesResult
{
	/**
	 * Each field is public and left null until the config and endpoint task assigns it.
	 */
	public EndpointParser 			endpointParser;
	public ServiceRecordParser 		serviceRecordParser;
	public AGAuthenticationInfo 	agInfo;
	public URL 						storeUrl;
}
