/*
 * Wraps the parsed account record as the delivery-services result of the download task. It stays
 * null until the task sets it.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks.results;

import com.pelvaro.client.deliveryservices.accountservices.parser.AccountRecordParser;
import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;

public class DSDownloadAccountRecordTaskResult extends DeliveryServicesResult
{
	public AccountRecordParser accountRecord;
}
