/*
 * Base result for async delivery-services tasks, holding a caught exception, an authentication
 * challenge and a task status that starts as success.
 */
package com.pelvaro.client.deliveryservices.asynctasks.results;

import com.pelvaro.client.authmanager.storefront.CitrixAuthChallenge;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;

public class DeliveryServicesResult
{
	/**
	 * Sets only the exception; asyncTaskResult keeps its current value, so a failure status has to
	 * be set separately.
	 */
	public void storeException(Exception e)
	{
		exception = e;
	}

	public Exception	exception				= null;

	public CitrixAuthChallenge	Challenge	= null;

	public AsyncTaskStatus		asyncTaskResult	= AsyncTaskStatus.StatusSuccess;

	/**
	 * The exception message wins over the challenge, and with neither set, the text ends in an
	 * empty part after the comma.
	 */
	public String toString()
	{
		String result = "";

		if (this.exception != null)
			result = "Exception message:" + this.exception.getMessage();
		else if (this.Challenge != null)
			result = this.Challenge.toString();

		return "DeliveryServicesResult {" + this.asyncTaskResult.toString() +
			", " + result + "}";
	}
}
