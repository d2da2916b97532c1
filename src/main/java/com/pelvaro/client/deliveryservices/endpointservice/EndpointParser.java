package com.pelvaro.client.deliveryservices.endpointservice;

import com.pelvaro.client.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents the URLs and capabilities for end points
 *  
 */
public class EndpointParser
{

	/**
	 * Url end point XML element
	 */
	public final static String UrlElement = "url";
	
	/**
	 * Expression to retrieve a List Resources endpoint of the document
	 */
	public final static String ListResourcesExpression ="//endpoint[@id='ListResources']";

	/**
	 * Expression to retrieve a List Resources with auto provision endpoint of the document
	 */
	public final static String ListResourcesAutoProvisionExpression =
								"//endpoint[@id='ListResourcesWithAutoProvision']";	    
	
	/**
	 * Expression to retrieve device registration service enumeration
	 */
	public final static String DeviceRegistrationServiceExpression ="//endpoint[@id='DeviceRegistrationServiceV1']";
	
	/**
	 * Expression to retrieve device policy service enumeration
	 */
	public final static String PolicyServiceExpression ="//endpoint[@id='PolicyServiceV1']";
	
	/**
	 * Expression to retrieve Sta ticket service enumeration
	 */
	public final static String STATicketServiceExpression ="//endpoint[@id='STATicketServiceV1']";

	/**
	 * Expression to retrieve Key Management service enumeration
	 */
	public final static String KeyManagementServiceExpression ="//endpoint[@id='KeyManagementServiceV1']";
	
	/**
	 * Expression to retrieve the token service enumeration
	 */
	public final static String ShareFileTokenServiceExpression ="//endpoint[@id='ShareFileTokenServiceV1']";
	
	/**
	 * Expression to retrieve the web UI URL
	 */
	public final static String WebUIExpression ="//endpoint[@id='WebUI']";
	
	/**
	 * Expression to retrieve the authenticated web UI URL
	 */
	public final static String WebUIAuthExpression ="//endpoint[@id='WebUIAuthentication']";
	
	/**
	 * Expression to retrieve the capabilities elements
	 */
	public final static String CapabilitiesQuery = "capabilities//capability";

	
	/**
	 * Get the endpoint information about the List Resources web method
	 * @return the List Resource end point or null if not found
	 */
	public Endpoint getResourcesEndpoint() 
	{
		// Null when the document has no ListResources endpoint, so callers must check before use.
		return m_resourcesEndpoint;
	}
	
	/**
	 * Get the endpoint information about the ListResourcesAutoProvision web method
	 *  
	 * @return the resource auto provision end point or null if not present
	 */
	public Endpoint getResourcesAutoProvisionEndpoint()
	{
		// Null when the document lacks the ListResourcesWithAutoProvision endpoint.
		return m_resourcesAutoProvisionEndpoint;
	}

	/**
	 * Return the device registration service endpoint or null if not found 
	 * @return the device registration service endpoint or null if not found
	 */
	public Endpoint getDeviceRegistrationServiceEndpoint() 
	{
		// Null unless a DeviceRegistrationServiceV1 endpoint was present.
		return m_deviceRegistrationServiceEndpoint;
	}

	/**
	 * Return the device policy service endpoint or null if not found 
	 * @return the device policy service endpoint or null if not found
	 */
	public Endpoint getDevicePolicyServiceEndpoint() 
	{
		// Null unless a PolicyServiceV1 endpoint was present.
		return m_policyServiceEndpoint;
	}

	/**
	 * Return the STA Ticket service endpoint or null if not found 
	 * @return the STA Ticket service endpoint or null if not found
	 */
	public Endpoint getSTATicketServiceEndpoint() 
	{
		// Null unless an STATicketServiceV1 endpoint was present.
		return m_STATicketServiceEndpoint;
	}

	/**
	 * Return the Key Management  service endpoint or null if not found 
	 * @return the Key Management service endpoint or null if not found
	 */
	public Endpoint getDeviceKeyManagementServiceEndpoint() 
	{
		// Null unless a KeyManagementServiceV1 endpoint was present.
		return m_keyManagementServiceEndpoint;
	}
	
	/**
	 * Gets the end point for the devices Share file token service
	 * @return the share file token service enumeration or null if not found 
	 */
	public Endpoint getDeviceShareFileTokenServiceEndpoint()
	{
		// Null unless a ShareFileTokenServiceV1 endpoint was present.
		return m_shareFileTokenServiceEndpoint;
	}

	/**
	 * Gets the end point for the web UI page
	 * @return the url for the service or null if not found 
	 */
	public Endpoint getWebUIEndpoint()
	{
		// Null unless a WebUI endpoint was present.
		return m_webUiEndpoint;
	}

