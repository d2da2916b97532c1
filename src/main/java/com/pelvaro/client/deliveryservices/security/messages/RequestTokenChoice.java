/*
 * Pairs a protocol string with a location string, both kept as public mutable fields.
 */
package com.pelvaro.client.deliveryservices.security.messages;

public class RequestTokenChoice 
{
	public String m_protocol;
	
	public String m_location;
	
	public RequestTokenChoice(final String protocol, final String location)
	{
		m_protocol = protocol;
		m_location = location;
	}

}
