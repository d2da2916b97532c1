/*
 * Callback that keeps only the most recent resource reported, overwriting any earlier one.
 */
package com.pelvaro.client.deliveryservices.parser;

import org.xml.sax.SAXException;

public class SingleResourceParserCallback implements IResourceParserCallback
{
	public Resource m_Resource = null;

	public void onResourceParsed( Resource resource ) throws SAXException
	{
		m_Resource = resource;
	}

}
