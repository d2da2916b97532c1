/*
 * Builds a requesttoken message asking for a token for one service. isValid requires a non-empty
 * service id, a non-empty service URL, and a non-null token template. getAsXmlDocument refuses to
 * serialize without them and throws IllegalStateException("Invalid"). Otherwise the root gets four
 * children, always in the order for-service, for-service-url, reqtokentemplate,
 * requested-lifetime, each holding one text node.
 */
package com.pelvaro.client.deliveryservices.security.messages;

import com.pelvaro.client.Util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class RequestToken implements XMLSerializer
{
	public static final String Namespace 							= "http://pelvaro.com/delivery-services/1-0/auth/requesttoken";
	public static final String ForServiceIdElementName 				= "for-service";
	
	public static final String ForServiceUrlElementName 			= "for-service-url";
	
	public static final String RequiredTokenTemplateElementName 	= "reqtokentemplate";
	
	public static final String RequestLifetimeElementName 			= "requested-lifetime";
	
	public static final String RootElementName 						= "requesttoken";
	
	public static final String ContentType 							= "application/vnd.citrix.requesttoken+xml";

	private String m_serviceId;
	
	private String m_serviceUrl;
	
	private String m_requestedTokenTemplate;
	
	private String m_requestedLifeTime;	
	
	
	/**
	 * The argument order differs from the element order: lifetime and template come first here but
	 * last in the XML.
	 */
	public RequestToken(String requestedLifeTime, String requestedTokenTemplate, String serviceId, String serviceUrl) 
	{
		m_requestedLifeTime = requestedLifeTime;
		m_requestedTokenTemplate = requestedTokenTemplate;
		m_serviceId = serviceId;
		m_serviceUrl = serviceUrl;
	}

	/**
	 * Util.isNullOrEmptyString rejects both null and "". The template is only null-checked, so an
	 * empty template passes while an empty service id fails. The lifetime is not checked at all.
	 */
	public boolean isValid()
	{
		return (!Util.isNullOrEmptyString(m_serviceId) && !Util.isNullOrEmptyString(m_serviceUrl) && m_requestedTokenTemplate != null);
	}

	@Override
	public Document getAsXmlDocument() throws IllegalStateException, ParserConfigurationException 
	{
		// Validation runs before any DOM work, so an invalid token never produces a partial
		// document.
		if (!isValid())
			throw new IllegalStateException("Invalid");
		
		DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
		DocumentBuilder parser = fact.newDocumentBuilder();
		Document doc = parser.newDocument();
		Element root = doc.createElement(RootElementName);
		// The namespace is set as a plain xmlns attribute on an element created without a
		// namespace.
		root.setAttribute("xmlns", Namespace);
		doc.appendChild(root);

		Element element = doc.createElement(ForServiceIdElementName);
		root.appendChild(element);
		Text text = doc.createTextNode(m_serviceId);
		element.appendChild(text);
		
		
		element = doc.createElement(ForServiceUrlElementName);
		root.appendChild(element);
		text = doc.createTextNode(m_serviceUrl);
		element.appendChild(text);
		
		
		element = doc.createElement(RequiredTokenTemplateElementName);
		root.appendChild(element);
		text = doc.createTextNode(m_requestedTokenTemplate == null ? "" : m_requestedTokenTemplate);
		element.appendChild(text);
		
		
		element = doc.createElement(RequestLifetimeElementName);
		root.appendChild(element);
		text = doc.createTextNode(m_requestedLifeTime);
		element.appendChild(text);


		return doc;
	}
}
