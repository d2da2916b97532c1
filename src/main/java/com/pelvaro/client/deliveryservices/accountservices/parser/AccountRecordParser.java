/*
 * Turns an account record XML stream into a list of AccountInfo objects, and reads device
 * management endpoints back out of a parsed account. createFromStream reads the XML with XmlUtils
 * and walks it with XPath. Each account element becomes one AccountInfo, and its first details
 * element becomes one AccountDetails. That AccountDetails keeps the first store of each annotated
 * service's record and every metadata property. getDeviceManagementEndpoints later scans those
 * property maps for five fixed ids and does not depend on parser state.
 */
package com.pelvaro.client.deliveryservices.accountservices.parser;

import com.pelvaro.client.deliveryservices.devicemanagement.DeviceManagementEndpoints;
import com.pelvaro.client.deliveryservices.endpointservice.Endpoint;
import com.pelvaro.client.deliveryservices.servicerecord.parser.ServiceRecordParser;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.util.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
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
 * Parses an account record ("accounts/account" elements, each with its details: annotated
 * services holding a service record, and metadata properties).
 */
public class AccountRecordParser implements Serializable
{
	private static final long serialVersionUID = 1L;

	public ArrayList<AccountInfo> m_accounts = new ArrayList<AccountInfo>();

	/**
	 * The only way to get a filled parser. Reading and parsing errors from XmlUtils or XPath
	 * propagate to the caller.
	 */
	public static AccountRecordParser createFromStream(InputStream stream) throws SAXException, IOException, ParserConfigurationException,
			XPathExpressionException, DeliveryServicesException
	{
		AccountRecordParser parser = new AccountRecordParser();
		parser.parseAccountRecord(XmlUtils.readXml(stream));
		return parser;
	}

	/**
	 * The device management end-points an account's metadata names, as properties keyed by the
	 * end-point ids of the endpoint document; absent ones stay null.
	 */
	public static DeviceManagementEndpoints getDeviceManagementEndpoints(AccountInfo account) throws MalformedURLException
	{
		DeviceManagementEndpoints endpoints = new DeviceManagementEndpoints();
		for (AccountDetails details : account.details)
		{
			// When an account has several details entries, the first non-empty URL found for an id
			// wins, because endpoint() keeps a non-null current value. For example, if only the
			// second entry names PolicyServiceV1, that value is used, and a third entry's value is
			// ignored.
			endpoints.deviceRegistrationServiceEndpoint = endpoint(details, "DeviceRegistrationServiceV1", endpoints.deviceRegistrationServiceEndpoint);
			endpoints.policyServiceEndpoint = endpoint(details, "PolicyServiceV1", endpoints.policyServiceEndpoint);
			endpoints.staTicketServiceEndpoint = endpoint(details, "STATicketServiceV1", endpoints.staTicketServiceEndpoint);
			endpoints.keyManagementServiceEndpoint = endpoint(details, "KeyManagementServiceV1", endpoints.keyManagementServiceEndpoint);
			endpoints.sharefileTokenServiceEndpoint = endpoint(details, "ShareFileTokenServiceV1", endpoints.sharefileTokenServiceEndpoint);
		}
		return endpoints;
	}

	private static Endpoint endpoint(AccountDetails details, String id, Endpoint current) throws MalformedURLException
	{
		String url = details.properties.get(id);
		// An empty string counts as absent, the same as a missing key. Each new Endpoint gets its
		// own empty list.
		return (current == null && url != null && url.length() > 0) ? new Endpoint(url, new ArrayList<String>()) : current;
	}

	private void parseAccountRecord(Document document) throws XPathExpressionException, IOException, ParserConfigurationException,
			DeliveryServicesException
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		// The leading "//" matches accounts/account anywhere in the document, and the nodes come
		// back in document order.
		NodeList accountNodes = (NodeList) xpath.evaluate("//accounts/account", document, XPathConstants.NODESET);
		for (int i = 0; i < accountNodes.getLength(); i++)
		{
			Node accountNode = accountNodes.item(i);
			AccountInfo account = new AccountInfo();
			// A STRING evaluation of a missing child yields "" rather than null, so absent id,
			// name, description or contentHash values become empty strings.
			account.id = (String) xpath.evaluate("id", accountNode, XPathConstants.STRING);
			account.name = (String) xpath.evaluate("name", accountNode, XPathConstants.STRING);
			account.description = (String) xpath.evaluate("description", accountNode, XPathConstants.STRING);
			// Only the exact text "true" sets published. Values such as "True" or " true" leave it
			// false.
			account.published = "true".equals(xpath.evaluate("published", accountNode, XPathConstants.STRING));
			account.contentHash = (String) xpath.evaluate("contentHash", accountNode, XPathConstants.STRING);

			// A NODE evaluation returns only the first match, or null when there is none. Any
			// further details elements of the account are therefore ignored.
			Node detailsNode = (Node) xpath.evaluate("details", accountNode, XPathConstants.NODE);
			if (detailsNode != null)
			{
				AccountDetails details = new AccountDetails();
				NodeList serviceNodes = (NodeList) xpath.evaluate("annotatedServices/annotatedService/Service", detailsNode, XPathConstants.NODESET);
				for (int j = 0; j < serviceNodes.getLength(); j++)
				{
					ServiceRecordParser serviceRecord = ServiceRecordParser.createFromServiceRecordNode(serviceNodes.item(j));
					// A service record with no stores adds nothing. A record with several stores
					// contributes only its first one.
					if (!serviceRecord.m_stores.isEmpty())
					{
						details.services.add(new ServiceInfo(serviceRecord.m_stores.get(0)));
					}
				}
				NodeList propertyNodes = (NodeList) xpath.evaluate("metadata/properties/property", detailsNode, XPathConstants.NODESET);
				for (int k = 0; k < propertyNodes.getLength(); k++)
				{
					// Missing name or value attributes become "". When two properties share a
					// name, the later one overwrites the earlier.
					details.properties.put((String) xpath.evaluate("@name", propertyNodes.item(k), XPathConstants.STRING),
							(String) xpath.evaluate("@value", propertyNodes.item(k), XPathConstants.STRING));
				}
				account.details.add(details);
			}
			// An account is added even when it has no details element; its details list then stays
			// empty.
			m_accounts.add(account);
		}
	}
}
