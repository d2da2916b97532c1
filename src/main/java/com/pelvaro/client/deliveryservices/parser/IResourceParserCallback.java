/*
 * Callback that receives each Resource once the parser finishes it.
 */
package com.pelvaro.client.deliveryservices.parser;

import org.xml.sax.SAXException;

public interface IResourceParserCallback
{
	public void onResourceParsed( Resource resource ) throws SAXException;	
}
