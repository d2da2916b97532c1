package com.pelvaro.client.deliveryservices.devicemanagement.parser;

import com.pelvaro.client.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parse the device properties document
 *
 */
public class DevicePropertiesParser 
{
	
	/**
	 * Absolute path: it matches only a root element named Device, and a document with another root
	 * yields an empty name.
	 */
	public final static String NAME_EXP = "/Device/name";

	/**
	 * Create and parse a device properties from a stream containing XML data
	 * @param stream stream with XML device properties
	 * @return a device properties object
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException
	 */
	public static DevicePropertiesParser createFromStream(InputStream stream) 
			throws SAXException, IOException, ParserConfigurationException, XPathExpressionException
	{
		DevicePropertiesParser dps = new DevicePropertiesParser();
		// Parsing happens right away, so XML or XPath errors surface from this factory, not from
		// getDeviceName.
		Document xmlDocument = XmlUtils.readXml(stream);		
		dps.parseDeviceProperties(xmlDocument);
		
		return dps;
	}
	
	/**
	 * Create and parse a device properties object from an XML document
	 * @param xmlDoc XML document
	 * @return a device properties object
	 * @throws XPathExpressionException
	 * @throws MalformedURLException
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException
	 */
	public static DevicePropertiesParser createFromDocument(Document xmlDoc) 
			throws XPathExpressionException, MalformedURLException, SAXException, IOException, ParserConfigurationException, XPathExpressionException
	{
		DevicePropertiesParser dps = new DevicePropertiesParser();
		dps.parseDeviceProperties(xmlDoc);
		
		return dps;
	}
	
	
	/**
	 * Get device name
	 * @return device name
	 */
	public String getDeviceName()
	{
		// Null only if parseDeviceProperties never ran; a missing name element gives an empty
		// string instead.
		return m_deviceName;
	}
	
	/**
	 * Parse a device properties XML document
	 * @param xmlDocument the document to parse
	 * @throws XPathExpressionException
	 * @throws MalformedURLException
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws XPathExpressionException
	 */
	public void parseDeviceProperties(Document xmlDocument) 
			throws XPathExpressionException, MalformedURLException, SAXException, IOException, ParserConfigurationException, XPathExpressionException
	{
		// A new XPath is made on each call, so one parser instance can re-parse another document
		// and overwrite the name.
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();		

		// STRING evaluation returns an empty string, not null, when the node is absent.
		m_deviceName = (String)xpath.evaluate(NAME_EXP, xmlDocument, XPathConstants.STRING);
	}


	/**
	 * device name
	 */
	private String m_deviceName = null;

}
