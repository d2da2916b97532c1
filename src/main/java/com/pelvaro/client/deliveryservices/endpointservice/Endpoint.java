package com.pelvaro.client.deliveryservices.endpointservice;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Represents an endpoint service end point 
 */
public class Endpoint
{

	/**
	 * Constructor
	 * @param endpointUrl URL for the end point
	 * @param endpointCaps Capabilities
	 * @throws MalformedURLException bad url
	 */
	public Endpoint (String endpointUrl, ArrayList<String> endpointCaps) throws MalformedURLException
	{
		// The URL is parsed here, so an empty or bad url text from the document throws
		// MalformedURLException and stops building this endpoint.
		this.endpointUrl = new URL(endpointUrl);
		// The list is kept by reference, not copied, so later changes to it show through
		// endpointCaps.
		this.endpointCaps = endpointCaps;
	}
	
	/**
	 * Resource endpoint URL
	 */
	public URL 	endpointUrl;
	
	/**
	 * Resource endpoint capabilities 
	 */
	public ArrayList<String> endpointCaps;

}
