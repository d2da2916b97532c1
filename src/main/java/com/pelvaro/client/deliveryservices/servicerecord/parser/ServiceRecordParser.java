/*
 * Reads a service record XML document with XPath. Each Service element whose type attribute is
 * store becomes a StoreInfo, holding its GatewayInfo list and its internal and external beacons,
 * and is appended to m_stores. The static factories each build an empty parser and give it a DOM
 * document, a stream parsed by XmlUtils, or a single Service node. parseServiceRecord walks every
 * Service element, passes each one to parseServiceRecordNode, and then reads the optional endpoint
 * URL. A store missing its SRID, name or address is skipped quietly, while a gateway missing any
 * required attribute stops the whole parse with a DeliveryServicesException.
 */
package com.pelvaro.client.deliveryservices.servicerecord.parser;

import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.client.authmanager.networklocation.Beacon;
import com.pelvaro.client.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.client.pnagent.enums.AsyncTaskStatus;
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

public class ServiceRecordParser implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final String TAG = "ServiceRecordParser";
	private static final String EMPTY_STRING = "";

	/**
	 * These values are compared with case-sensitive String.equals, so a Default attribute of
	 * "True" does not count as default.
	 */
	public static final String GATEWAY_IS_DEFAULT = "true";
	public static final String GATEWAY_AUTH_DOMAIN = "Domain";
	public static final String GATEWAY_AUTH_RSA = "RSA";
	public static final String GATEWAY_AUTH_RSADOMAIN = "DomainAndRSA";
	public static final String GATEWAY_AUTH_SMS = "SMS";
	public static final String GATEWAY_TYPE_ENTERPRISE = "Enterprise";
	public static final String GATEWAY_TYPE_ADVANCED = "Advanced";
	public static final String GATEWAY_TYPE_STANDARD = "Standard";
	public static final String GATEWAY_RW_ENTCVPN = "ENTCVPN_RW";
	public static final String GATEWAY_RW_SG = "SG_RW";
	public static final String GATEWAY_RW_NONE = "NONE";

	/**
	 * The STORE_* names are evaluated as child elements of a Service node. type and the gateway
	 * Name, Auth, Edition, Default and RewriteMode names are read as attributes. Location is read
	 * as a child element of each Gateway.
	 */
	public static final String SERVICE_TYPE_EXP = "type";
	public static final String STORE_SERVICE_TYPE = "store";
	public static final String STORE_NAME_EXP = "Name";
	public static final String STORE_SRID = "SRID";
	public static final String STORE_DISCOVERY_EXP = "Address";
	public static final String GATEWAY_NAME_EXP = "Name";
	public static final String GATEWAY_AUTH_EXP = "Auth";
	public static final String GATEWAY_EDITION_EXP = "Edition";
	public static final String GATEWAY_DEFAULT_EXP = "Default";
	public static final String GATEWAY_REWRITE_MODE_EXP = "RewriteMode";
	public static final String GATEWAY_LOCATION_EXP = "Location";
	public static final String INTERNAL_BEACON_EXP = "Beacons/Internal/Beacon";
	public static final String EXTERNAL_BEACON_EXP = "Beacons/External/Beacon";
	public static final String GATEWAY_EXP = "Gateways/Gateway";
	public static final String SERVICE_EXP = "//Services/Service";
	public static final String ENDPOINT_EXP = "//End-point";

	/**
	 * The parse methods append to this list and never clear it, so parsing two documents into one
	 * instance gathers the stores from both.
	 */
	public ArrayList<StoreInfo> m_stores = new ArrayList<StoreInfo>();
	/**
	 * Stays null unless parseServiceRecord runs, so a parser made by createFromServiceRecordNode
	 * leaves it null.
	 */
	public String m_endPointServiceUrl;

	public ServiceRecordParser()
	{
	}

	/**
	 * Expects an already parsed DOM; like createFromStream, it goes through parseServiceRecord and
	 * so also reads the endpoint URL.
	 */
	public static ServiceRecordParser createFromDocument(Document xmlDoc) throws XPathExpressionException, MalformedURLException, SAXException,
			DeliveryServicesException
	{
		ServiceRecordParser parser = new ServiceRecordParser();
		parser.parseServiceRecord(xmlDoc);
		return parser;
	}

	public static ServiceRecordParser createFromStream(InputStream stream) throws SAXException, IOException, ParserConfigurationException,
			XPathExpressionException, DeliveryServicesException
	{
		ServiceRecordParser parser = new ServiceRecordParser();
		Document xmlDocument = XmlUtils.readXml(stream);
		parser.parseServiceRecord(xmlDocument);
		return parser;
	}

	/**
	 * Parses one Service node only; if its type is not store, the returned parser holds no stores.
	 */
	public static ServiceRecordParser createFromServiceRecordNode(Node serviceRecordNode) throws DeliveryServicesException, IOException,
			ParserConfigurationException, XPathExpressionException
	{
		ServiceRecordParser parser = new ServiceRecordParser();
		XPath xpath = XPathFactory.newInstance().newXPath();
		parser.parseServiceRecordNode(xpath, serviceRecordNode);
		return parser;
	}

	public void parseServiceRecord(Document xmlDocument) throws XPathExpressionException, MalformedURLException, DeliveryServicesException
	{
		XPath xpath = XPathFactory.newInstance().newXPath();

		NodeList stores = (NodeList) xpath.evaluate(SERVICE_EXP, xmlDocument, XPathConstants.NODESET);
		for (int storeIdx = 0; storeIdx < stores.getLength(); storeIdx++)
		{
			parseServiceRecordNode(xpath, stores.item(storeIdx));
		}

		// The endpoint service is optional
		try
		{
			// Because the expression is evaluated as a string, a document with no End-point
			// element yields the empty string rather than an exception, and several matches yield
			// the text of the first one in document order; the catch only covers a bad expression.
			m_endPointServiceUrl = (String) xpath.evaluate(ENDPOINT_EXP, xmlDocument, XPathConstants.STRING);
		}
		catch (XPathExpressionException e)
		{
		}
	}

	public void parseServiceRecordNode(XPath xpath, Node serviceRecordNode) throws XPathExpressionException, MalformedURLException,
			DeliveryServicesException
	{
		// The node must have a type attribute, because getNamedItem returns null when it is absent
		// and the chained call then throws NullPointerException. The comparison ignores case, so
		// type="Store" also qualifies.
		if (serviceRecordNode.getAttributes().getNamedItem(SERVICE_TYPE_EXP).getNodeValue().equalsIgnoreCase(STORE_SERVICE_TYPE))
		{
			String storeSrid = (String) xpath.evaluate(STORE_SRID, serviceRecordNode, XPathConstants.STRING);
			String storeName = (String) xpath.evaluate(STORE_NAME_EXP, serviceRecordNode, XPathConstants.STRING);
			String discoveryAddress = (String) xpath.evaluate(STORE_DISCOVERY_EXP, serviceRecordNode, XPathConstants.STRING);

			// A store with an empty SRID, name or address is dropped without any error, whereas an
			// invalid gateway below throws.
			if (isValidStoreInfo(storeSrid, storeName, discoveryAddress))
			{
				// get the gateways node
				ArrayList<GatewayInfo> gatewayList = new ArrayList<GatewayInfo>();
				NodeList gateways = (NodeList) xpath.evaluate(GATEWAY_EXP, serviceRecordNode, XPathConstants.NODESET);

				if (gateways == null)
				{
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
				}

				boolean bFoundDefault = false;

				// Loop through the gateways
				for (int gatewayIdx = 0; gatewayIdx < gateways.getLength(); gatewayIdx++)
				{
					// parse the gateway info
					boolean bDefault = false;
					String gatewayName = ServiceRecordParser.EMPTY_STRING;
					String gatewayAuth = ServiceRecordParser.EMPTY_STRING;
					String gatewayEdition = ServiceRecordParser.EMPTY_STRING;
					String gatewayRewrite = ServiceRecordParser.EMPTY_STRING;

					// A missing attribute leaves the empty-string default, which
					// isValidGatewayInfo then rejects; only the Default attribute may be left out.
					Node node = gateways.item(gatewayIdx).getAttributes().getNamedItem(GATEWAY_NAME_EXP);
					if (node != null)
					{
						gatewayName = node.getNodeValue();
					}

					node = gateways.item(gatewayIdx).getAttributes().getNamedItem(GATEWAY_AUTH_EXP);

					if (node != null)
					{
						gatewayAuth = node.getNodeValue();
					}

					node = gateways.item(gatewayIdx).getAttributes().getNamedItem(GATEWAY_EDITION_EXP);

					if (node != null)
					{
						gatewayEdition = node.getNodeValue();
					}

					node = gateways.item(gatewayIdx).getAttributes().getNamedItem(GATEWAY_REWRITE_MODE_EXP);

					if (node != null)
					{
						gatewayRewrite = node.getNodeValue();
					}

					Node defaultAttrNode = gateways.item(gatewayIdx).getAttributes().getNamedItem(GATEWAY_DEFAULT_EXP);

					if (defaultAttrNode != null)
					{
						if (defaultAttrNode.getNodeValue().equals(GATEWAY_IS_DEFAULT))
							bDefault = true;
						else
							bDefault = false;

						if (bDefault && !bFoundDefault)
						{
							bFoundDefault = true;
						}
						else
						{
							// A repeated default or a non-default attribute clears the flag
							bFoundDefault = false;
						}
					}

					// One gateway lacking Name, Auth, Edition or RewriteMode stops the whole
					// parse. Stores already added from earlier Service nodes stay in m_stores.
					if (!isValidGatewayInfo(gatewayName, gatewayAuth, gatewayEdition, gatewayRewrite))
					{
						throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
					}

					// Location is a child element, not an attribute. An empty or malformed value
					// makes the GatewayInfo constructor throw MalformedURLException out of this
					// method.
					String gatewayLocation = (String) xpath.evaluate(GATEWAY_LOCATION_EXP, gateways.item(gatewayIdx), XPathConstants.STRING);

					GatewayInfo gateway = new GatewayInfo(gatewayName, bDefault, gatewayEdition, gatewayAuth, gatewayRewrite, gatewayLocation);
					gatewayList.add(gateway);
				}

				// Some traces of the Default values: true then false leaves the flag false, so
				// gateway 0, already default, is marked again. false then true leaves gateway 1 as
				// the only default. true then true leaves the flag false with both gateways
				// keeping bDefault, so StoreInfo.getDefaultGateway returns gateway 0. With no
				// gateways nothing is marked.
				if (!bFoundDefault && gateways.getLength() > 0)
				{
					Log.d(TAG, "Did not find a default gateway in the service record - setting gateway index 0 to default");

					gatewayList.get(0).bDefault = true;
				}

				ArrayList<Beacon> beaconList = new ArrayList<Beacon>();
				NodeList beacons = (NodeList) xpath.evaluate(INTERNAL_BEACON_EXP, serviceRecordNode, XPathConstants.NODESET);

				if (beacons == null)
				{
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
				}

				// Each Beacon element needs a text child; an empty element has no first child, so
				// getNodeValue is called on null. Internal beacons go into the list before
				// external ones.
				for (int beaconIdx = 0; beaconIdx < beacons.getLength(); beaconIdx++)
				{
					String beaconAddress = beacons.item(beaconIdx).getFirstChild().getNodeValue();
					Beacon beacon = new Beacon(beaconAddress, Beacon.BeaconType.Internal);
					beaconList.add(beacon);
				}

				NodeList externalBeacons = (NodeList) xpath.evaluate(EXTERNAL_BEACON_EXP, serviceRecordNode, XPathConstants.NODESET);

				if (externalBeacons == null)
				{
					throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorInvalidServiceRecord);
				}

				for (int beaconIdx = 0; beaconIdx < externalBeacons.getLength(); beaconIdx++)
				{
					String beaconAddress = externalBeacons.item(beaconIdx).getFirstChild().getNodeValue();

					Beacon beacon = new Beacon(beaconAddress, Beacon.BeaconType.External);
					beaconList.add(beacon);
				}

				// StoreInfo keeps these list references and builds a URL from discoveryAddress, so
				// a malformed address throws only after all gateways and beacons have been parsed.
				StoreInfo storeInfo = new StoreInfo(storeSrid, storeName, discoveryAddress, gatewayList, beaconList);
				m_stores.add(storeInfo);
			}
		}
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so an absent value fails in the same way as an
	 * empty one.
	 */
	private static boolean isValidGatewayInfo(String gatewayName, String gatewayAuth, String gatewayEdition, String gatewayRewrite)
	{
		return !(TextUtils.isEmpty(gatewayName) || TextUtils.isEmpty(gatewayAuth) || TextUtils.isEmpty(gatewayEdition) || TextUtils.isEmpty(gatewayRewrite));
	}

	private static boolean isValidStoreInfo(String storeSrid, String storeName, String discoveryAddress)
	{
		return !(TextUtils.isEmpty(storeSrid) || TextUtils.isEmpty(storeName) || TextUtils.isEmpty(discoveryAddress));
	}
}
