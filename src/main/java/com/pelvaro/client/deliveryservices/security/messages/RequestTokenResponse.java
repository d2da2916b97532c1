/*
 * Parses a requesttokenresponse XML stream into a serializable object of string fields.
 * createFromStream reads each field with its own XPath query. isValid then checks that the fields
 * a caller needs are present. The parsing exceptions propagate to the caller rather than being
 * caught here. No value is converted: expiry, lifetime and issued stay the raw element text.
 */
package com.pelvaro.client.deliveryservices.security.messages;

import com.pelvaro.client.Util;
import com.pelvaro.client.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RequestTokenResponse implements Serializable 
{
	
	private static final long serialVersionUID = 1L;

	public static final String Namespace 				= "http://pelvaro.com/delivery-services/1-0/auth/requesttokenresponse";
	
	public static final String RootElementName 			= "requesttokenresponse";
	
	public static final String ExpiryElementName 		= "expiry";
	
	public static final String LifetimeElementName 		= "lifetime";
	
	public static final String IssuedElementName 		= "issued";
	
	public static final String ForServiceElementName 	= "for-service";
	
	public static final String TokenTemplateElementName	= "token-template";
	
	public static final String TokenElementName 		= "token";
	
	public static final String ForServiceUrlElementName = "for-service-url";
	
	
	public static final String ContentType 				= "application/vnd.citrix.requesttokenresponse+xml";
	
	
	private String m_expiry;
	
	private String m_lifetime;
	
	private String m_issued;
	
	/**
	 * These "" defaults are always overwritten by createFromStream, which is the only place in
	 * this class that builds an instance.
	 */
	private String m_serviceId = "";
	
	private String m_tokenTemplate = "";
	
	private String m_token;
	
	private String m_forServiceUrl;
	

	private static final String expiryQuery		    = "//requesttokenresponse/expiry";
	
	private static final String lifetimeQuery 	    = "//requesttokenresponse/lifetime";
	
	private static final String issuedQuery		    = "//requesttokenresponse/issued";
	
	private static final String forServiceQuery     = "//requesttokenresponse/for-service";
	
	private static final String tokenTemplateQuery  = "//requesttokenresponse/token-template";
	
	private static final String tokenQuery			= "//requesttokenresponse/token";
	
	private static final String forServiceUrlQuery  = "//requesttokenresponse/for-service-url";
	
	/**
	 * Every query evaluates to a string, and a missing element gives "" rather than null. For
	 * example, a document without a lifetime element leaves m_lifetime as "", and isValid then
	 * returns false.
	 */
	public static RequestTokenResponse createFromStream(final InputStream stream) throws SAXException, IOException, ParserConfigurationException, XPathExpressionException
	{
		RequestTokenResponse response = new RequestTokenResponse();

		Document doc = XmlUtils.readXml(stream);

		XPath xpath = XPathFactory.newInstance().newXPath();

		response.m_expiry 			= (String) xpath.evaluate(expiryQuery, doc, XPathConstants.STRING);
		response.m_lifetime 		= (String) xpath.evaluate(lifetimeQuery, doc, XPathConstants.STRING);
		response.m_issued 			= (String) xpath.evaluate(issuedQuery, doc, XPathConstants.STRING);
		response.m_serviceId 		= (String) xpath.evaluate(forServiceQuery, doc, XPathConstants.STRING);
		response.m_tokenTemplate 	= (String) xpath.evaluate(tokenTemplateQuery, doc, XPathConstants.STRING);
		response.m_token 			= (String) xpath.evaluate(tokenQuery, doc, XPathConstants.STRING);
		response.m_forServiceUrl 	= (String) xpath.evaluate(forServiceUrlQuery, doc, XPathConstants.STRING);

		return response;
	}
	
	/**
	 * The token template is only null-checked, and after createFromStream it is never null, so an
	 * empty template passes. for-service-url is not checked.
	 */
	public boolean isValid()
	{
		return (!Util.isNullOrEmptyString(m_serviceId) 
				&& !Util.isNullOrEmptyString(m_token) 
				&& m_tokenTemplate != null 
				&& !Util.isNullOrEmptyString(m_expiry) 
				&& !Util.isNullOrEmptyString(m_issued) 
				&& !Util.isNullOrEmptyString(m_lifetime));
	}	

	public String getToken()
	{
		return m_token;
	}
	
	public String getExpiry()
	{
		return m_expiry;
	}
	
	public String getIssued()
	{
		return m_issued;
	}
	
	public String getLifetime()
	{
		return m_lifetime;
	}
	
	public String getTokenTemplate()
	{
		return m_tokenTemplate;
	}
	
	public String getServiceId()
	{
		return m_serviceId;
	}
	
	public String getForServiceUrl()
	{
		return m_forServiceUrl;
	}
}
