package com.pelvaro.client.pnagent.networking;

/**
 * Thrown when the server responds with 404.
 */
public class PNAgent404Exception extends Exception 
{
	/**
	 * Carries no message; the type alone signals the 404.
	 */
	private static final long serialVersionUID = 1L;	
}
