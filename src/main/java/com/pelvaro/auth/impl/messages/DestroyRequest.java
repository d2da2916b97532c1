/*
 * Builds the XML body of a request that asks for an authentication token to be destroyed. The
 * constructor stores the token string, and getAsXmlDocument wraps it in a destroytoken root
 * element with a single token child.
 */
package com.pelvaro.auth.impl.messages;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Request to destroy an authentication token.
 */
public class DestroyRequest implements XmlSerializable {

	/**
	 * Content type for delete request.
	 */
	public static final String ContentType = "application/vnd.citrix.destroytoken+xml";
	
	/**
	 * destroytoken XML namespace.
	 */
	public static final String Namespace = "http://pelvaro.com/delivery-services/1-0/auth/destroytoken";

	/**
	 * Root element name.
	 */
	public static final String RootElementName = "destroytoken";

	/**
	 * <token></token> element.
	 */
	public static final String TokenElementName = "token";
	
	private String m_token; 

	public DestroyRequest(String token) {
		m_token = token;
	}

	@Override
	public Document getAsXmlDocument() throws ParserConfigurationException {
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = db.newDocument();

		//<destroytoken xmlns="...">
		Element root = doc.createElement(RootElementName);
		// The element is created without a namespace, so the namespace is carried only as a plain
		// xmlns attribute and appears as such when the document is serialized.
		root.setAttribute("xmlns", Namespace);
		doc.appendChild(root);

		//<token>
		Element el = doc.createElement(TokenElementName);
		root.appendChild(el);

		//  token value
		Text value = doc.createTextNode(m_token);
		el.appendChild(value);

		return doc;
	}
}
