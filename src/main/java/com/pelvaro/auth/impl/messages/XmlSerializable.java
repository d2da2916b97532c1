package com.pelvaro.auth.impl.messages;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Object that serializes over HTTPS.
 */
public interface XmlSerializable 
{
   /**
    * Method to serialize the object in an XML document.
    * @return object as an XML document.
    * @throws ParserConfigurationException
    */
   Document getAsXmlDocument() throws ParserConfigurationException;
}
