package com.pelvaro.client.deliveryservices.mam.parsers;

import org.xml.sax.SAXException;

/**
 * 
 * Interface class for receiving the parsed results from manifest parser
 *
 */
public interface IManifestParserCallback
{
    /**
     * Called when parsing is completed.
     */

    public void onManifestParsed(ManifestMAM manifest) throws SAXException;
}
