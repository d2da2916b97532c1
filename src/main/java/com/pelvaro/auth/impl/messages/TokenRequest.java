/*
 * Builds the XML body of a token request from a parsed auth challenge. The constructor copies the
 * realm, required token template and service URL from the challenge, along with the caller's
 * lifetime string. getAsXmlDocument then emits them as for-service, for-service-url,
 * reqtokentemplate and requested-lifetime children, in that order, under a requesttoken root.
 */
package com.pelvaro.auth.impl.messages;

import com.pelvaro.auth.AMUrl;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class TokenRequest implements XmlSerializable {
	/**
	 * Sixteen hours in seconds. 
	 */
	public static final long      SIXTEENHOURLIFETIME = 57600L;		//seconds
	
	/**
	 * Content type for a token request. 
	 */
	public static final String     ContentType = "application/vnd.citrix.requesttoken+xml";
	
	/**
	 * requesttoken XML namespace.
	 */
	public static final String     Namespace    = "http://pelvaro.com/delivery-services/1-0/auth/requesttoken";
	
	/**
	 * RTT element name.
	 */
	public static final String     RequiredTokenTemplateElementName = "reqtokentemplate";

	/**
	 * for service element name.
	 */
	public static final String     ForServiceIdElementName = "for-service";
	
	/**
	 * for service URL element name.
	 */

	public static final String     ForServiceUrlElementName = "for-service-url";
	/**
	 * requested lifetime element name.
	 */

	public static final String     RequestLifetimeElementName = "requested-lifetime";
	
	/**
	 * Root element name.
	 */
	public static final String     RootElementName  = "requesttoken";

	
	/**
	 * Lifetime text is written verbatim into requested-lifetime and is neither checked nor
	 * converted here; sixteen hours is 57600 seconds, as held in SIXTEENHOURLIFETIME.
	 */
	private String m_requestedLifeTime;
	private String m_requestedTokenTemplate;
	private String m_forServiceRealm;
	private AMUrl m_forServiceUrl;

	/**
	 * The challenge must already carry a service URL, since getAsXmlDocument calls
	 * getCanonicalUrlStr on it.
	 */
	public TokenRequest(AuthChallenge authChallenge, String lifeTime){
		m_requestedLifeTime = lifeTime;
		m_requestedTokenTemplate = authChallenge.getRtt();
		m_forServiceRealm = authChallenge.getServiceRealm();
		m_forServiceUrl = authChallenge.getServiceUrl();
	}
	
	@Override
	public Document getAsXmlDocument() throws ParserConfigurationException {
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = db.newDocument();
		
		//<requesttoken xmlns="...">
		Element root = doc.createElement(RootElementName);
		root.setAttribute("xmlns", Namespace);
		doc.appendChild(root);

		//<forServiceRealm>
		Element el = doc.createElement(ForServiceIdElementName);
		root.appendChild(el);

		//  token value
		Text value = doc.createTextNode(m_forServiceRealm);
		el.appendChild(value);

		//<forServiceUrl>
		el = doc.createElement(ForServiceUrlElementName);
		root.appendChild(el);

		//  token value
		value = doc.createTextNode(m_forServiceUrl.getCanonicalUrlStr());
		el.appendChild(value);

		//<rtt>
		el = doc.createElement(RequiredTokenTemplateElementName);
		root.appendChild(el);
		//  m_requestedTokenTemplate value
		value = doc.createTextNode(m_requestedTokenTemplate==null ? "" : m_requestedTokenTemplate);
		el.appendChild(value);

		//<lifetime>
		el = doc.createElement(RequestLifetimeElementName);
		root.appendChild(el);
		//  m_requestedLifeTime value
		value = doc.createTextNode(m_requestedLifeTime);
		el.appendChild(value);

		return doc;
	}
}
