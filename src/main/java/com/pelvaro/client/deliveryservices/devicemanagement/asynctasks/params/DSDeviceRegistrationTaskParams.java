package com.pelvaro.client.deliveryservices.devicemanagement.asynctasks.params;

/**
 * Parameters for the DSDeviceRegistrationTask async task
 *  
 */
public class DSDeviceRegistrationTaskParams
{
	/**
	 * Stored as given, so a null or empty token reaches the registration task unchanged.
	 */
	public String deviceToken;
	
	/**
	 * Initializing constructor
	 */
	public DSDeviceRegistrationTaskParams(String token)
	{
		this.deviceToken = token;
	}
}
