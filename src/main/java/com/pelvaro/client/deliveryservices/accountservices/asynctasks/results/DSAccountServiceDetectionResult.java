/*
 * Result of probing a domain for an account service: where the service was found and which kind it
 * is.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks.results;

import com.pelvaro.client.deliveryservices.asynctasks.results.DeliveryServicesResult;

import java.net.URL;

public class DSAccountServiceDetectionResult extends DeliveryServicesResult
{
	public enum AccountServiceType
	{
		ACCOUNT_SERVICE_NOT_DETECTED,
		UNKNOWN_ACCOUNT_SERVICE,
		AG_ACCOUNT_SERVICE,
		SF_ACCOUNT_SERVICE
	}

	public URL accountServiceAddress;
	/**
	 * Starts as not detected, so a result that is never filled in reports that no service was
	 * found.
	 */
	public AccountServiceType accountServiceType = AccountServiceType.ACCOUNT_SERVICE_NOT_DETECTED;
	/**
	 * -1 means no gateway authentication type was set.
	 */
	public int agAccountServiceAuthType = -1;
}
