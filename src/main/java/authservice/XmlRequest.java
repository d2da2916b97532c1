/*
 * Implemented by request types that build their own XML Document body.
 */
package authservice;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public interface XmlRequest {
    Document toDocument() throws ParserConfigurationException;
}
