/*
 * A SAX handler that builds one AppPolicies object for each AppPolicies element and hands it to
 * the callback when that element closes. startElement clears the text buffer and, on AppPolicies,
 * creates a fresh object. characters accumulates text, and endElement copies the buffered text
 * into the matching field and clears the buffer. A PolicySchemaVersion that does not start with
 * "1.0" notifies the callback and turns off all later endElement processing. After that,
 * onPoliciesParsed is not called for the rest of the document.
 */
package com.pelvaro.client.deliveryservices.policies.parser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Handles content from the SAX parser 
 *
 */
public class PoliciesContentHandler implements ContentHandler {
	/**
	 * Initial capacity only; the builder grows for longer element text.
	 */
	private static final int ALLOC_SIZE = 256;
	private static final String AppPoliciesElementName = "AppPolicies";
	private static final String PoliciesElementName = "Policies";
	private static final String BlockJailBrokenElementName = "BlockJailbrokenDevices";
	private static final String WifiOnlyElementName = "WifiOnly";
	private static final String RequireInternalNetworkElementName = "RequireInternalNetwork";
	private static final String InternalWifiNetworksElementName = "InternalWifiNetworks";
	private static final String PolicySchemaVersionElementName = "PolicySchemaVersion";

	private static final String TrueExpression = "true";
	/**
	 * Prefix check, so "1.0", "1.01" and "1.0.3" pass while "2.0" fails.
	 */
	private static final String PolicyVersionSupported = "1.0";	// schema versions starting with 1.0 are supported
	
	/**
	 * Collects the text of the element currently open; it is cleared at every start and every
	 * processed end tag, so it holds leaf text only.
	 */
	private StringBuilder m_element = new StringBuilder(ALLOC_SIZE);
	/**
	 * Never set back to true, so once a version is rejected this handler instance ignores every
	 * later end tag.
	 */
	private boolean m_bVersionSupported = true;

	private IPoliciesParserCallback m_PoliciesParsedCallback;
	/**
	 * Created on the AppPolicies start tag and set to null after delivery to the callback, so
	 * field tags are expected inside an AppPolicies element.
	 */
	private AppPolicies m_AppPolicies;
	
	/********************************************************************
	* Constructor for the PoliciesContentHandler
	*********************************************************************/
	public PoliciesContentHandler(IPoliciesParserCallback callback)
	{
		// Rejects a null callback at construction, so the end-tag handling never has to check it.
		if (callback == null)
		{
			throw new IllegalArgumentException("callback");
		}
		
        m_PoliciesParsedCallback = callback;
	}
	
	/********************************************************************
	* See documentation at org.xml.sax.ContentHandler
	*********************************************************************/
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may deliver one text node in several chunks, so chunks are appended rather than
		// assigned.
		m_element.append(ch, start, length);
	}

	/********************************************************************
	* See documentation at org.xml.sax.ContentHandler
	*********************************************************************/
	public void endDocument() throws SAXException
	{
	}

	/********************************************************************
	* See documentation at org.xml.sax.ContentHandler
	*********************************************************************/
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException
	{
		if (m_bVersionSupported)
		{
			// Names are compared against localName, which SAX fills only when the parser is
			// namespace-aware.
			if (AppPoliciesElementName.equals(localName))
			{
				// The callback receives the object before the reference is dropped, so a later
				// AppPolicies element starts from new defaults.
				m_PoliciesParsedCallback.onPoliciesParsed(m_AppPolicies);
				m_AppPolicies = null;
			}
			else if (PolicySchemaVersionElementName.equals(localName))
			{
				m_AppPolicies.m_PolicySchemaVersion = m_element.toString();		
				if (!m_AppPolicies.m_PolicySchemaVersion.startsWith(PolicyVersionSupported))
				{
					m_bVersionSupported = false;
					// The version is still recorded on the object, but since later end tags are
					// skipped, this object is never passed to onPoliciesParsed.
					m_PoliciesParsedCallback.onInCompatibleSchemaVersion();
				}
			}
			else if (!PoliciesElementName.equals(localName))
			{
				if (BlockJailBrokenElementName.equals(localName))
				{
					// Exact, case-sensitive match: "True" or " true" with whitespace both give
					// false.
					m_AppPolicies.setBlockJailBrokenDevices(m_element.toString().equals(TrueExpression));
				}
				else if (WifiOnlyElementName.equals(localName))
				{
					m_AppPolicies.setWifiOnly(m_element.toString().equals(TrueExpression));
				}
				else if (RequireInternalNetworkElementName.equals(localName))
				{
					m_AppPolicies.setRequireInternalNetwork(m_element.toString().equals(TrueExpression));
				}
				else if (InternalWifiNetworksElementName.equals(localName))
				{
					m_AppPolicies.setInternalWifiNetworks(m_element.toString());
				}
			}
			
			// Reset here as well as in startElement, so text after a closing tag does not carry
			// over into a parent's value.
			m_element.setLength(0);
		}
	}

	/********************************************************************
	* See documentation at org.xml.sax.ContentHandler
	*********************************************************************/
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	/********************************************************************
	* See documentation at org.xml.sax.ContentHandler
	*********************************************************************/
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	/********************************************************************
	* See documentation at org.xml.sax.ContentHandler
	*********************************************************************/
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	/********************************************************************
	* See documentation at org.xml.sax.ContentHandler
	*********************************************************************/
	public void setDocumentLocator(Locator locator) {
	}

	/********************************************************************
	* See documentation at org.xml.sax.ContentHandler
	*********************************************************************/
	public void skippedEntity(String name) throws SAXException {
	}

	/********************************************************************
	* See documentation at org.xml.sax.ContentHandler
	*********************************************************************/
	public void startDocument() throws SAXException {
	}

	/********************************************************************
	* See documentation at org.xml.sax.ContentHandler
	*********************************************************************/
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException
	{
		if (AppPoliciesElementName.equals(localName))
		{
			m_AppPolicies = new AppPolicies();
		}
		// Runs for every start tag, so whitespace or text before a child element is discarded.
		m_element.setLength(0);
	}

	/********************************************************************
	* See documentation at org.xml.sax.ContentHandler
	*********************************************************************/
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}
}
