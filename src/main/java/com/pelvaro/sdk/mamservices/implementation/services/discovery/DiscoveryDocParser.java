/*
 * Turns an XML discovery response into a DiscoveryDoc. The stream entry point builds a DOM through
 * RegistrationResponseParser and passes it to the Document entry point, which creates a fresh
 * parser whose doc field collects the results. Every //Services/Service element goes to
 * parseService, which handles only services of type store: it validates SRID, Name and Address,
 * collects the gateways, then the internal and external beacons, into a StoreInfo. After the
 * services, the auth end-point, end-point, server id and server capability children are read, and
 * XPath errors there are ignored. The Node entry point runs parseService on a single service node
 * only.
 */
package com.pelvaro.sdk.mamservices.implementation.services.discovery;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.DiscoveryDoc;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.RegistrationResponseParser;

import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiscoveryDocParser implements Serializable {

    private static Logger logger = Logger.getLogger("DiscoveryDocParser");

    /**
     * Result being built; each public parse call makes a new parser, so this starts fresh for
     * every parse and is what the caller receives.
     */
    private DiscoveryDoc doc = new DiscoveryDoc();

    public static DiscoveryDoc parse(InputStream xpsResponse)
            throws MAMServicesException, MalformedURLException,
            URISyntaxException, XPathExpressionException {
        Document document = RegistrationResponseParser.parse(xpsResponse).getDocument();

        return parse(document);
    }

    /**
     * A missing attribute becomes an empty string rather than null, so isValidGateway rejects it
     * through its length check.
     */
    private String getAttributeValue(NodeList servicesList, int i,
            String attribute) {
        Node namedItem = servicesList.item(i).getAttributes()
                .getNamedItem(attribute);
        return namedItem != null ? namedItem.getNodeValue() : "";
    }

    public static DiscoveryDoc parse(Document fromDocument)
            throws XPathExpressionException, MalformedURLException,
            URISyntaxException, MAMServicesException {
        DiscoveryDocParser cbp = new DiscoveryDocParser();
        cbp.parseDocument(fromDocument);
        return cbp.doc;
    }

    private void parseDocument(Document fromDocument)
            throws XPathExpressionException, MalformedURLException,
            URISyntaxException, MAMServicesException {
        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();

        // The leading // matches Service elements at any depth under any Services element, not
        // only under the root.
        NodeList servicesList = (NodeList) xpath.evaluate(
                "//Services/Service", fromDocument, XPathConstants.NODESET);
        for (int i = 0; i < servicesList.getLength(); i++) {
            // A MAMServicesException from any one service ends the whole parse, and the partly
            // filled doc is not returned.
            parseService(xpath, servicesList.item(i));
        }

        // AuthEndPoint
        try {
            // A STRING evaluation yields the text of the first matching element in document order,
            // or an empty string when nothing matches.
            doc.authEndPointServiceUrl = (String) xpath.evaluate(
                    "//AuthEnd-point", fromDocument, XPathConstants.STRING);
        }
        catch (XPathExpressionException e) {
            // ignore
        }

        // EndPoint
        try {
            doc.endPointServiceUrl = (String) xpath.evaluate(
                    "//End-point", fromDocument, XPathConstants.STRING);
        }
        catch (XPathExpressionException e) {
            // ignore
        }

        // ServerID
        try {
            doc.serverId = (String) xpath.evaluate("//ServerID",
                    fromDocument, XPathConstants.STRING);
        }
        catch (XPathExpressionException e) {
            // ignore
        }
        
        // Service properties
        try {
            // If there is no ServerCapabilities element, this yields null and the next line
            // throws; the broad catch below swallows that and leaves serviceProperties as
            // DiscoveryDoc set it.
            Node capabilitiesNode = (Node) xpath.evaluate("//ServerCapabilities", fromDocument, XPathConstants.NODE);
            NodeList capabilitiesNodeList = capabilitiesNode.getChildNodes();
            int n = capabilitiesNodeList.getLength();
            ArrayList<DiscoveryDoc.ServiceProperty> serviceProperties = new ArrayList<>();
            for(int i = 0; i< n; i++) {
                Node node = capabilitiesNodeList.item(i);
                 // Every child node becomes a property, keyed by node name; whitespace text nodes,
                 // if the DOM kept them, arrive under the name #text.
                 serviceProperties.add(doc.new ServiceProperty(node.getNodeName(), node.getTextContent()));
            }
            doc.serviceProperties = serviceProperties;
        } catch (Exception e) {
        }
    }

    /**
     * Parses one Service node on its own; if its type is not store, the returned doc has no
     * stores.
     */
    public static DiscoveryDoc parse(Node servicesNode) throws XPathExpressionException, MalformedURLException, URISyntaxException, MAMServicesException {
        DiscoveryDocParser cbp = new DiscoveryDocParser();

        XPathFactory xpf = XPathFactory.newInstance();
        XPath xpath = xpf.newXPath();
        cbp.parseService(xpath, servicesNode);

        return cbp.doc;
    }

    private void parseService(XPath xpath, Node serviceNode) throws XPathExpressionException, MalformedURLException, URISyntaxException, MAMServicesException {
        // The type attribute must be present, since its value is read without a null check;
        // matching is case-insensitive and other types are skipped without error.
        String type = serviceNode.getAttributes().getNamedItem("type")
                .getNodeValue();
        if (type.equalsIgnoreCase("store")) {
            // Relative paths read child elements of this service; a missing child gives an empty
            // string, which then fails isValidStore.
            String SRID = (String) xpath.evaluate("SRID", serviceNode,
                    XPathConstants.STRING);
            String storeName = (String) xpath.evaluate("Name", serviceNode,
                    XPathConstants.STRING);
            String address = (String) xpath.evaluate("Address", serviceNode,
                    XPathConstants.STRING);

            if (!isValidStore(SRID, storeName, address)) {
                throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
            }

            List<DiscoveryDoc.GatewayInfo> gateways = new ArrayList<DiscoveryDoc.GatewayInfo>();
            NodeList gatewaysList = (NodeList) xpath.evaluate("Gateways/Gateway", serviceNode, XPathConstants.NODESET);
            if( gatewaysList == null ) {
                throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
            }
            boolean defaultGateway = parseGateways(xpath, gatewaysList,
                    gateways);
            // Example: gateways A with no Default attribute and B with Default="false" return
            // false with length 2, so A at index 0 is made the default; with no gateways nothing
            // is set and the list stays empty.
            if (!defaultGateway && gatewaysList.getLength() > 0) {
                // found at least one gateway but none of them was flagged as
                // being the default
                // so we'll just make 0 the default
                logger.warning("Did not find a default gateway in the service record - setting gateway index 0 to default");
                // Index 0 lines up with the first Gateway node because parseGateways adds exactly
                // one entry per node or throws.
                gateways.get(0).bDefault = true;
            }

            List<DiscoveryDoc.Beacon> beaconList = new ArrayList<DiscoveryDoc.Beacon>();

            // collect the internal network beacons, if available
            NodeList beaconNodes = (NodeList) xpath.evaluate(
                    "Beacons/Internal/Beacon", serviceNode,
                    XPathConstants.NODESET);
            // Internal beacons are appended first, so the list holds all internal beacons followed
            // by all external ones.
            parseBeacons(beaconNodes, beaconList, DiscoveryDoc.Beacon.BeaconType.INTERNAL);

            // collect the external connection beacons, if available
            beaconNodes = (NodeList) xpath.evaluate(
                    "Beacons/External/Beacon", serviceNode,
                    XPathConstants.NODESET);
            parseBeacons(beaconNodes, beaconList, DiscoveryDoc.Beacon.BeaconType.EXTERNAL);
            
            DiscoveryDoc.StoreInfo store = new DiscoveryDoc.StoreInfo(SRID, storeName, address, gateways, beaconList);
            doc.stores.add(store);
        }
    }

    /**
     * Each Beacon element must have a child node; the value of its first child, the text inside
     * the element, becomes the beacon URL with the given type.
     */
    private void parseBeacons(NodeList beaconNodes,
            List<DiscoveryDoc.Beacon> beaconList, DiscoveryDoc.Beacon.BeaconType type)
            throws MAMServicesException, MalformedURLException {
        if( beaconNodes == null ) {
            throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
        }
        
        for (int j = 0; j < beaconNodes.getLength(); j++) {
            // Beacon urls are a single, child text node
            Node beaconNode = beaconNodes.item(j);
            Node textNode = beaconNode.getFirstChild();
            String nodeValue = textNode.getNodeValue();
            DiscoveryDoc.Beacon beacon = new DiscoveryDoc.Beacon(nodeValue, type);
            beaconList.add(beacon);
        }
    }

    /**
     * All three values must be non-null and non-empty; whitespace-only values still pass.
     */
    private static boolean isValidStore(String SRID, String storeName,
            String address) {
        if (SRID == null || SRID.length() == 0 || storeName == null
                || storeName.length() == 0 || address == null
                || address.length() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Same rule as isValidStore for the four gateway attributes; because getAttributeValue returns
     * empty strings, a missing attribute fails here.
     */
    private static boolean isValidGateway(String name, String auth,
            String edition, String rewriteMode) {
        if (name == null || name.length() == 0 || auth == null
                || auth.length() == 0 || edition == null
                || edition.length() == 0 || rewriteMode == null
                || rewriteMode.length() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Returns true when any gateway is flagged Default="true"; several flagged gateways all keep
     * their flag, and the first invalid gateway throws before later ones are read.
     */
    private boolean parseGateways(XPath xpath, NodeList gatewaysList,
            List<DiscoveryDoc.GatewayInfo> gateways) throws MAMServicesException,
            URISyntaxException, XPathExpressionException {
        boolean bDefault = false;
        for (int i = 0; i < gatewaysList.getLength(); i++) {
            String name = getAttributeValue(gatewaysList, i, "Name");
            String auth = getAttributeValue(gatewaysList, i, "Auth");
            String edition = getAttributeValue(gatewaysList, i, "Edition");
            String rewriteMode = getAttributeValue(gatewaysList, i,
                    "RewriteMode");
            boolean gwIsDefault = getBooleanAttribute(gatewaysList, i, "Default");
            if (gwIsDefault) {
                bDefault = true;
            }

            if (!isValidGateway(name, auth, edition, rewriteMode)) {
                throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
            }

            // The Location child's text, or an empty string when absent; it is not validated.
            String location = (String) xpath.evaluate("Location",
                    gatewaysList.item(i), XPathConstants.STRING);
            
            DiscoveryDoc.GatewayInfo gatewayInfo = new DiscoveryDoc.GatewayInfo(name, gwIsDefault, location, -2);

            gateways.add(gatewayInfo);
        }
        return bDefault;
    }

    private boolean getBooleanAttribute(NodeList gatewaysList, int i,
            String attribute) {
        Node namedItem = gatewaysList.item(i).getAttributes()
                .getNamedItem(attribute);
        // Only the exact lowercase value true counts; True, TRUE or 1 read as false, as does a
        // missing attribute.
        return namedItem != null ? namedItem.getNodeValue().equals("true")
                : false;
    }
}
