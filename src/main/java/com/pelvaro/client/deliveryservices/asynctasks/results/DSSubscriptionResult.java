/*
 * Extends the shared task result with slots for a subscription result parser and a subscription
 * conflict parser.
 */
package com.pelvaro.client.deliveryservices.asynctasks.results;

import com.pelvaro.client.deliveryservices.parser.SubscriptionConflictParser;
import com.pelvaro.client.deliveryservices.parser.SubscriptionResultParser;

public class DSSubscriptionResult extends DeliveryServicesResult
{
	public SubscriptionResultParser subscriptionResponse;

	public SubscriptionConflictParser conflictResponse;
}