	/**
	 * Gets the end point for the web UI authentication page
	 * @return the url for the service or null if not found 
	 */
	public Endpoint getWebUIAuthEndpoint()
	{
		// Null unless a WebUIAuthentication endpoint was present.
		return m_webUiAuthEndpoint;
	}

	/**
	 * List Resources end point
	 */
	private Endpoint m_resourcesEndpoint;
	
	/**
	 * List Resources auto provision endpoint
	 */
	private Endpoint m_resourcesAutoProvisionEndpoint;
	
	/**
	 * Device registration service endpoint
	 */
	private Endpoint m_deviceRegistrationServiceEndpoint;

	/**
	 * Device policy service endpoint
	 */
	private Endpoint m_policyServiceEndpoint;
	
	/**
	 * STA ticket service endpoint
	 */
	private Endpoint m_STATicketServiceEndpoint;

	/**
	 * Key Management service endpoint
	 */
	private Endpoint m_keyManagementServiceEndpoint;

    /**
     * Device share file token service endpoint
     */
	private Endpoint m_shareFileTokenServiceEndpoint;
	
    /**
     * Web UI endpoint
     */
	private Endpoint m_webUiEndpoint;

    /**
     * Web UI authentication endpoint
     */
	private Endpoint m_webUiAuthEndpoint;
	
	/**
	 * Create a parser from the document
	 * @param xmlDoc a document
	 * @return the parser object
	 * @throws XPathExpressionException bad document
	 * @throws MalformedURLException bad url in the document
	 */
	public EndpointParser createFromDocument(Document xmlDoc) throws XPathExpressionException, MalformedURLException
	{
		// An instance method that makes a new parser, so a parser is needed first; the instance it
		// is called on is left unchanged.
		EndpointParser service = new EndpointParser();
		
		service.parseEndpointDocument(xmlDoc);
		
		return service;
	}

	/**
	 * Create a parser from the stream containing the document
	 * @param stream stream containing the document
	 * @return the parser object
	 * @throws SAXException bad document 
	 * @throws IOException bad document 
	 * @throws ParserConfigurationException bad document
	 * @throws XPathExpressionException bad document
	 */
	public static EndpointParser createFromStream(InputStream stream) throws SAXException, IOException, ParserConfigurationException, XPathExpressionException
	{
		// The only public way to get a parser without one in hand, since the constructor is
		// private.
		EndpointParser service = new EndpointParser();
		
		Document xmlDocument = XmlUtils.readXml(stream);
		
		service.parseEndpointDocument(xmlDocument);
		
		return service;
	}
	
	/**
	 * Private Constructor
	 */
	private EndpointParser()
	{
	}
	
	/**
	 * Collect the capabilities listed under an endpoint node
	 * @param xpath xpath context
	 * @param node endpoint node
	 * @return the capability strings
	 * @throws XPathExpressionException invalid endpoint entry
	 */
	private static ArrayList<String> getCapabilities(XPath xpath, Node node)
		throws XPathExpressionException
	{
		// The path is relative to the endpoint node, so only capabilities under that endpoint are
		// collected, at any depth below capabilities.
		NodeList capabilities = (NodeList)xpath.evaluate(CapabilitiesQuery, node, XPathConstants.NODESET);
		
		ArrayList<String> capList = new ArrayList<String>();
		
		// An endpoint with no capabilities gives an empty list, never null.
		for (int capIdx = 0; capIdx < capabilities.getLength(); capIdx++)
		{
			Node capNode = (Node)capabilities.item(capIdx);

			// Text content includes surrounding whitespace from the XML, since nothing is trimmed.
			String cap = capNode.getTextContent();
			
			capList.add(cap);
		}

		return capList;
	}
	
