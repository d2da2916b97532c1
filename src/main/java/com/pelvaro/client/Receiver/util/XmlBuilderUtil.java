/*
 * Produces the XML request bodies the client posts to the server, in two styles. The first group
 * concatenates fixed tags and passes each inserted value through escapeXml. The second group
 * builds DOM Documents with the JDK parser and serializes them through getXMLString, which lets
 * the serializer escape text and attribute values. getXmlBodyForSFICAFile chains
 * getXmlDocForSFICAFile and getXMLString and turns their exceptions into a null result, whereas
 * the subscription and session-list builders let exceptions reach the caller. No state is shared
 * between calls beyond constants.
 */
package com.pelvaro.client.Receiver.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pelvaro.client.Receiver.config.Credential;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class XmlBuilderUtil {
    /**
     * Initial capacity for the string builders; it is only a starting size, because StringBuilder
     * grows when a request is longer, for example with long credentials.
     */
    private static final int StringBuilderAllocationSize = 512;

    /**
     * Replaces the five XML special characters with their predefined entities and copies every
     * other char unchanged, so "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;". A null input
     * returns null, which String.format later prints as the text null. The result can sit in
     * element text or in a double-quoted attribute.
     */
    @Nullable
    private static String escapeXml(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // The capacity equals the input length, so input with no special characters needs no
        // regrowth; each entity adds three to five chars and makes the builder grow.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Chars are compared one UTF-16 unit at a time; surrogate pairs and other non-ASCII
            // chars fall to default and pass through unchanged.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * <!------------------------------------------------------------------------------------------->
     *                              XenApp & XenDesktop methods
     * <!------------------------------------------------------------------------------------------->
     */
    @Nullable
    public static String getXmlBodyForPNAResourceEnumeration(@NonNull Credential credential) {
        // Stays null when credential is null, so callers get null back instead of an exception.
        String xmlBody = null;

        if(credential != null) {
            StringBuilder builder = new StringBuilder(StringBuilderAllocationSize);
            builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            builder.append("<!DOCTYPE NFuseProtocol SYSTEM \"NFuse.dtd\">\n");
            builder.append("<NFuseProtocol version=\"5.1\">\n");
            // Asks for the whole subtree of resources with default details and icons at 48, 32 (32
            // bpp) and 16 pixels, for both the ica30 and content client types.
            builder.append("  <RequestAppData>\n");
            builder.append("    <Scope traverse=\"subtree\"/>\n");
            builder.append("    <DesiredDetails>defaults</DesiredDetails>\n");
            builder.append("    <DesiredDetails>icon</DesiredDetails>\n");
            builder.append("    <DesiredIconData size=\"48\"/>\n");
            builder.append("    <DesiredIconData size=\"32\" bpp=\"32\"/>\n");
            builder.append("    <DesiredIconData size=\"16\"/>\n");
            builder.append("    <ServerType>all</ServerType>\n");
            builder.append("    <ClientType>ica30</ClientType>\n");
            builder.append("    <ClientType>content</ClientType>\n");
            builder.append("    <Credentials>\n");
            // %1s sets a minimum width of one, so an empty user name is written as a single space,
            // and a null one is written as null because escapeXml returns null and format prints
            // it.
            builder.append(String.format("      <UserName>%1s</UserName>\n", escapeXml(credential.getUserName())));
            // The password comes from getCtx1Password and is only XML-escaped here; the encoding
            // attribute labels the form it is already in, and no encoding is done in this method.
            builder.append(String.format("      <Password encoding=\"ctx1\">%1s</Password>\n", escapeXml(credential.getCtx1Password())));
            builder.append(String.format("      <Domain type=\"NT\">%1s</Domain>\n", escapeXml(credential.getDomain())));
            builder.append("    </Credentials>\n");
            // These two closing tags are appended without newlines, so the body ends with both
            // tags on one line.
            builder.append("  </RequestAppData>");
            builder.append("</NFuseProtocol>");

            xmlBody = builder.toString();
        }
        return xmlBody;
    }

    /**
     * Builds the launch request for one named resource with the given client name and address, the
     * caller's credentials, prompt logon and seamless display. It does not check credential, so a
     * null one throws NullPointerException at the first getUserName call.
     */
    @NonNull
    public static String buildRequestForAppLaunchEx(@NonNull Credential credential,
                                                    @NonNull String resourceName,
                                                    @NonNull String clientName,
                                                    @NonNull String clientAddress) {
        // Escape XML special chars
        resourceName = escapeXml(resourceName);

        // resourceName has already been replaced by its escaped form, so the Resource element
        // formats it directly while the other values are escaped inline.
        StringBuilder builder = new StringBuilder(StringBuilderAllocationSize);
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        builder.append("<!DOCTYPE PNAgentResourceRequest SYSTEM \"NFuse.dtd\">\n");
        builder.append("<PNAgentResourceRequest>\n");
        builder.append("  ").append(String.format("<Resource>%1s</Resource>\n", resourceName));
        builder.append("  ").append(String.format("<ClientName>%1s</ClientName>\n", escapeXml(clientName)));
        builder.append("  ").append(String.format("<ClientAddress>%1s</ClientAddress>\n", escapeXml(clientAddress)));

        builder.append("  <Credentials>\n");
        builder.append(String.format("      <UserName>%1s</UserName>\n", escapeXml(credential.getUserName())));
        builder.append(String.format("      <Password encoding=\"ctx1\">%1s</Password>\n", escapeXml(credential.getCtx1Password())));
        builder.append(String.format("      <Domain type=\"NT\">%1s</Domain>\n", escapeXml(credential.getDomain())));
        builder.append("  </Credentials>\n");
        // LogonMethod and the display mode are fixed text; only the resource, client and
        // credential fields vary per call.
        builder.append("  <LogonMethod>prompt</LogonMethod>\n");
        builder.append("  <ICA_Options>\n");
        builder.append("    <DisplaySize>\n");
        builder.append("      <Value>\n");
        builder.append("        <Mode>seamless</Mode>\n");
        builder.append("      </Value>\n");
        builder.append("    </DisplaySize>\n");
        builder.append("  </ICA_Options>\n");
        builder.append("</PNAgentResourceRequest>\n");

        return builder.toString();
    }

    /**
     * Builds an AdminProtocol password change request with no DOCTYPE line and no trailing
     * newline. Both password arguments are inserted as given apart from XML escaping, so the
     * caller must supply them in the form the server expects.
     */
    @NonNull
    public static String buildPasswordChangeRequest(@NonNull String username,
                                                    @NonNull String domain,
                                                    @NonNull String oldPasswordEncrypted,
                                                    @NonNull String newPasswordEncrypted) {
        StringBuilder builder = new StringBuilder(StringBuilderAllocationSize);
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        builder.append("<AdminProtocol version=\"1.2\">\n");
        builder.append("  <RequestChangePassword>\n");
        builder.append(String.format("    <UserName>%1s</UserName>\n", escapeXml(username)));
        builder.append(String.format("    <Domain type=\"NT\">%1s</Domain>\n", escapeXml(domain)));
        builder.append(String.format("    <OldPassword>%1s</OldPassword>\n", escapeXml(oldPasswordEncrypted)));
        builder.append(String.format("    <NewPassword>%1s</NewPassword>\n", escapeXml(newPasswordEncrypted)));
        builder.append("  </RequestChangePassword>\n");
        builder.append("</AdminProtocol>");

        return builder.toString();
    }

    /**
     * <!------------------------------------------------------------------------------------------->
     *                              StoreFront Specific methods
     * <!------------------------------------------------------------------------------------------->
     */
    @NonNull
    public static String buildRequestForDeliveryServicesLogout(@NonNull String token) {
        // Builds the token-destruction body sent at logout; the token is the only variable part
        // and is escaped, so a token containing & or < still yields well-formed XML.
        StringBuilder builder = new StringBuilder(StringBuilderAllocationSize);
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        builder.append("<destroytoken xmlns=\"http://pelvaro.com/delivery-services/1-0/auth/destroytoken\">\n");
        builder.append(String.format("    <token>%1s</token>\n", escapeXml(token)));
        builder.append("</destroytoken>");

        return builder.toString();
    }

    /**
     * Element and namespace names for the launchparams document built by getXmlDocForSFICAFile;
     * the clientName name is also reused as the child element of the subscription update request.
     */
    @NonNull
    private static final String SF_ICA_NAMESPACE = "http://pelvaro.com/delivery-services/1-0/launchparams";
    @NonNull
    private static final String SF_ICA_ROOT_ELEMENT = "launchparams";
    @NonNull
    private static final String SF_ICA_DISPLAY_TYPE = "seamless";
    @NonNull
    private static final String SF_ICA_CLIENT_NAME = "clientName";
    @NonNull
    private static final String SF_ICA_CLIENT_ADDRESS = "clientAddress";
    @NonNull
    private static final String SF_ICA_DISPLAY = "display";

    /**
     * Builds, without serializing, a launchparams document whose root holds clientName (filled
     * from deviceId), clientAddress and display set to seamless, in that order, though address is
     * the first argument. Text nodes are escaped by the serializer, so no escapeXml call is
     * needed.
     */
    @NonNull
    public static Document getXmlDocForSFICAFile(@NonNull String address, @NonNull String deviceId) throws ParserConfigurationException {
        // A new factory and builder are made on every call, so no parser object is shared between
        // calls.
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder         parser = fact.newDocumentBuilder();
        Document      doc = parser.newDocument();

        Element root = doc.createElement(SF_ICA_ROOT_ELEMENT);
        // xmlns is set as an ordinary attribute rather than through the namespace-aware DOM
        // methods, so in the DOM the elements have no namespace, but the serialized text carries
        // the default namespace declaration.
        root.setAttribute("xmlns", SF_ICA_NAMESPACE);
        doc.appendChild(root);

        // Add clientName to the doc should be populated with deviceID
        Element element = doc.createElement(SF_ICA_CLIENT_NAME);
        // The root is already attached to the document, and the DOM tree is live, so children
        // appended afterwards still end up under the document element.
        root.appendChild(element);
        Text text = doc.createTextNode(deviceId);
        element.appendChild(text);

        // Add client address
        element = doc.createElement(SF_ICA_CLIENT_ADDRESS);
        root.appendChild(element);
        text = doc.createTextNode(address);
        element.appendChild(text);

        // Add display as seamless
        element = doc.createElement(SF_ICA_DISPLAY);
        root.appendChild(element);
        text = doc.createTextNode(SF_ICA_DISPLAY_TYPE);
        element.appendChild(text);

        // Return the document
        return doc;
    }

    /**
     * Serializes a whole Document with an identity Transformer into a String; any failure surfaces
     * as TransformerException.
     */
    @NonNull
    public static String getXMLString(@NonNull Document document) throws TransformerException {
        TransformerFactory   factory = TransformerFactory.newInstance();
        Transformer  trans = factory.newTransformer();
        // Setting OMIT_XML_DECLARATION to no keeps the <?xml ...?> declaration at the start of the
        // output.
        trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        // With indentation off, no whitespace is added between elements, so they follow each other
        // on a single line.
        trans.setOutputProperty(OutputKeys.INDENT, "no");
        StringWriter     sw = new StringWriter();
        StreamResult     result = new StreamResult(sw);
        DOMSource     source = new DOMSource(document);
        trans.transform(source, result);
        return sw.toString();
    }

    /**
     * Wraps the build and serialize steps and turns either checked exception into a null return
     * after printing the stack trace, so callers must test the result for null.
     */
    @Nullable
    public static String getXmlBodyForSFICAFile(@NonNull String clientAddress, @NonNull String deviceId) {
        // Build the XML body used to request the ICA file
        String xmlString = null;
        try {
            // Get document of type XMl
            Document doc = XmlBuilderUtil.getXmlDocForSFICAFile(clientAddress, deviceId);
            // Return the docs as a XML String
            xmlString = XmlBuilderUtil.getXMLString(doc);
        }
        catch (ParserConfigurationException | TransformerException e){
            // The exception is only printed; xmlString keeps its null value and is returned as is.
            e.printStackTrace();
        }
        return xmlString;
    }

    @NonNull
    private static final String SUBSCRIPTION_ROOT_ELEMENT = "subscriptionupdate";
    @NonNull
    private static final String SUBSCRIPTION_NAMESPACE = "http://pelvaro.com/delivery-services/2-0/subscriptions";
    @NonNull
    private static final String UPDATE_TYPE_ATTRIBUTE_NAME = "updateType";
    @NonNull
    private static final String UPDATE_DATA_MODE_ATTRIBUTE_NAME = "updateDataMode";

    /**
     * Builds a subscriptionupdate document whose root carries the updateType and updateDataMode
     * attributes and a single clientName child. The strings go into the DOM unchanged, and the
     * serializer escapes quotes and ampersands in the attribute values. Parser and transformer
     * exceptions propagate to the caller.
     */
    @Nullable
    public static String getXmlRequestForSFSubscriptionUpdate(@NonNull String updateType, @NonNull String updateMode, @NonNull String clientName) throws IllegalStateException, ParserConfigurationException, TransformerException {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder parser = fact.newDocumentBuilder();
        Document doc = parser.newDocument();

        Element root = doc.createElement(SUBSCRIPTION_ROOT_ELEMENT);
        root.setAttribute(UPDATE_TYPE_ATTRIBUTE_NAME, updateType);
        root.setAttribute(UPDATE_DATA_MODE_ATTRIBUTE_NAME, updateMode);
        root.setAttribute("xmlns", SUBSCRIPTION_NAMESPACE);

        Element element = doc.createElement(SF_ICA_CLIENT_NAME);
        root.appendChild(element);
        Text text = doc.createTextNode(clientName);
        element.appendChild(text);

        // The root is attached only after its child is built; the serialized result is the same as
        // when the root is attached first.
        doc.appendChild(root);
        return XmlBuilderUtil.getXMLString(doc);
    }

    @NonNull private static final String ACTIVESESSIONLIST_ROOT_ELEMENT = "sessionParams";
    @NonNull private static final String ACTIVESESSIONLIST_NAMESPACE = "http://pelvaro.com/delivery-services/1-0/sessionparams";
    @NonNull private static final String SF_SESSIONLIST_CLIENT_NAME = "clientName";
    @NonNull private static final String SF_SESSIONLIST_DEVICE_ID = "deviceId";
    @NonNull private static final String SF_INCLUDE_ACTIVE_SESSIONS  = "includeActiveSessions";
    @NonNull private static final String SF_SESSIONLIST_APPSESSIONONLY = "appSessionsOnly";
    /**
     * Builds a sessionParams request naming the client and device, with includeActiveSessions
     * fixed to true and appSessionsOnly to false. The deviceID parameter comes first, yet the
     * children are serialized in the order clientName, deviceId, includeActiveSessions,
     * appSessionsOnly.
     */
    @Nullable
    public static String getXmlRequestForSFListActiveSession(@NonNull String deviceID,@NonNull String clientName) throws IllegalStateException, ParserConfigurationException, TransformerException {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder parser = fact.newDocumentBuilder();
        Document doc = parser.newDocument();

        Element root = doc.createElement(ACTIVESESSIONLIST_ROOT_ELEMENT);
        root.setAttribute("xmlns", ACTIVESESSIONLIST_NAMESPACE);

        Element elementClientName = doc.createElement(SF_SESSIONLIST_CLIENT_NAME);
        root.appendChild(elementClientName);
        Text text = doc.createTextNode(clientName);
        elementClientName.appendChild(text);

        Element elementDeviceID = doc.createElement(SF_SESSIONLIST_DEVICE_ID);
        root.appendChild(elementDeviceID);
        text = doc.createTextNode(deviceID);
        elementDeviceID.appendChild(text);

        Element elementActiveSessions = doc.createElement(SF_INCLUDE_ACTIVE_SESSIONS);
        root.appendChild(elementActiveSessions);
        // Both flags are constant text, so every request asks for active sessions and does not
        // restrict the list to application sessions.
        text = doc.createTextNode("true");
        elementActiveSessions.appendChild(text);

        Element appSessionsOnly = doc.createElement(SF_SESSIONLIST_APPSESSIONONLY);
        root.appendChild(appSessionsOnly);
        text = doc.createTextNode("false");
        appSessionsOnly.appendChild(text);

        // The finished tree goes through getXMLString, so the returned text starts with an XML
        // declaration and has no indentation.
        doc.appendChild(root);
        return XmlBuilderUtil.getXMLString(doc);
    }
}
