/*
 * Holds the domain address that an account service detection task takes as input.
 */
package com.pelvaro.client.deliveryservices.accountservices.asynctasks.params;

public class DSAccountServiceDetectionParams {

	public String domainAddress;

	public DSAccountServiceDetectionParams(String domainAddress) {
		this.domainAddress = domainAddress;
	}
}
