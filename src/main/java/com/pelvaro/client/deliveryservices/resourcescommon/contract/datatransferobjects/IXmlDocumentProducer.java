/*
 * Contract for data transfer objects that render their contents as a newly built DOM document.
 */
package com.pelvaro.client.deliveryservices.resourcescommon.contract.datatransferobjects;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public interface IXmlDocumentProducer
{
    public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException;
}
