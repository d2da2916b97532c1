package com.pelvaro.auth.impl.messages;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.NamespaceContextMapperBuilder;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Parses a destroytokenresponse document; only the status is read.
 */
public class DestroyResponse {

	/**
	 * Content type for response from authentication manager.
	 */
	public static final String ContentType = "application/vnd.citrix.destroytokenresponse+xml";

	// XML namespaces
	/**
	 * Namespace for a destroy-token response
	 */
	private static final String DestroyTokenResponseNamespace = "http://pelvaro.com/delivery-services/1-0/auth/destroytokenresponse";

	/**
	 * Namespace prefix for a destroy-token response
	 */
	private static final String DestroyTokenResponseNamespacePrefix = "p";

	// XPath expressions
	/**
	 * XPath expression to retrieve status from a destroy token response.
	 */
	private static final String statusQuery = "//" + DestroyTokenResponseNamespacePrefix + ":destroytokenresponse/"
			+ DestroyTokenResponseNamespacePrefix + ":status";

	/**
	 * Namespace context mapper.
	 */
	private static final NamespaceContext s_ContextMapper;

	static {
		NamespaceContextMapperBuilder b = new NamespaceContextMapperBuilder();

		b.add(DestroyTokenResponseNamespace, DestroyTokenResponseNamespacePrefix);

		s_ContextMapper = b.createNamespaceContext();
	}

	/**
	 * The status string from a token response.
	 */
	public String m_status;

	/**
	 * Creates a destroy token response form a w3c DOM document.
	 * 
	 * @param xmlDocument - where from pull out the destroy token response.
	 * @return destroy token response.
	 * @throws AuthManException
	 */
	public static DestroyResponse createFromXmlDocument(Document xmlDocument) throws AuthManException {
		try {
			DestroyResponse destroyResponse = new DestroyResponse();

			XPath xpath = XPathFactory.newInstance().newXPath();

			xpath.setNamespaceContext(s_ContextMapper);

			// A missing status element yields an empty string, not null, and is not treated as an
			// error here.
			destroyResponse.m_status = (String) xpath.evaluate(statusQuery, xmlDocument, XPathConstants.STRING);

			return destroyResponse;
		} catch (XPathExpressionException e) {
			throw AuthManException.formatError(e, "The destroy response could not be parsed");
		}
	}
}