	/**
	 * Parses the Endpoint document into an internal structure 
	 * @param xmlDocument XML document with the endpoint information
	 * @throws XPathExpressionException a parsing error
	 * @throws MalformedURLException bad URL
	 */
	public void parseEndpointDocument(Document xmlDocument) throws XPathExpressionException, MalformedURLException
	{
		// Every lookup below shares this XPath; each endpoint id is looked for on its own, so any
		// subset may be present.
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();		
		
		// NODE returns the first match in document order, so a repeated id after the first is
		// ignored.
		Node listResourcesEndpoint = (Node) xpath.evaluate(ListResourcesExpression, xmlDocument, XPathConstants.NODE);
		if (listResourcesEndpoint != null)
		{
			// A missing url child gives an empty string, which makes the Endpoint constructor
			// throw MalformedURLException and stops all later endpoints from being parsed.
			String url = (String) xpath.evaluate(UrlElement, listResourcesEndpoint, XPathConstants.STRING);
			ArrayList<String> caps = getCapabilities(xpath, listResourcesEndpoint);
				
			m_resourcesEndpoint =
				new Endpoint(url, caps);
		}
		// Endpoints absent from the document leave their fields as they were, null on a fresh
		// parser.
		Node listResourcesAutoProvisionEndpoint = (Node)xpath.evaluate( ListResourcesAutoProvisionExpression, xmlDocument, XPathConstants.NODE );
		if ( listResourcesAutoProvisionEndpoint != null )
		{
			String url = (String) xpath.evaluate(UrlElement, listResourcesAutoProvisionEndpoint, XPathConstants.STRING);
			ArrayList<String> caps = getCapabilities(xpath, listResourcesAutoProvisionEndpoint);
				
			m_resourcesAutoProvisionEndpoint =
				new Endpoint(url, caps);
		}

		Node deviceRegistrationServiceEndpoint = (Node) xpath.evaluate(DeviceRegistrationServiceExpression, xmlDocument, XPathConstants.NODE);
		if (deviceRegistrationServiceEndpoint != null)
		{
			String url = (String) xpath.evaluate(UrlElement, deviceRegistrationServiceEndpoint, XPathConstants.STRING);
			ArrayList<String> caps = getCapabilities(xpath, deviceRegistrationServiceEndpoint);
				
			m_deviceRegistrationServiceEndpoint =
				new Endpoint(url, caps);
		}
		
		Node policyServiceEndpoint = (Node) xpath.evaluate(PolicyServiceExpression, xmlDocument, XPathConstants.NODE);
		if (policyServiceEndpoint != null)
		{
			String url = (String) xpath.evaluate(UrlElement, policyServiceEndpoint, XPathConstants.STRING);
			ArrayList<String> caps = getCapabilities(xpath, policyServiceEndpoint);
				
			m_policyServiceEndpoint =
				new Endpoint(url, caps);
		}
		
		Node staTicketServiceEndpoint = (Node) xpath.evaluate(STATicketServiceExpression, xmlDocument, XPathConstants.NODE);
		if (staTicketServiceEndpoint != null)
		{
			String url = (String) xpath.evaluate(UrlElement, staTicketServiceEndpoint, XPathConstants.STRING);
			ArrayList<String> caps = getCapabilities(xpath, staTicketServiceEndpoint);
				
			m_STATicketServiceEndpoint =
				new Endpoint(url, caps);
		}

		Node keyManagmentServiceEndpoint = (Node) xpath.evaluate(KeyManagementServiceExpression, xmlDocument, XPathConstants.NODE);
		if (keyManagmentServiceEndpoint != null)
		{
			String url = (String) xpath.evaluate(UrlElement, keyManagmentServiceEndpoint, XPathConstants.STRING);
			ArrayList<String> caps = getCapabilities(xpath, keyManagmentServiceEndpoint);
				
			m_keyManagementServiceEndpoint =
				new Endpoint(url, caps);
		}
		
		Node shareFileTokenServiceEndpoint = (Node) xpath.evaluate(ShareFileTokenServiceExpression, xmlDocument, XPathConstants.NODE);
		if (shareFileTokenServiceEndpoint != null)
		{
			String url = (String) xpath.evaluate(UrlElement, shareFileTokenServiceEndpoint, XPathConstants.STRING);
			ArrayList<String> caps = getCapabilities(xpath, shareFileTokenServiceEndpoint);
			
			m_shareFileTokenServiceEndpoint =
				new Endpoint(url, caps);
		}
		
		Node webUiEndpoint = (Node) xpath.evaluate(WebUIExpression, xmlDocument, XPathConstants.NODE);
		if (webUiEndpoint != null)
		{
			String url = (String) xpath.evaluate(UrlElement, webUiEndpoint, XPathConstants.STRING);
			ArrayList<String> caps = getCapabilities(xpath, webUiEndpoint);
			
			m_webUiEndpoint =
				new Endpoint(url, caps);
		}
		
		Node webUiAuthEndpoint = (Node) xpath.evaluate(WebUIAuthExpression, xmlDocument, XPathConstants.NODE);
		if (webUiAuthEndpoint != null)
		{
			String url = (String) xpath.evaluate(UrlElement, webUiAuthEndpoint, XPathConstants.STRING);
			ArrayList<String> caps = getCapabilities(xpath, webUiAuthEndpoint);
			
			m_webUiAuthEndpoint =
				new Endpoint(url, caps);
		}
	}
}
