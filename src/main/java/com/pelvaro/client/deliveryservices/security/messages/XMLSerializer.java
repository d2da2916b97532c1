/*
 * Contract for messages that render themselves as a newly built DOM document.
 */
package com.pelvaro.client.deliveryservices.security.messages;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public interface XMLSerializer
{
	public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException;
}
